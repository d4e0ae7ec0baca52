/*
 * Loads vehicle icons from a resource array, scales each by a fixed factor and caches the results
 * by position. getVehicleBitmap serves cached bitmaps first, returns null for negative positions,
 * and otherwise builds one through createVehicleBitmap and stores it.
 */
package com.talvario.drivewell.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvario.drivewell.R;

import java.util.HashMap;
import java.util.Map;

public class VehicleImageAdapter {

    public final Context mContext;
    public final double mScale;
    /**
     * Stays null until the first getVehicleBitmap call creates it; each position is decoded and
     * scaled at most once after that.
     */
    public Map<Integer, Bitmap> mVehicleBitmapCache;

    public VehicleImageAdapter(Context context, double scale) {
        mContext = context;
        mScale = scale;
    }

    public Bitmap createVehicleBitmap(int pos) {
        final Resources res = mContext.getResources();
        final TypedArray iconImages = res.obtainTypedArray(R.array.vehicle_icons);
        final int resId = iconImages.getResourceId(pos, -1 /* default */);
        final Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        // Scaled sizes are truncated to whole pixels, e.g. a 101-pixel width at scale 0.5 gives
        // 50.
        final int width = (int) (bitmap.getWidth() * mScale);
        final int height = (int) (bitmap.getHeight() * mScale);
        final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false  /* filter */);
        iconImages.recycle();
        return scaledBitmap;
    }

    public Bitmap getVehicleBitmap(int pos) {
        if (mVehicleBitmapCache == null) {
            mVehicleBitmapCache = new HashMap<>();
        }
        if (mVehicleBitmapCache.containsKey(pos)) {
            return mVehicleBitmapCache.get(pos);
        }
        // Negative positions return null without adding an entry to the cache.
        if (pos < 0) {
            return null;
        }

        final Bitmap bitmap = createVehicleBitmap(pos);
        mVehicleBitmapCache.put(pos, bitmap);
        return bitmap;
    }

}
