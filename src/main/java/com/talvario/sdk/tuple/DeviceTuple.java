/*
 * Takes a one-time snapshot of the device's build identity from android.os.Build in the
 * constructor, along with the Google Play services version code, and formats it for logs. Unlike
 * the other tuples in this package, it does not extend Tuple, so it carries no timestamp.
 */
package com.talvario.sdk.tuple;

import android.os.Build;

import com.google.android.gms.common.GoogleApiAvailability;

public class DeviceTuple {
    public final String manufacturer;
    public final String model;
    public final String product;
    public final String id;
    public final String radio;
    public final String brand;
    public final String versionRelease;
    public final String versionSdkInt;
    public final String versionCodename;
    public final String versionIncremental;
    public final int versionGooglePlayServices;

    public DeviceTuple() {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        product = Build.PRODUCT;
        id = Build.ID;
        radio = Build.getRadioVersion();
        brand = Build.BRAND;
        versionRelease = Build.VERSION.RELEASE;
        // SDK_INT is stored as text, so API level 30 becomes "30".
        versionSdkInt = "" + Build.VERSION.SDK_INT;
        versionCodename = Build.VERSION.CODENAME;
        versionIncremental = Build.VERSION.INCREMENTAL;
        // This is the client-library constant the app was compiled against, not a query of the
        // installed Play services.
        versionGooglePlayServices = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }

    @Override
    public String toString() {
        // The id field is printed under the label buildId.
        return "Device [product=" + product + ", versionCodename="
                + versionCodename + ", brand=" + brand + ", versionIncremental="
                + versionIncremental + ", versionRelease=" + versionRelease + ", radio="
                + radio + ", model=" + model + ", manufacturer=" + manufacturer
                + ", versionSdkInt=" + versionSdkInt + ", buildId=" + id + ", versionGooglePlayServices=" + versionGooglePlayServices + "]";
    }
}
