package com.talvario.drivewell.api.pojo;

import com.talvario.sdk.types.DateTimePosition;

/**
 * The reverse-geocoded start and end place of one drive (row of reverse_geo_codes_table, keyed by
 * the drive id). A status is 0 when new, -1 once the place was found, and otherwise counts the
 * failed tries.
 */
public class ReverseGeoCodes {

    private static final int GEO_STATUS_SUCCESS = -1;

    public String id;
    public int startGeoStatus;
    public String startGeoLocality;
    public String startGeoAdminArea;
    public String startGeoCountryCode;
    public int endGeoStatus;
    public String endGeoLocality;
    public String endGeoAdminArea;
    public String endGeoCountryCode;
    public String reverseGeoCodedText;

    public ReverseGeoCodes() {
    }

    /**
     * Takes the place fields of the drive's (geocoded) start and end positions.
     */
    public ReverseGeoCodes(String driveId, DateTimePosition start, DateTimePosition end) {
        this.id = driveId;
        if (start != null) {
            this.startGeoLocality = start.getLocality();
            this.startGeoAdminArea = start.getAdminArea();
            this.startGeoCountryCode = start.getCountryCode();
        }
        if (end != null) {
            this.endGeoLocality = end.getLocality();
            this.endGeoAdminArea = end.getAdminArea();
            this.endGeoCountryCode = end.getCountryCode();
        }
    }

    public void setStartGeoStatusSuccess() {
        startGeoStatus = GEO_STATUS_SUCCESS;
    }

    public void updateStartGeoStatusTries() {
        startGeoStatus++;
    }

    public void setEndGeoStatusSuccess() {
        endGeoStatus = GEO_STATUS_SUCCESS;
    }

    public void updateEndGeoStatusTried() {
        endGeoStatus++;
    }

    public void setReverseGeoCodedText(String reverseGeoCodedText) {
        this.reverseGeoCodedText = reverseGeoCodedText;
    }
}
