package com.talvario.drivewell.api.dao;

import com.talvario.drivewell.api.pojo.ReverseGeoCodes;

import java.util.Set;

/**
 * Reverse-geocoding results, one row per drive id, in reverse_geo_codes_table.
 */
public interface GeoCodeDAO {

    void addSingleReverseGeoCodedData(ReverseGeoCodes reverseGeoCodeData);

    void deleteGeoCodeDataFor(String driveID);

    void deleteMultipleGeoCodedData(Set<String> driveIDs);

    // null when the drive has no row
    ReverseGeoCodes getDataForSingleDrive(String driveID);

    long getNumberOfDrivesReverseGeoCoded();

    // sets the start and end status of every row back to 0 (new)
    void resetAllGeoCodeStatus();
}
