/*
 * Declares the drive storage operations: inserting a DriveV1, reading all trips as a Flowable or a
 * blocking list, observing one trip as LiveData, loading joined details, counting trips, and
 * deleting one trip or a set of trips by id.
 */
package com.talvario.drivewell.api.dao;

import androidx.lifecycle.LiveData;

import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.DriveV1;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.List;
import java.util.Set;

public interface DrivesDAO {

    void insert(DriveV1 driveV1);

    Flowable<List<DriveV1>> getAllTripsAsFlowable();

    List<DriveV1> getAllTripsSynchronous();

    LiveData<DriveV1> getTrip(String trip_id);

    DriveDetailsNew getDriveDetailsJoined(String trip_id);

    int getNumberOfTrips();

    void deleteTrip(String tripId);

    Single<Integer> deleteTrips(Set<String> tripIds);
}
