/*
 * A Drawable that renders the splash layout by inflating it once, at construction time, with the
 * application-wide context. setBounds measures the view to exactly the bounds and lays it out
 * there, and draw delegates to the view. So bounds must be set before drawing, or the view has no
 * size. Alpha from 0 to 255 is mapped onto the view's 0 to 1 alpha.
 */
package com.talvario.drivewell.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.talvario.drivewell.R;
import com.talvario.drivewell.app.DwApplication;

/**
 * Drawable that draws the inflated splash layout
 *
 */
public class SplashDrawable extends Drawable {

    public View mView;
    
    public SplashDrawable() {
        mView = null;

        LayoutInflater inflater = (LayoutInflater) DwApplication.mGlobalContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.splash_layout, null);
    }

    @Override
    public void draw(Canvas canvas)
    {
        mView.draw(canvas);
    }

    @Override
    public int getOpacity() { return 0; }

    public View getView() {return mView;}

    @Override
    public void setAlpha(int alpha)
    {
        // Example: alpha 128 gives 128 / 255 ≈ 0.502, and 255 gives 1.0.
        float f_alpha = alpha / 255.0f;
        mView.setAlpha(f_alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        //  no-op
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);

        // Both measure specs are EXACTLY, so the layout takes exactly the bounds' size. Example:
        // bounds 0,0,1080,1920 measure the view at 1080 by 1920.
        int view_width  = right  - left;
        int view_height = bottom - top;

        int w_spec = View.MeasureSpec.makeMeasureSpec(view_width, View.MeasureSpec.EXACTLY);
        int h_spec = View.MeasureSpec.makeMeasureSpec(view_height, View.MeasureSpec.EXACTLY);

        mView.measure(w_spec,h_spec);
        mView.layout(left, top, right, bottom);
    }

}
