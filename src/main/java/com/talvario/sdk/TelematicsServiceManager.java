/*
 * Translates broadcasts and polled state from the background telematics service into values posted
 * on the shared event bus and, for recording level, battery, tag and trip list changes, also
 * passed to the optional listener. onStart registers a local broadcast receiver and pushes the
 * initial recording, battery and standby state, and onStop removes that receiver. refreshState and
 * onHeartbeat poll the pending trip list; they may start an upload sync, and they report the list
 * only when TripListDiffer sees a change. The load methods fetch off-duty, standby and tag summary
 * state on new threads, and the lock field guards lazy creation of tagStatusManager, which is
 * shared with those threads.
 */
package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.BatteryState;
import com.talvario.sdk.types.Callback;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.DriverSchedule;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceRunningState;
import com.talvario.sdk.types.StandbyEndDate;
import com.talvario.sdk.types.TagStateChange;
import com.talvario.sdk.types.TagSummaries;
import com.talvario.sdk.types.TelematicsServiceListener;
import com.talvario.sdk.types.TripListChange;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.Sp;

import app.helpers.Helpers;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TelematicsServiceManager extends AbstractManager {
    public final TelematicsServiceListener listener;
    /**
     * Remembers the last reported trip list and timestamp, so that pollDriveList reports only
     * lists that changed.
     */
    public final TripListDiffer tripListDiffer = new TripListDiffer();
    /**
     * Time in milliseconds of the last upload sync started by pollDriveList; starting at 0 lets
     * the first eligible poll pass the 60-second throttle.
     */
    public long lastPollTime = 0;
    public BroadcastReceiver receiver = null;
    /**
     * Set only by registerReceiver, so an onStop that has no earlier onStart just logs instead of
     * unregistering.
     */
    public boolean receiverRegistered = false;
    /**
     * The manager itself serves as the monitor for the lazy creation of tagStatusManager and for
     * the getters that read it.
     */
    public final TelematicsServiceManager lock = this;
    /**
     * Created on first use by TagSummariesTask or refreshState; until then
     * getConnectedTagMacAddress returns null and isTagConnected returns false.
     */
    public TagStatusManager tagStatusManager = null;
    /**
     * Obtained once at construction; postStandbyEndTime calls StandbyModeManager.get again instead
     * of reading this field.
     */
    public final StandbyModeManager standbyModeManager = StandbyModeManager.get(this.context);

    class TagSummariesTask implements Runnable {
        public final Callback<TagSummaries> callback;

        public TagSummariesTask(Callback<TagSummaries> callback) {
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public void run() {
            // Creation is done under the lock so that concurrent tasks and refreshState end up
            // sharing one TagStatusManager.
            synchronized (TelematicsServiceManager.this.lock) {
                if (TelematicsServiceManager.this.tagStatusManager == null) {
                    TelematicsServiceManager.this.tagStatusManager = TagStatusManager.get(TelematicsServiceManager.this.context);
                }
            }
            // Runs on the thread started by loadTagSummaries; the same summaries go to bus
            // subscribers and then to the caller's callback.
            TagSummaries tagSummaries = new TagSummaries(TelematicsServiceManager.this.tagStatusManager.getTagSummaryList());
            BusProvider.bus.post(tagSummaries);
            TelematicsServiceManager.this.postCallback(this.callback, tagSummaries);
        }
    }

    class OffDutyTask implements Runnable {
        public final Callback<DriverSchedule> callback;

        public OffDutyTask(Callback<DriverSchedule> callback) {
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public void run() {
            // The duty flag is read on the worker thread, so the calling thread of loadOffDuty
            // never blocks on the schedule lookup.
            boolean blIsOffDuty = FleetScheduleManager.get(TelematicsServiceManager.this.context).isOffDuty();
            CLog.v("TelematicsServiceManager", "isOffDuty " + blIsOffDuty);
            DriverSchedule driverSchedule = blIsOffDuty ? DriverSchedule.OFF_DUTY : DriverSchedule.ON_DUTY;
            BusProvider.bus.post(driverSchedule);
            TelematicsServiceManager.this.postCallback(this.callback, driverSchedule);
        }
    }

    class StandbyEndTimeTask implements Runnable {
        public final Callback<StandbyEndDate> callback;

        public StandbyEndTimeTask(Callback<StandbyEndDate> callback) {
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public void run() {
            // Delegates to the shared method, which refreshState also calls directly, on its own
            // thread, with a null callback.
            TelematicsServiceManager.this.postStandbyEndTime(this.callback);
        }
    }

    /**
     * A static class that holds its manager explicitly; registerReceiver creates a new instance
     * each time it runs.
     */
    public static class StatusReceiver extends BroadcastReceiver {
        public final TelematicsServiceManager manager;

        public StatusReceiver(TelematicsServiceManager telematicsServiceManager) {
            this.manager = telematicsServiceManager;
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each action tested here matches one action added to the filter in registerReceiver.
            if (action.equals("com.talvario.action.RECORDING_STATE_CHANGE")) {
                RecordingLevel level = (RecordingLevel) intent.getParcelableExtra("com.talvario.extra.RECORDING_STATE_CHANGE_DATA");
                CLog.d("TelematicsServiceManager", "Recording state change level=" + level);
                this.manager.notifyRecordingLevel(level);
            } else if (action.equals("action.ACTION_BATTERY_STATUS")) {
                // Missing extra reads as false, so an intent without it is treated as not
                // recording and ends up LOW or POWER_SAVE.
                boolean isRecordingActive = intent.getBooleanExtra("extra.EXTRA_IS_RECORDING_ACTIVE", false);
                BatteryState batteryState = BatteryState.OK;
                // Active recording means OK; otherwise the state is POWER_SAVE when the device is
                // in power save, else LOW; unlike loadBatteryState, this path posts only to the
                // bus and skips the listener.
                if (!isRecordingActive) {
                    if (BatteryOptimizationUtils.isInPowerSave(this.manager.context)) {
                        batteryState = BatteryState.POWER_SAVE;
                    } else {
                        batteryState = BatteryState.LOW;
                    }
                }
                BusProvider.bus.post(batteryState);
                CLog.v("TelematicsServiceManager", "ACTION_BATTERY_STATUS " + batteryState);
            } else if (action.equals("com.talvario.action.TAG_CONNECTED")) {
                boolean connected = intent.getBooleanExtra("extra.TAG_CONNECTED_STATE", false);
                String tagMacAddress = intent.getStringExtra("extra.TAG_CONNECTED_MAC");
                CLog.d("TelematicsServiceManager", "Tag connection state changed connected=" + connected + " mac=" + tagMacAddress);
                TelematicsServiceManager telematicsServiceManager = this.manager;
                // A disconnect clears the MAC because setTagConnected reads null as disconnected
                // and any non-null value as connected.
                if (!connected) {
                    tagMacAddress = null;
                }
                telematicsServiceManager.setTagConnected(tagMacAddress);
            } else if (action.equals("com.talvario.action.ACTION_SERVICE_RUNNING")) {
                boolean running = intent.getBooleanExtra("com.talvario.extra.EXTRA_IS_SERVICE_RUNNING", false);
                CLog.d("TelematicsServiceManager", "Received ACTION_SERVICE_RUNNING " + running);
                // Service running state goes only to the bus, never to the listener.
                BusProvider.bus.post(running ? ServiceRunningState.RUNNING : ServiceRunningState.NOT_RUNNING);
            } else if (action.equals("com.talvario.action.LOCAL_TRIP_LIST_CHANGED")) {
                // Instead of polling here, the model heartbeat is started, and onHeartbeat then
                // polls and reports the changed list.
                CLog.d("TelematicsServiceManager", "Received ACTION_LOCAL_TRIP_LIST_CHANGED");
                ((AppModel) this.manager.model).startHeartbeat();
            } else {
                // Any other action, including one the filter admits but no branch above handles,
                // is only logged.
                CLog.w("TelematicsServiceManager", "Unhandled action " + action);
            }
        }
    }

    /**
     * Suppresses repeat reports by comparing each poll against the previous reported list and
     * timestamp.
     */
    class TripListDiffer {
        public List<TripSummary> lastTrips;
        public long lastTimestamp = -1;

        public TripListDiffer() {
        }

        // Returns the incoming list only when it differs from the last one seen
        public List<TripSummary> filterChanged(List<TripSummary> incoming, long newTimestamp) {
            // A list counts as unchanged only if both the timestamp and every trip match; for
            // example, identical trips with a new end timestamp are still reported, and the first
            // call always reports because lastTrips is null.
            if (this.lastTimestamp == newTimestamp && sameTrips(this.lastTrips, incoming)) {
                return null;
            }
            // The incoming list reference itself is stored, and it becomes the baseline for the
            // next comparison.
            this.lastTrips = incoming;
            this.lastTimestamp = newTimestamp;
            return incoming;
        }

        public boolean sameTrips(List<TripSummary> a, List<TripSummary> b) {
            // A null on either side counts as different, so a null poll result replaces the stored
            // state and is returned as null.
            if (a == null || b == null) {
                return false;
            }
            // The comparison is order sensitive and uses TripSummary.equals; the same trips in a
            // different order count as a change.
            if (a.size() != b.size()) {
                return false;
            }
            Iterator<TripSummary> aIter = a.iterator();
            Iterator<TripSummary> bIter = b.iterator();
            while (aIter.hasNext()) {
                TripSummary ta = aIter.next();
                // bIter.next cannot run past the end because both sizes were checked equal above.
                TripSummary tb = bIter.next();
                if (!ta.equals(tb)) {
                    CLog.v("TelematicsServiceManager", "!isEqual [" + ta + "] [" + tb + "]");
                    return false;
                }
            }
            CLog.v("TelematicsServiceManager", "isEqual");
            return true;
        }
    }

    public TelematicsServiceManager(Model model) {
        super(model);
        // The listener may be null; each notification below checks for that before calling it.
        this.listener = model.getModelConfig().getListener();
    }

    private BroadcastReceiver createReceiver() {
        return new StatusReceiver(this);
    }

    private boolean isPowerSaveMode() {
        int sdkInt = Build.VERSION.SDK_INT;
        // "power" is the power service name; if no PowerManager is returned, power save is
        // reported as off.
        PowerManager powerManager = (PowerManager) this.context.getSystemService("power");
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    private void pollDriveList() {
        CLog.v("TelematicsServiceManager", "pollDriveList");
        // This end time is paired with the trip list in the diff, so a new latest time alone
        // triggers a report.
        long timestamp = model.getTripManager().getLatestMMEndTime();
        List<TripSummary> list = DriveDb.get(this.context).getPendingDriveSummaries();
        // A null or empty list skips the upload check but still goes through the differ below.
        if (list != null && list.size() > 0) {
            int n = 0;
            long now = new Date().getTime();
            // count trips that ended more than a minute ago and are still waiting for upload
            for (TripSummary trip : list) {
                // A trip counts only when it has waited over a minute after its end; with an end
                // at 1,000,000 ms, a now of 1,050,000 ms is too early, while 1,070,000 ms
                // qualifies.
                if (trip.tripState == TripState.WAITING_FOR_UPLOAD && trip.end != null && trip.end.ts != null && trip.end.ts.getTime() + 60000 < now) {
                    n++;
                }
            }
            // A sync starts only when a trip qualifies, more than 60 s have passed since the last
            // sync from here, no drive is in progress and the network is up; lastPollTime is set
            // before the sync, so later polls are throttled right away.
            if (n > 0 && now - this.lastPollTime > 60000 && !CmtService.isInDrive() && ConnectionManager.get(this.context).isNetworkAvailable()) {
                this.lastPollTime = now;
                final int waitingCount = n;
                // When the sync finishes, another trip upload is scheduled, passing the reschedule
                // flag the sync reported.
                TickUploader.get(this.context).sync(new TickUploadCallback() {
                    @Override // com.talvario.sdk.TickUploadCallback
                    public void finished(boolean reschedule) {
                        CLog.w("TelematicsServiceManager", "pollDriveList: sync " + waitingCount + " trips waiting, needsReschedule=" + reschedule);
                        TickUploader.get(TelematicsServiceManager.this.context).scheduleTripUpload(reschedule);
                    }
                });
                CLog.w("TelematicsServiceManager", "pollDriveList: sync " + n + " trips waiting");
            } else {
                CLog.v("TelematicsServiceManager", "pollDriveList: not uploading");
            }
        }
        // The diff uses the list read before any sync started, so trips that are uploading now
        // still appear as pending.
        List<TripSummary> items = this.tripListDiffer.filterChanged(list, timestamp);
        if (items != null && items.size() > 0) {
            Helpers.logVerbose("pollDriveList: posting change ", items, "TelematicsServiceManager");
            // The list is recorded in the trip manager only when trips are not deleted after
            // upload.
            if (!InternalConfiguration.get(model.getContext()).isDeleteTripAfterUpload()) {
                model.getTripManager().recordDriveList(items, -1L, "TelematicsServiceManager");
            }
            // Bus subscribers get only the LOCAL marker, while the listener receives the changed
            // list itself.
            BusProvider.bus.post(TripListChange.LOCAL);
            if (this.listener != null) {
                this.listener.onTripListChanged(items);
            }
        }
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.TAG_CONNECTED");
        filter.addAction("com.talvario.action.ACTION_SERVICE_RUNNING");
        filter.addAction("com.talvario.action.RECORDING_STATE_CHANGE");
        filter.addAction("com.talvario.action.LOCAL_TRIP_LIST_CHANGED");
        filter.addAction("action.ACTION_BATTERY_STATUS");
        BroadcastReceiver receiver = createReceiver();
        // LocalBroadcastManager delivers only broadcasts sent within this process, such as those
        // from notifyForeground's counterparts.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
        CLog.v("TelematicsServiceManager", "registered receiver");
        // The instance is kept so that unregisterReceiver removes exactly the receiver registered
        // here.
        this.receiver = receiver;
        this.receiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (this.receiverRegistered) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.receiver);
            this.receiverRegistered = false;
            CLog.v("TelematicsServiceManager", "unregistered receiver");
            return;
        }
        CLog.v("TelematicsServiceManager", "receiver not registered");
    }

    @Override // com.talvario.sdk.AbstractManager
    public void onStart() {
        super.onStart();
        CLog.i("TelematicsServiceManager", "onStart");
        registerReceiver();
        // A stored duration left over from a standby that has since ended is cleared on start, so
        // getStandbyDurationMinutes reads 0.
        if (!this.standbyModeManager.isInStandby() && getStandbyDurationMinutes() > 0) {
            setStandbyDurationMinutes(0);
        }
        // The initial state is pushed on start, because the receiver only reports later changes.
        notifyRecordingLevel(CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW);
        loadBatteryState(null);
        StillnessDetector.get(this.context).setNotStill(StillnessDetector.Trigger.APP_FG);
        BgTripReceiver.poke("TelematicsServiceManager", this.context);
    }

    @Override // com.talvario.sdk.AbstractManager
    public void onStop() {
        super.onStop();
        CLog.i("TelematicsServiceManager", "onStop");
        unregisterReceiver();
    }

    public void onPause() {
        // Background state goes out as an in-process broadcast; onResume sends the same broadcast
        // with true.
        notifyForeground(false);
    }

    public void onResume() {
        notifyForeground(true);
    }

    public void onIdle() {
    }

    public void forceConfigRefresh() {
        AppConfiguration.refresh(this.context, false, false);
    }

    /**
     * Polls trips first, then, for tag-based detectors only, reports the current tag state, and
     * posts the standby end time synchronously while a duration is stored.
     */
    public void refreshState() {
        pollDriveList();
        DriveDetectorType detectorType = model.getConfiguration().getActiveDriveDetector();
        if (detectorType == DriveDetectorType.TAG || detectorType == DriveDetectorType.EXTERNAL_WITH_TAG) {
            synchronized (this.lock) {
                if (this.tagStatusManager == null) {
                    this.tagStatusManager = TagStatusManager.get(this.context);
                }
            }
            String mac = this.tagStatusManager.getConnectedTagMacAddress();
            // A null MAC from TagStatusManager is reported as DISCONNECTED.
            setTagConnected(mac);
        }
        if (getStandbyDurationMinutes() > 0) {
            postStandbyEndTime(null);
        }
    }

    /**
     * Called by the model's heartbeat while the app is in the foreground. Only the pending trip
     * list is polled; it is reported when it changed since the last poll.
     */
    public void onHeartbeat() {
        pollDriveList();
    }

    public void uploadDeviceLogs() {
        CLog.i("TelematicsServiceManager", "uploadDeviceLogs");
        CLog.rotate(true);
    }

    public String getConnectedTagMacAddress() {
        synchronized (this.lock) {
            // Returns null until tagStatusManager has been created.
            return this.tagStatusManager == null ? null : this.tagStatusManager.getConnectedTagMacAddress();
        }
    }

    public RecordingLevel getRecordingLevel() {
        return CmtService.isInDrive() ? RecordingLevel.HIGH : RecordingLevel.LOW;
    }

    public int getStandbyDurationMinutes() {
        // The default of 0 means no standby duration is stored.
        int standbyMinutes = Sp.get().getInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", 0);
        CLog.v("TelematicsServiceManager", "getStandbyDurationMinutes " + standbyMinutes);
        return standbyMinutes;
    }

    public long getTime() {
        return Clock.now();
    }

    public boolean isTagConnected() {
        synchronized (this.lock) {
            return this.tagStatusManager == null ? false : this.tagStatusManager.isConnected();
        }
    }

    public void loadBatteryState() {
        loadBatteryState(null);
    }

    public void loadOffDuty() {
        loadOffDuty(null);
    }

    public void loadStandbyEndTime() {
        loadStandbyEndTime(null);
    }

    public void loadTagSummaries() {
        loadTagSummaries(null);
    }

    public void setStandbyDurationMinutes(int standbyMinutes) {
        CLog.v("TelematicsServiceManager", "setStandbyDurationMinutes " + standbyMinutes);
        this.standbyModeManager.setStandbyMinutes(standbyMinutes);
        // A zero duration deletes the key instead of storing 0; the getter still reads 0 through
        // its default.
        if (standbyMinutes == 0) {
            Sp.deleteSharedPreference("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", "TelematicsServiceManager");
        } else {
            Sp.putSharedPreferenceInt("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", standbyMinutes, "TelematicsServiceManager");
        }
    }

    public void notifyRecordingLevel(RecordingLevel level) {
        BusProvider.bus.post(level);
        if (this.listener != null) {
            this.listener.onRecordingLevelChanged(level);
        }
    }

    public void loadBatteryState(Callback<BatteryState> callback) {
        // Power save is checked only when the battery is otherwise OK, so LOW stays LOW here even
        // in power save, unlike the broadcast path in StatusReceiver.
        BatteryState batteryState = BatteryMonitor.get(getModel().getContext()).isBatteryOkToRecordDrive() ? BatteryState.OK : BatteryState.LOW;
        if (batteryState == BatteryState.OK && isPowerSaveMode()) {
            batteryState = BatteryState.POWER_SAVE;
        }
        BusProvider.bus.post(batteryState);
        if (callback != null) {
            callback.post(batteryState);
        }
        Helpers.logVerbose("loadBatteryState ", batteryState, "TelematicsServiceManager");
        if (this.listener != null) {
            this.listener.onBatteryStateChange(batteryState);
        }
    }

    public void loadOffDuty(Callback<DriverSchedule> callback) {
        FleetScheduleManager.get(this.context).refreshSchedule();
        CLog.v("TelematicsServiceManager", "loadOffDuty");
        // Each call starts a new thread; the schedule refresh is requested on the caller's thread
        // before the task reads the duty flag.
        new Thread(new OffDutyTask(callback)).start();
    }

    public void loadStandbyEndTime(Callback<StandbyEndDate> callback) {
        CLog.v("TelematicsServiceManager", "loadStandbyEndTime");
        new Thread(new StandbyEndTimeTask(callback)).start();
    }

    public void loadTagSummaries(Callback<TagSummaries> callback) {
        FleetScheduleManager.get(this.context).refreshSchedule();
        CLog.v("TelematicsServiceManager", "loadTagSummaries");
        new Thread(new TagSummariesTask(callback)).start();
    }

    public void setTagConnected(String tagMacAddress) {
        boolean connected = tagMacAddress != null;
        CLog.v("TelematicsServiceManager", "setIsTagConnected " + connected);
        TagStateChange change = connected ? TagStateChange.CONNECTED : TagStateChange.DISCONNECTED;
        BusProvider.bus.post(change);
        if (this.listener != null) {
            this.listener.onTagStateChange(change);
        }
    }

    private void postStandbyEndTime(Callback<StandbyEndDate> callback) {
        // An end time of 0 means no standby; clearing the stored duration then stops refreshState
        // from posting it again.
        long endTime = StandbyModeManager.get(this.context).getStandbyEndTime();
        CLog.v("TelematicsServiceManager", "LoadStandbyEndTimeTask " + endTime);
        if (endTime == 0) {
            Sp.deleteSharedPreference("com.talvario.drivewell.PREF_STANDBY_DURATION_MINUTES", "TelematicsServiceManager");
        }
        StandbyEndDate standbyEndDate = new StandbyEndDate(endTime);
        BusProvider.bus.post(standbyEndDate);
        postCallback(callback, standbyEndDate);
    }

    private void notifyForeground(boolean foreground) {
        CLog.d("TelematicsServiceManager", "notifyForeground start");
        Intent intent = new Intent("com.talvario.action.APP_FOREGROUND");
        intent.putExtra("com.talvario.extra.APP_FOREGROUND", foreground);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }
}
