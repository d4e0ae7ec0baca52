package com.talvario.drivewell.adapters;

/**
 * One entry of the FAQ list: its title and icon, and the marketing material handle of its answer.
 */
public class FaqItem {
    public String title;
    public int iconResId;
    public String handle;

    public FaqItem(String title, int iconResId, String handle) {
        this.title = title;
        this.iconResId = iconResId;
        this.handle = handle;
    }
}
