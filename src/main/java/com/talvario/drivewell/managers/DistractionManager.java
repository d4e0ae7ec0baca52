/*
 * Extends the shared events manager to total the phone-movement time within one scored trip. It
 * also pushes a signal through an Rx subject whenever summary data or the trip list changes. The
 * constructor loads cached data right after the base class is set up.
 */
package com.talvario.drivewell.managers;

import android.content.Context;

import com.talvario.sdk.types.MapEvent;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapScoredTrip;
import com.talvario.sdk.types.TripList;

import io.reactivex.Observable;

import io.reactivex.subjects.PublishSubject;

import java.util.List;

public class DistractionManager extends AbstractEventsManager {

    /**
     * A PublishSubject doesn't replay, so subscribers only see updates emitted after they
     * subscribe.
     */
    public PublishSubject<Boolean> distractionUpdateSubject = PublishSubject.create();

    public DistractionManager(final Context context) {
        super(context);
        loadDataFromCache();
    }

    /**
     * Calculates the phone distraction duration from a trip
     *
     * @param tripId Unique trip id
     * @return total duration in seconds
     */
    public long calculatePhoneDistractionDuration(final String tripId) {
        final MapScoredTrip trip = mapDataReader.getScoredDrive(tripId);
        // A trip that is missing or has no event list counts as zero seconds.
        if (trip == null || trip.events == null) {
            return 0;
        }

        double eventDuration = 0;
        List<MapEvent> events = trip.events;
        for (MapEvent mapEvent : events) {
            if (mapEvent.eventType == MapEventType.PHONE_MOVED) {
                eventDuration += mapEvent.durationSec;
            }
        }

        // The cast truncates the total, so events of 2.6 and 3.7 seconds give 6.
        return (long) eventDuration;
    }

    /**
     * returns the subject - distractionUpdateSubject
     */

    public Observable<Boolean> getMetricsUpdates() {
        return distractionUpdateSubject;
    }

    @Override
    public void notifyOnSummaryDataChanged() {
        super.notifyOnSummaryDataChanged();
        distractionUpdateSubject.onNext(true);
    }

    @Override
    public void onTripListChanged(final TripList tripList) {
        // A null list keeps the previous trip list, but subscribers are still signalled.
        if (tripList != null) {
            mTripList = tripList;
        }
        distractionUpdateSubject.onNext(true);
    }
}
