package com.talvario.drivewell.util;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Single;

import java.io.IOException;
import java.util.List;

public class LocationUtils {
    /**
     * @param geocoder location checker
     * @param latLng location
     * @return Single that emits the first address found for the location, or fails on an I/O error
     */
    public static Single<Address> getAddress(Geocoder geocoder, LatLng latLng) {
        return Single.create(emitter -> {
            List<Address> addresses = null;
            try {
                // At most one result is requested. A null list emits an error. An empty list makes
                // get(0) throw, which Single.create delivers as an error.
                addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addresses != null && !emitter.isDisposed()) {
                    emitter.onSuccess(addresses.get(0));
                } else if (addresses == null) {
                    emitter.tryOnError(new IOException("Geocoder returned no address list"));
                }
            } catch (IOException e) {
                emitter.tryOnError(e);
            }
        });
    }
}
