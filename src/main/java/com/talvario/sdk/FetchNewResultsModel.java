/*
 * A SimpleModel that owns a TripManager built over itself, and forwards onStart and onStop to it
 * after the base class handles them.
 */
package com.talvario.sdk;

import android.content.Context;

public class FetchNewResultsModel extends SimpleModel {
    public final TripManager tripManager;

    public FetchNewResultsModel(Context context) {
        super(context);
        tripManager = new TripManager(this);
    }

    @Override
    public TripManager getTripManager() {
        return tripManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        tripManager.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        tripManager.onStop();
    }
}
