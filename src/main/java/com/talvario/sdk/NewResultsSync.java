/*
 * Runs a push sync that fetches new trips and behavior results through FetchNewResultsModel, and
 * ends its job when its bus subscriber receives a TripListChange event.
 */
package com.talvario.sdk;

import com.talvario.sdk.types.TripListChange;

import com.squareup.otto.Subscribe;

/**
 * Pull all new trips and behavior results for viewing at once
 */
public class NewResultsSync extends PushSync {

    class TripsChangeListener {
        public TripsChangeListener() {
        }

        @Subscribe
        public void onTripsChanged(TripListChange change) {
            CLog.i("NewResultsSync", "onTripsChanged " + change);
            // Any trip-list change ends the job, whatever the change contains.
            endJob();
        }
    }

    @Override
        public Model createModel() {
            return new FetchNewResultsModel(this);

    }

    @Override
    public Object createBusSubscriber() {
        return new TripsChangeListener();
    }
}
