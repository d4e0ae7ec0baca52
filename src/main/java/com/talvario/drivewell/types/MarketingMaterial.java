/*
 * Holds one piece of marketing content as plain text, a link, HTML and a list of text lines, any
 * of which may be null; toString prints all four.
 */
package com.talvario.drivewell.types;

import java.util.List;

public class MarketingMaterial {
    public String text;
    public String url;
    public List<String> text_array;
    public String html;
    
    /**
     * The arguments run text, url, html and then the list, which is not the order the fields are
     * declared in.
     */
    public MarketingMaterial(String text, String url, String html, List<String> text_array) {
        this.text = text;
        this.url = url;
        this.html = html;
        this.text_array = text_array;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MarketingMaterial [text=").append(text).append(", url=").append(url).append(", text_array=")
                .append(text_array).append(", html=").append(html).append("]");
        return sb.toString();
    }
    
}
