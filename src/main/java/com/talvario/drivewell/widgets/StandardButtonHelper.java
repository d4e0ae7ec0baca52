/*
 * Wraps a button made of a container layout, a label and a progress bar, all looked up by id in a
 * parent view. Enabled state is driven on the layout and label together, and clicks and visibility
 * go to the layout. setLoading disables the button while showing the progress bar, then enables it
 * and hides the bar without giving up its space.
 */
package com.talvario.drivewell.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StandardButtonHelper {

    public final TextView mText;
    public final ProgressBar mProgress;
    public final ViewGroup mLayout;

    public StandardButtonHelper(View parent, int layoutId, int textId, int progressId) {
        mLayout = (ViewGroup) parent.findViewById(layoutId);
        mText = (TextView) parent.findViewById(textId);
        mProgress = (ProgressBar) parent.findViewById(progressId);
    }

    public TextView getText() {
        return mText;
    }

    /**
     * Reads only the layout's enabled flag, which setEnabled keeps in step with the label.
     */
    public boolean isEnabled() {
        return mLayout.isEnabled();
    }

    public void performClick() {
        mLayout.performClick();
    }

    public void setEnabled(boolean enabled) {
        mLayout.setEnabled(enabled);
        mText.setEnabled(enabled);
    }

    public void setLoading(boolean isLoading) {
        setEnabled(!isLoading);
        // INVISIBLE rather than GONE keeps the progress bar's space, so the button does not change
        // size when loading stops.
        mProgress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    public void setOnClickListener(View.OnClickListener l) {
        mLayout.setOnClickListener(l);
    }

    public void setVisibility(int visibility) {
        mLayout.setVisibility(visibility);
    }
}
