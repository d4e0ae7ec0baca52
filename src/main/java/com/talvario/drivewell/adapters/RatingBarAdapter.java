/*
 * Draws a rating bar image with a pin badge placed along it by percentage, then sets the result on
 * an ImageView. Both bitmaps are decoded once in the constructor, and each setProgress call
 * composes a new image from them.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.talvario.drivewell.R;
import com.talvario.sdk.CLog;

public class RatingBarAdapter
{
	public static final String TAG = "RatingBarAdapter";

    public final Bitmap bar;
    public final Bitmap thumb;

	
	public RatingBarAdapter(Context ctx, int progressBarResource) {
        CLog.v(TAG, "ctor");
        bar = BitmapFactory.decodeResource(ctx.getResources(), progressBarResource);
        thumb = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.pin_badge);
    }
	
	public void setProgress(float percent, ImageView imageView) {
        CLog.v(TAG, "setProgress "+percent);

        // Each call allocates a new ARGB_8888 bitmap the size of the bar, so the bar's pixels are
        // never drawn over.
        Bitmap result = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas resultCanvas = new Canvas(result);
        resultCanvas.drawBitmap(bar, 0, 0, null);

        // x cheats for spacing
        float x = -5 + ( percent / 100 ) * ( 5 + ( bar.getWidth() * .885f ) );
        Matrix m = new Matrix();
        m.preTranslate(x, 0);
        resultCanvas.drawBitmap(thumb, m, null);

        imageView.setImageBitmap(result);
    }
}
