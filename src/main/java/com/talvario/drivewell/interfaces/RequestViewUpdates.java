package com.talvario.drivewell.interfaces;

/**
 * A view that redraws when the data it shows has changed.
 */
public interface RequestViewUpdates {

    void onDataChanged();
}
