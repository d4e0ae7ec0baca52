package com.talvario.drivewell.api.database;

import android.annotation.SuppressLint;
import android.app.Application;

import androidx.annotation.NonNull;

import com.talvario.drivewell.api.dao.DrivesDAO;
import com.talvario.drivewell.api.dao.EventsDAO;
import com.talvario.drivewell.api.dao.GeoCodeDAO;
import com.talvario.drivewell.api.dao.WayPointsDAO;
import com.talvario.drivewell.api.pojo.DriveDetailsNew;
import com.talvario.drivewell.api.pojo.DriveV1;
import com.talvario.drivewell.api.pojo.EventV1;
import com.talvario.drivewell.api.pojo.ReverseGeoCodes;
import com.talvario.drivewell.api.pojo.WaypointV1;
import com.talvario.sdk.CLog;

import io.reactivex.Flowable;

import java.util.List;
import java.util.Set;

/**
 * Database access object for all the API required calls
 * <p>
 * Will provide insert, delete and purge traversal points
 */

public class DbAccessLayer {

    public static final String TAG = "DbAccessLayer";

    public final DrivesDAO mDrivesDataAccessObject;

    public final EventsDAO mEventsAccessObject;

    public final WayPointsDAO mWayPointsAccessObject;

    public final GeoCodeDAO mReverseGeoCodedData;

    /**
     * All four DAOs come from the single shared TripsDb instance, so every DbAccessLayer works on
     * the same database.
     */
    public DbAccessLayer(@NonNull Application application) {
        TripsDb db = TripsDb.getDatabase(application);
        mDrivesDataAccessObject = db.drivesDao();
        mEventsAccessObject = db.eventsDao();
        mWayPointsAccessObject = db.wayPointsDao();
        mReverseGeoCodedData = db.geoCodeDao();
    }

    /**
     * This will do a batch delete of all the trips, events and way points for the trips.
     */

    @SuppressLint("CheckResult")
    public void deleteMultipleTrips(Set<String> trips) {

        // A null set is logged as an error and an empty set only at info level; in both cases
        // nothing is deleted.
        if (trips == null) {
            CLog.e(TAG, "Drive Set Null, backing off!", null);
            return;
        }

        if (trips.isEmpty()) {
            CLog.i(TAG, "No drives to delete. Drive Set empty");
            return;
        }

        // The count passed to the first callback is compared with the number of ids. For example,
        // 3 ids and 2 rows deleted only logs an error. Failures are logged and not rethrown to the
        // caller.
        mDrivesDataAccessObject.deleteTrips(trips)
                .subscribe(rowsDeleted -> {
                    if (trips.size() == rowsDeleted) {
                        CLog.i(TAG, "Purged " + rowsDeleted + " Drives Successfully");
                    } else {
                        CLog.e(TAG, "Number of drives deleted" + rowsDeleted + ". Not all drives were deleted.", null);
                    }
                }, (Throwable throwable) -> {
                    CLog.e(TAG, "OnError " + throwable.getMessage(), null);
                });

        // These two deletes use the same trip ids and are called directly here, not posted to
        // databaseWriteExecutor.
        mWayPointsAccessObject.deleteMultipleWayPoints(trips);
        mEventsAccessObject.deleteMultipleEvents(trips);
    }

    /**
     * Deletes a single trip by id on the database write executor.
     *
     * @param id id of drive to be deleted
     */

    public void deleteSingleDrive(String id) {
        // Only the drives DAO is called here. Events, way points and geocode data have their own
        // delete methods below.
        TripsDb.databaseWriteExecutor.execute(() -> mDrivesDataAccessObject.deleteTrip(id));
    }

    /**
     * Runs on the calling thread, unlike the executor-backed deletes.
     */
    public void deleteGeoCodeDataSingleDrive(String id) {
        mReverseGeoCodedData.deleteGeoCodeDataFor(id);
    }
    //************************************************************
    //Insert and delete methods backed by the database write executor
    //************************************************************

    /**
     * Inserts a single trip into the TripsDb Room database.
     * insertTrip does not block the calling thread and runs on the database write executor.
     *
     * @param trip - Trip object {@link DriveV1}
     */
    public void insertTrip(DriveV1 trip) {
        // Returns before the insert runs, and reports no result or error to the caller.
        TripsDb.databaseWriteExecutor.execute(() -> mDrivesDataAccessObject.insert(trip));
    }

    /**
     * Inserts a List of events into the TripsDb Room database.
     * Runs on the database write executor.
     *
     * @param list - list of {@link EventV1}
     */
    public void insertEventsList(List<EventV1> list) {
        TripsDb.databaseWriteExecutor.execute(() -> mEventsAccessObject.addEventList(list));
    }

    /**
     * Inserts a List of way Points into the TripsDb Room database.
     * Runs on the database write executor.
     *
     * @param list - list of {@link WaypointV1}
     */
    public void insertWayPointsList(List<WaypointV1> list) {
        TripsDb.databaseWriteExecutor.execute(() -> mWayPointsAccessObject.addListWayPoint(list));
    }

    public void insertReverseGeoCodingData(ReverseGeoCodes mapping) {
        TripsDb.databaseWriteExecutor.execute(() -> {
            mReverseGeoCodedData.addSingleReverseGeoCodedData(mapping);
        });

    }
    public void deleteEventForDrive(String id) {
        TripsDb.databaseWriteExecutor.execute(() -> mEventsAccessObject.deleteEventsFor(id));
    }

    public void deleteWayPointForDrive(String id) {
        TripsDb.databaseWriteExecutor.execute(() -> mWayPointsAccessObject.deleteWayPointsFor(id));
    }

    /**
     * Runs the query on the calling thread.
     */
    public int getNumberOfTrips() {
        return mDrivesDataAccessObject.getNumberOfTrips();
    }

    public List<DriveV1> getAllTripsSynchronous() {
        return mDrivesDataAccessObject.getAllTripsSynchronous();
    }

    /**
     * Room's Flowable emits the list again whenever the observed table changes, so subscribers see
     * later inserts and deletes.
     */
    public Flowable<List<DriveV1>> getAllTripsAsFlowable() {
        return mDrivesDataAccessObject.getAllTripsAsFlowable();
    }

    /**
     * The log line is written on the executor thread after the reset call returns.
     */
    public void resetGeoCodeStatus(){
        TripsDb.databaseWriteExecutor.execute(() -> {
            mReverseGeoCodedData.resetAllGeoCodeStatus();
            CLog.i(TAG, "Resetting reverse geo code statuses");
        });
    }

    public DriveDetailsNew getJoinedDriveForId(String driverId) {
        return mDrivesDataAccessObject.getDriveDetailsJoined(driverId);
    }

    public ReverseGeoCodes getGeoCodingDataForSingleDrive(String id) {
        return mReverseGeoCodedData.getDataForSingleDrive(id);
    }

    public long getNumberOfTripsReverseGeoCodeMigration() {
       return  mReverseGeoCodedData.getNumberOfDrivesReverseGeoCoded();
    }
    /**
     * Synchronous counterpart of insertReverseGeoCodingData; it writes on the calling thread.
     */
    public void insertReverseGeoCodingDataSynchronous(ReverseGeoCodes mapping) {
        mReverseGeoCodedData.addSingleReverseGeoCodedData(mapping);
    }

    /**
     * Makes three separate DAO calls on the calling thread: the drive first, then its combined
     * events, then its way points.
     */
    public void insertDriveDataSynchronous(DriveV1 drive) {

        mDrivesDataAccessObject.insert(drive);

        mEventsAccessObject.addEventList(drive.getCombinedV1Event());

        mWayPointsAccessObject.addListWayPoint(drive.getCombinedV1WayPoints());
    }

}
