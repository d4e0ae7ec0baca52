/*
 * A WebView that turns on Safe Browsing as soon as it is built, whichever of the three
 * constructors the code or a layout inflater uses.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class DwWebView extends WebView {

    private void setSafeBrowsingEnabled() {
        // WebSettings.setSafeBrowsingEnabled exists only from API 26, so older devices keep their
        // default setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSettings().setSafeBrowsingEnabled(true);
        }
    }

    public DwWebView(Context context) {
        super(context);
        setSafeBrowsingEnabled();
    }

    public DwWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSafeBrowsingEnabled();
    }

    public DwWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSafeBrowsingEnabled();
    }
}
