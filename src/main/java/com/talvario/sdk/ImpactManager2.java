package com.talvario.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.CrashDetectorAppNotificationPolicy;
import com.talvario.sdk.internal.types.ImpactAlert;
import com.talvario.sdk.internal.types.ImpactAlertPhone;
import com.talvario.sdk.internal.types.ImpactAlertTag;
import com.talvario.sdk.internal.types.ImpactData;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.PhoneImpactData;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.tuple.AuxiliaryPhoneImpactDataTuple;
import com.talvario.sdk.tuple.AuxiliaryTagImpactDataTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one impact episode at a time, either phone-only or tag. The episode moves IDLE -> RECORDING
 * -> SENDING -> IDLE on a dedicated handler thread. A separate network thread posts the queued
 * alerts.
 */
public class ImpactManager2  {
    public final CoreEnv coreEnv;
    public final DriveDb driveDb;
    public final CmtLocationManager locationManager;
    public final AnomalyChecker anomalyChecker;

    // last seen policy for notifying the app about impacts
    public CrashDetectorAppNotificationPolicy appNotificationPolicy = null;

    /**
     * Filled on the processor thread and drained by the network thread. Whatever is still queued
     * when the episode ends is discarded.
     */
    public final LinkedBlockingQueue<ImpactAlert> alertQueue = new LinkedBlockingQueue<>();
    public HandlerThread processorThread = null;
    public ImpactHandler processor;
    public Thread networkThread;
    public BroadcastReceiver impactReceiver;

    /**
     * Created lazily by getInstance under the class lock. The constructor registers the broadcast
     * receiver, so one instance means one receiver.
     */
    public static ImpactManager2 sInstance;

    /**
     * Every change to impact, the timers and lastImpactId happens on the processor thread's
     * looper. Only state is read from other threads, and always under this handler's monitor.
     */
    private class ImpactHandler extends Handler {
        private static final int POST_NEXT = 1000;
        private static final int STOP_RECORDING = 1001;
        private static final int STOP_SENDING = 1002;

        public int state = 0; // impact activation state
        private static final int IDLE = 0;
        private static final int RECORDING = 1;
        private static final int SENDING = 2;

        public ImpactState impact;
        /**
         * Id of the impact whose ticks history was last fetched in full. Because it starts at 0,
         * an impact whose id is 0 takes the incremental ticks path on its first alert.
         */
        public long lastImpactId = 0;

        public ImpactHandler(Looper l) {
            super(l);
        }

        // a new impact is triggered, either a phone impact or a tag impact.
        private void startImpact() {
            // Listeners are notified before any alert exists. The same action is broadcast again
            // when the episode ends.
            Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
            coreEnv.getLocalBroadcastManager().sendBroadcast(intent);

            // Clearing first leaves exactly one pending POST_NEXT. Sending it without delay builds
            // the first alert as soon as the current message returns.
            removeMessages(POST_NEXT);
            sendEmptyMessage(POST_NEXT);

            // Runs within the current message, so the auxiliary data reaches the filter engine
            // before the first alert is built.
            pushAuxiliaryData();
        }

        // push the impact's auxiliary data into the filter engine ticks
        private void pushAuxiliaryData() {
            if (impact == null) {
                CLog.w(TAG, "pushAuxiliaryDataToTicks: no impact");
                return;
            }

            // compute the ageInSeconds of the current drive (if there is one)
            Long ageSeconds = null;
            // ageSeconds stays null when no drive is recording. Integer division truncates: a
            // drive started 90,900 ms ago gives 90.
            TripSummary tpm = driveDb.getRecordingDriveSummary();
            if ( tpm != null ) {
                ageSeconds = (Clock.now() - tpm.start.ts.getTime()) / 1000;
            }

            String auxJson;
            if (impact.isTagImpact) {
                TagImpactState tis = (TagImpactState) impact;

                // Without a TagTrip the MAC address is sent as null. Without data, logOffset and
                // count are sent as 0.
                String imei = null;
                if (tis.tagTrip != null) {
                    imei = tis.tagTrip.tagMacAddress;
                }
                int logOffset = 0, count = 0;
                if (tis.data != null) {
                    logOffset = tis.data.logOffset;
                    count = tis.data.count;
                }
                AuxiliaryTagImpactDataTuple aux = new AuxiliaryTagImpactDataTuple(imei,ageSeconds,logOffset,count);

                Type t = new TypeToken<AuxiliaryTagImpactDataTuple>() {
                }.getType();
                GsonBuilder gh = GsonHelper.getBuilder();
                gh.serializeNulls(); // null values for ageSeconds field
                Gson g = gh.create();
                auxJson = g.toJson(aux,t);
                coreEnv.getFilterEngine().pushJSON("impact_auxiliary_data", auxJson);
            }
            else {
                long id = impact.getId();
                AuxiliaryPhoneImpactDataTuple tuple = new AuxiliaryPhoneImpactDataTuple(ageSeconds, id);

                Type tupleType = new TypeToken<AuxiliaryPhoneImpactDataTuple>(){}.getType();
                GsonBuilder gh = GsonHelper.getBuilder();
                gh.serializeNulls(); // null values for ageSeconds field
                Gson g = gh.create();
                auxJson = g.toJson(tuple,tupleType);
                coreEnv.getFilterEngine().pushJSON("impact_auxiliary_data",auxJson);
            }
        }

        public synchronized int getState() {
            return state;
        }

        /**
         * POST_NEXT, STOP_RECORDING and STOP_SENDING all run here one at a time, so impact needs
         * no locking.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POST_NEXT:
                    queueAndStartSender(buildAlert());

                    // check state to see if we can ask for another alert
                    synchronized (this) {
                        // While recording, one alert is built every 10000 ms. Once the state is
                        // SENDING, this message stops rescheduling itself.
                        if (state == RECORDING) {
                            // keep impact recording on
                            removeMessages(POST_NEXT);
                            sendEmptyMessageDelayed(POST_NEXT, 10000);
                        }
                        else {
                            CLog.i(TAG, "Finished creating impact messages");
                        }
                    }

                    break;
                case STOP_RECORDING:
                    removeMessages(STOP_RECORDING);
                    // STOP_RECORDING moves to SENDING from any state. It only logs when the state
                    // was not RECORDING.
                    if (impact!=null) {
                        synchronized (this) {
                            if (state != RECORDING) {
                                CLog.w(TAG, "Received STOP_RECORDING when not recording");
                            }
                            // that limits how many alerts/alertObjs are created
                            state = SENDING;

                            // Upper bound for the sending phase. If the network thread has not
                            // ended the episode within 600000 ms, STOP_SENDING drops what is left.
                            int waitMilliSec = 600000; // 10 min

                            removeMessages(STOP_SENDING);
                            sendEmptyMessageDelayed(STOP_SENDING, waitMilliSec);
                            CLog.i(TAG, "Scheduled STOP_SENDING timeout");
                        }
                    }
                    else {
                        CLog.w(TAG, "Received STOP_RECORDING when null impact");
                    }
                    break;
                // Reached either from the timeout or from the network thread once the queue is
                // empty in SENDING. Removing pending STOP_SENDING messages keeps the timeout from
                // running a second time.
                case STOP_SENDING: {
                    removeMessages(STOP_SENDING);
                    int size = alertQueue.size();
                    if (size == 0) {
                        CLog.i(TAG, "ending impact alert after all messages sent");
                    }
                    else {
                        CLog.w(TAG, "ending impact alert with " + size + " messages unsent");
                    }
                    // Unsent alerts are lost here. impact is cleared before the state returns to
                    // IDLE.
                    alertQueue.clear();
                    impact = null;
                    synchronized (this) {
                        state = IDLE;
                    }
                    Intent intent = new Intent("com.talvario.action.ACTION_NOTIFY_LISTENER");
                    coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
                    // After this the looper quits, so a later impact gets a new thread through
                    // ensureProcessor.
                    shutdownProcessor();
                }
                break;
                default:
                    CLog.w(TAG,"Received unexpected message "+msg.what);
                    break;
            }
        }

        /**
         * Rejects null data, a tag impact without a TagTrip, a phone impact with one, and an
         * impact of the other kind while one is active. A rejected call leaves the timers and
         * state untouched.
         */
        public void startOrExtendImpact(TagTrip tagTrip, ImpactData impactData) {

            // invalid data
            if (impactData == null) {
                CLog.w(TAG, "Attempting to start or extend impact with null impact data");
                return;
            }
            if (tagTrip == null && impactData.isTagImpact) {
                CLog.w(TAG, "Attempting to start or extend tag-impact with null TagTrip data");
                return;
            }
            if (tagTrip != null && !impactData.isTagImpact) {
                CLog.e(TAG, "Attempting to record phone impact but sent TagTrip data", null);
                return;
            }

            // A value in milliseconds, since it is added to elapsed-realtime values below.
            long expireNoaneware = coreEnv.getInternalConfiguration().getImpactAlertLifespan();

            // legal impact
            long expireAt;
            if (impactData.isTagImpact) {
                if (impact != null && !impact.isTagImpact) {
                    CLog.e(TAG, "Attempting to start or extend tag impact in the middle of phone impact", null);
                    return;
                }

                // For tag impacts the id is data.count. The same count only refreshes the
                // extension time. A different count replaces the episode and starts a new one.
                if (impact != null && impact.getId() == impactData.count) {
                    // don't restart the impact
                    TagImpactState tis = (TagImpactState) impact;
                    tis.refreshExtension();  // there is a 'quiet' duration after which we stop recording
                } else {
                    // we are working with a new TagTrip
                    // this is also used for cases where recording has finished, so impact is reset back to null
                    impact = new TagImpactState(tagTrip, (TagImpactData) impactData);
                    startImpact();
                }
                // The later of the fixed lifespan from the start and the extension window after
                // the last refresh. Example: start 1,000,000 ms, lifespan 300,000 ms, extension 60
                // s and last refresh 1,290,000 ms give max(1,300,000, 1,350,000) = 1,350,000.
                expireAt = Math.max(impact.startElapsed + expireNoaneware, ((TagImpactState)impact).extendedAt + coreEnv.getInternalConfiguration().getImpactTimerExtensionSeconds() * 1000);
            }
            else { // phone-only impact
                if (impact != null && impact.isTagImpact ) {
                    CLog.e(TAG,  "Attempting to record phone-only impact while recording tag impact", null);
                    return;
                }
                // A repeated guid keeps the existing state, so startElapsed and therefore expireAt
                // do not move. Repeats do not extend a phone impact.
                if (impact == null || impact.getId() != ((PhoneImpactData) impactData).guid) {
                    impact = new PhoneImpactState((PhoneImpactData) impactData);
                    startImpact();
                }
                expireAt = impact.startElapsed + expireNoaneware;

            }

            // Called on every accepted start or extension, not only on new impacts.
            locationManager.onStartOrExtendAlert(expireNoaneware);

            anomalyChecker.checkNetworkEnvironmentNow(true);


            /////////////////////////
            // Initiate the timers that will stop the recording and end sending engine

            // how much time left to wait
            long delay = expireAt - getElapsedRealtime();

            // clear previous scheduled stop
            removeMessages(STOP_SENDING);
            // Both timers are cleared, so an extension during SENDING cancels the pending timeout
            // and returns the state to RECORDING. If expireAt has already passed, the delay is
            // zero or negative, Handler treats it as zero, and STOP_RECORDING runs next.
            removeMessages(STOP_RECORDING);

            // reschedule
            // when it finishes, the state will go to Sending, allowing the end transmission timer to start
            sendEmptyMessageDelayed(STOP_RECORDING, delay);

            // update this thread internal state
            synchronized (this) {
                if (state != RECORDING) {
                    CLog.i(TAG, "startOrExtendImpact: " + stateName(state) +
                            "->" + stateName(RECORDING) + " id=" + impact.getId());
                    state = RECORDING;
                }
            }
        }

        /**
         * Returns null when no impact is active. driveId is null when no drive is recording.
         */
        public ImpactAlert buildAlert() {

            if (impact==null) return null;

            TripSummary tpm  = driveDb.getRecordingDriveSummary();
            String driveId = null;
            if ( tpm != null ) {
                driveId = tpm.driveId;
            }

            // An exact class check, so only PhoneImpactState itself counts as phone-only.
            boolean phoneOnly = impact.getClass() == PhoneImpactState.class;

            ImpactAlert rc = null;
            if (phoneOnly) {
                PhoneImpactState ipState = (PhoneImpactState) impact;
                rc = new ImpactAlertPhone((PhoneImpactData) ipState.data,
                        ipState.startSeconds,
                        ipState.impactPhoneTs,
                        ipState.filterClock,
                        ipState.impactLocation,
                        driveId,
                        coreEnv.getNonStartReasons());

                // post the next alert 10 seconds after this one
                removeMessages(1003);
                // Phone alerts schedule the next build every time, independent of the state check
                // in handleMessage.
                removeMessages(POST_NEXT);
                sendEmptyMessageDelayed(POST_NEXT, 10000);
            }
            else {
                TagImpactState tiState = (TagImpactState) impact;
                rc = new ImpactAlertTag(tiState.tagTrip,
                        (TagImpactData) tiState.data,
                        tiState.startSeconds,
                        tiState.impactPhoneTs,
                        tiState.filterClock,
                        tiState.impactLocation,
                        driveId,
                        coreEnv.getNonStartReasons());

                // for the very first impact alert, delay 10s before posting it to server
                if (tiState.firstPost) {
                    // Tag alerts reschedule here only on the first build. Later builds depend on
                    // handleMessage while the state is RECORDING.
                    removeMessages(1003);
                    removeMessages(POST_NEXT);
                    sendEmptyMessageDelayed(POST_NEXT, 10000);
                    tiState.firstPost = false;
                    impact = tiState;
                }
            }

            // Setup ticks history for alert
            // Save ticks when a new impactId is being reported
            if (coreEnv.getInternalConfiguration().getImpactAlertReportTicksMode()) {
                // The first alert for each new impact id carries the full history. Later alerts
                // for the same id carry only the update since the previous call.
                if (lastImpactId != impact.getId()) {
                    lastImpactId = impact.getId();

                    // Example: an impact reported 15 s after it happened, with 45 s of configured
                    // history, fetches 60 s of ticks.
                    int historySeconds;
                    if (phoneOnly) {
                        historySeconds = coreEnv.getInternalConfiguration().getPhoneImpactBufferHistorySeconds();
                    } else {
                        historySeconds = coreEnv.getInternalConfiguration().getTagImpactBufferHistorySeconds();
                    }

                    // the time span of ticks history covers the impact's age plus the configured history
                    // Note that the extensions in time will be reported by updateTicksHistory below
                    int impactTicksStartSecondsAgo = impact.secondsAgo + historySeconds;
                    CLog.i(TAG, String.format(Locale.US,
                            "Fetching %d seconds of historical tick data for for first impact posting (impactBufferHistorySeconds = %d, impactTimeDelta = %d).",
                            impactTicksStartSecondsAgo,
                            historySeconds,
                            impact.secondsAgo));

                    rc.ticks = coreEnv.getFilterEngine().retrieveTicksHistory(0, impactTicksStartSecondsAgo);

                    // Only the first 20 characters are logged. min() keeps substring valid for
                    // shorter ticks.
                    String display = rc.ticks.length() + " bytes: " + rc.ticks.substring(0, Math.min(20, rc.ticks.length()));
                    CLog.i(TAG, "Retrieve ticks... " + display);
                }
                // just grabs a chunk of ticks data that covers the most recent duration
                else {
                    rc.ticks = coreEnv.getFilterEngine().updateTicksHistory(0);
                    String display = rc.ticks.length() + " bytes: " + rc.ticks.substring(0, Math.min(20, rc.ticks.length()));
                    CLog.i(TAG, "Update ticks... " + display);
                }
            }
            return rc;
        }

        private String stateName(int state) {
            switch (state) {
                case IDLE: return "IDLE";
                case RECORDING: return "RECORDING";
                case SENDING: return "SENDING";
                default: return "UNKNOWN";
            }
        }
    }

    /**
     * A snapshot of an impact taken when the episode starts. Times are shifted back by secondsAgo,
     * the impact's age when it was reported.
     */
    private abstract class ImpactState {
        public final ImpactData data;
        public final long startSeconds;
        public final long impactPhoneTs;
        public final long filterClock;
        public final long startElapsed;
        public int secondsAgo;
        public boolean isTagImpact;
        public Location impactLocation;

        public ImpactState(ImpactData data) {
            this.data = data;
            this.secondsAgo = data.secondsAgo;

            // startSeconds is moved back in time by the age of the impact
            this.startElapsed = getElapsedRealtime();
            // startElapsed stays the unshifted millisecond value used for expiry, while
            // startSeconds is shifted. Example: elapsed 500,000 ms and secondsAgo 12 give
            // startSeconds 488.
            this.startSeconds = startElapsed/1000 - secondsAgo;

            this.impactPhoneTs = (Clock.now()/1000) - secondsAgo;
            // getTimestamp and resolveLocation run inside this constructor, before subclass fields
            // such as tagTrip, firstPost and isTagImpact are assigned. Overrides may rely only on
            // data, secondsAgo and the outer instance.
            this.filterClock = getTimestamp();
            CLog.di(ImpactManager2.TAG,"start","new impact " +
                    "phTs="+impactPhoneTs+
                    " sec="+secondsAgo+
                    " fe="+filterClock+
                    " ela="+startSeconds+
                    " count="+data.count
            );
            impactLocation = resolveLocation();
        }


        public abstract long getTimestamp();
        public abstract long getId();

        // resolve impact location based on phone and TBox data
        public abstract Location resolveLocation();
    }

    /**
     * State of a tag impact. extendedAt marks the last refresh and is the base of the extension
     * window.
     */
    private class TagImpactState extends ImpactState {
        public final TagTrip tagTrip;
        public long extendedAt;        // last extension request in the same impact episode
        // true until the first alert of this impact has been built
        public boolean firstPost = true;

        public TagImpactState(TagTrip trip, TagImpactData data) {
            super(data);
            tagTrip = trip;
            this.isTagImpact = true;
            extendedAt = startElapsed;
            // resolved again now that tagTrip is set, so the TagTrip's location takes part
            impactLocation = resolveLocation();
        }

        /**
         * Filter-engine clock in seconds, minus the impact's age.
         */
        public long getTimestamp() {
            return coreEnv.getFilterEngine().getClock()/1000 - secondsAgo;
        }

        // used only as a unique identifier, do not use to compute time
        public long getId() {
            return data.count;
        }

        public Location resolveLocation() {
            Location rc = locationManager.getLastGpsLocation();
            if (rc==null && locationManager.getLastNetworkLocation()!=null) {
                rc = locationManager.getLastNetworkLocation();
            }
            if (rc==null && tagTrip!=null) {
                rc = tagTrip.getLocation();
            }
            // Of the phone's last known location and the TagTrip's, the one with the later epoch
            // wins.
            if (rc!=null && tagTrip != null && tagTrip.getLocation()!=null) {
                // we use the previous location reported if it's more recent than the last location we know
                if (rc.epoch < tagTrip.getLocation().epoch) {
                    rc = tagTrip.getLocation();
                }
            }
            return rc;
        }



        /**
         * Moves the extension window forward without changing startElapsed.
         */
        public void refreshExtension() {
            extendedAt = getElapsedRealtime();
        }

    }

    /**
     * State of a phone-only impact. Its timestamp comes from the reported phoneTs, not the local
     * clock.
     */
    private class PhoneImpactState extends ImpactState {
        public PhoneImpactState(PhoneImpactData data) {
            super(data);
            this.isTagImpact = false;
        }

        public long getTimestamp() {
            return ((PhoneImpactData) data).phoneTs;
        }

        // used only as a unique identifier, do not use to compute time
        public long getId() {
            return ((PhoneImpactData) data).guid;
        }

        public Location resolveLocation() {
            Location rc = locationManager.getLastGpsLocation();
            if (rc==null && locationManager.getLastNetworkLocation()!=null) {
                rc = locationManager.getLastNetworkLocation();
            }
            return rc;
        }
    }

    /**
     * Drains alertQueue on its own thread. take() blocks, so the loop waits for the next alert
     * while the episode is recording.
     */
    private class NetworkThreadRunnable implements Runnable {
        public void run() {
            try {
                // send queued alerts until the queue is empty and recording has stopped
                do {
                    // The loop ends only when the queue is empty and the processor is in SENDING.
                    // A null processor keeps it looping, blocked in take(), until it is
                    // interrupted.
                    ImpactAlert alert = alertQueue.take();

                    // send an alert to the server
                    sendAlert(alert);

                    // Clears the interrupt flag and exits. shutdownProcessor interrupts this
                    // thread when the episode ends.
                    if (Thread.interrupted()) throw new InterruptedException();
                } while (!alertQueue.isEmpty() || processor == null ||
                        processor.getState() != ImpactHandler.SENDING);

                // Ends the episode as soon as everything is sent, instead of waiting for the
                // timeout. Resetting appNotificationPolicy makes the next episode log the policy
                // afresh.
                processor.sendEmptyMessage(ImpactHandler.STOP_SENDING);
                appNotificationPolicy = null;
            } catch (InterruptedException ex) {
                // fine, time to quit
            }
            CLog.i(TAG,"NetworkThreadRunnable exit");
        }
    }


    /// *****************************************************************************
    
    ////////////// util methods ///////////////
    
    private long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }    
    
    /**
     * Called from the processor thread when STOP_SENDING completes. quitSafely lets messages
     * already due finish and drops delayed ones. Clearing both references lets ensureProcessor and
     * queueAndStartSender create fresh threads for the next impact.
     */
    private synchronized void shutdownProcessor() {
        processorThread.quitSafely();
        processorThread = null;
        processor = null;

        if (networkThread != null) {
            networkThread.interrupt();

            networkThread = null;
        }
    }

    /**
     * A null processor counts as IDLE. SENDING still counts as active.
     */
    public synchronized boolean isImpactActive() {
        int state;
        if (processor!=null) {
            synchronized (processor) {
                state = processor.state;
            }
        }
        else {
            state = 0; // IDLE
        }
        return state == ImpactHandler.RECORDING || state == ImpactHandler.SENDING;
    }

    public synchronized boolean isRecording() {
        int state;
        if (processor!=null) {
            synchronized (processor) {
                state = processor.state;
            }
        }
        else {
            state = 0; // IDLE
        }
        return state == ImpactHandler.RECORDING;
    }

    // listens for phone-only impact broadcasts
    public void registerReceiver() {
        // Listens on the local broadcast manager only and is registered once, from the
        // constructor.
        impactReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only ACTION_PHONE_ONLY_IMPACT is expected, since it is the only action in the
                // filter.
                if (!intent.getAction().equals("com.talvario.action.ACTION_PHONE_ONLY_IMPACT")) {
                    CLog.w(TAG, "Unexpected intent picked up by impact manager " + intent.toString());
                    return;
                }

                CLog.i(TAG, "Received phone-only impact broadcast in ImpactManager");
                handlePhoneOnlyIntent(intent);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talvario.action.ACTION_PHONE_ONLY_IMPACT");
        coreEnv.getLocalBroadcastManager().registerReceiver(impactReceiver, filter);
        CLog.i(TAG,"registered receiver for phone-only impacts");
    }

    /////////////////// public listener methods //////////////////////

    // this is used by someone who has its own impact event and wants to put it into the SDK
    // for example, a Tag would record an impact event, alert the phone, and we want to create an impact episode in the SDK for it
    public synchronized void onTagImpact(final TagTrip tagTrip, final TagImpactData impactData) {

        // create processor if necessary
        ensureProcessor();

        // update processor thread with new impact event
        final ImpactHandler h = processor;
        processor.post(new Runnable() {
            // The synchronized onTagImpact creates the processor if needed. The impact itself is
            // applied on the processor thread, so all impact state stays on that thread.
            public void run() {
                synchronized (ImpactManager2.this) {
                    if (ImpactManager2.this.processor != h) {
                        // the episode on this handler has ended, so the impact goes to a new processor
                        onTagImpact(tagTrip, impactData);
                        return;
                    }
                }
                h.startOrExtendImpact(tagTrip,impactData);
            }
        });
    }

    // parses a phone-only impact broadcast and starts or extends the impact with it
    private synchronized void handlePhoneOnlyIntent(final Intent intent) {
        // A missing extra makes Gson return null and toString throw. That case and malformed JSON
        // both end in the catch, and the impact is dropped.
        try {
            String json = intent.getStringExtra("com.talvario.EXTRA_PHONE_ONLY_IMPACT_DATA");

            final PhoneImpactData impactData = GsonHelper.getGson().fromJson(json,
                    new TypeToken<PhoneImpactData>(){}.getType());

            CLog.i(TAG, "Received phone-only impact data: " + impactData.toString());

            // create processor if necessary
            ensureProcessor();
            
            // update processor thread with new impact event
            final ImpactHandler h = processor;
            processor.post(new Runnable() {
                public void run() {
                    synchronized (ImpactManager2.this) {
                        if (ImpactManager2.this.processor != h) {
                            // the episode on this handler has ended, so the impact goes to a new processor
                            handlePhoneOnlyIntent(intent);
                            return;
                        }
                    }
                    h.startOrExtendImpact(null,impactData);
                }
            });

        } catch (Exception e) {
            CLog.e(TAG, "Failed to parse phone-only impact data", e);
        }
    }

    /**
     * Creates the processor thread lazily. getLooper blocks until the thread's looper is ready, so
     * the handler always has one.
     */
    private synchronized void ensureProcessor() {
        if (processor == null) {

            processorThread = new HandlerThread("ImpactProcessor");
            processorThread.start();
            Looper looper = processorThread.getLooper();
            processor = new ImpactHandler(looper);
        }

    }

    public static synchronized ImpactManager2 getInstance(CoreEnv coreEnv) {
        if (sInstance == null) {
            sInstance = new ImpactManager2(coreEnv,
                    DriveDb.get(coreEnv.getContext()),
                    CmtLocationManager.get(coreEnv),
                    AnomalyChecker.get(coreEnv.getContext()));
        }
        return sInstance;
    }

    public ImpactManager2(CoreEnv coreEnv, DriveDb driveDb, CmtLocationManager locationManager,
                           AnomalyChecker anomalyChecker) {
        this.coreEnv = coreEnv;
        this.driveDb = driveDb;
        this.locationManager = locationManager;
        this.anomalyChecker = anomalyChecker;
        registerReceiver();
    }
    
    ///////////// internal ////////////////////////
    private void queueAndStartSender(ImpactAlert msg) {
        // Starts at most one network thread per episode. shutdownProcessor clears networkThread so
        // the next episode starts its own.
        alertQueue.add(msg);
        if (networkThread == null) {
            CLog.i(TAG, "Starting NetworkThreadRunnable");
            networkThread = new Thread( new NetworkThreadRunnable(), "NetworkThreadRunnable");
            networkThread.start();
        }
    }

    // sends one alert to the server, and maybe receive the notification posting result
    public void sendAlert(ImpactAlert impactAlert) throws InterruptedException {

        // Retries until SUCCESS, except after a 4xx reply or LOCAL_FAILURE, where the alert is
        // dropped. An interrupt during the sleep ends the network thread.
        int reply;
        NetworkResultStatus status = NetworkResultStatus.NETWORK_FAILURE;

        // A new task is built for each attempt.
        while (status != NetworkResultStatus.SUCCESS) {
            AppServerImpactAlertTask ast;
            if (impactAlert.isTagImpact)
                ast = new AppServerImpactAlertTask(coreEnv.getContext(), (ImpactAlertTag) impactAlert);
            else
                ast = new AppServerImpactAlertTask(coreEnv.getContext(), (ImpactAlertPhone) impactAlert);

            // Recomputed on every attempt, including retries, before the request is made.
            impactAlert.updateImpactTimeDelta();
            status = ast.makeRequest();

            // Set global notification policy
            CrashDetectorAppNotificationPolicy mode = coreEnv.getInternalConfiguration().getCrashDetectorClientNotificationPolicy();

            // The policy is re-read on every attempt, so a configuration change applies to the
            // next request.
            if (mode != appNotificationPolicy) {
                CLog.i(TAG,"crash_detector_app_notification_policy: "+appNotificationPolicy+" -> "+mode);
                appNotificationPolicy = mode;
            }

            // A totally failed send...
            if (status != NetworkResultStatus.SUCCESS) {

                // ...because the server rejected it with a 4xx code ...
                if ((reply = ast.getCode()) >= 400 && reply < 500) {
                    CLog.w(TAG, "server rejected impact, code=" + ast.getCode() + impactAlert);
                    return;
                }

                // ...because the response could not be deserialized - give up
                if (status == NetworkResultStatus.LOCAL_FAILURE) {
                    // Logged only when the policy could have broadcast the response.
                    if (mode != CrashDetectorAppNotificationPolicy.never) {
                        CLog.w(TAG, "error in deserializing the response, not going to send raw data to app");
                    }
                    return;
                }

                // ...unknown reason - retry
                CLog.i(TAG,"post impact failed, sleeping");
                // Any other failure waits 5000 ms and retries the same alert, with no attempt
                // limit.
                Thread.sleep(5000L);
                continue;
            }


            // We have received the server response back for the impact post
            // What of its contents? Did it contain a full impact JSON response?
            JSONObject statusjson = ast.getResponse();
            // An empty or missing body still counts as success, and nothing is broadcast to the
            // app.
            if (statusjson==null || statusjson.length()==0) {
                CLog.i(TAG, "impact body response empty");
            }
            else {
                CLog.i(TAG,"impact body response received");
                if (Sp.getBooleanPreference(coreEnv.getSp(), "log_impact_response_body", AppConfiguration.PREF_CRASH_DETECTOR_LOG_RESPONSE_BODY_DEFAULT)) {
                    CLog.i(TAG,"impact response body: " + ast.getResponseBody());
                }


                switch (mode) {
                    case always:
                        broadcastImpactJson(impactAlert, ast.getResponseBody());
                        break;

                    case backend_verified_only: // cmt_verification case
                            // Broadcast only when cmt_verified is present and true. A missing or
                            // non-boolean value leaves it null.
                            Boolean cmtVerified = null;

                            try {
                                if (statusjson.has("cmt_verified")) {
                                    cmtVerified = statusjson.getBoolean("cmt_verified");
                                }
                            } catch (JSONException e) {
                                // ignore this, cmtVerified will be null
                            }
                            if (cmtVerified != null && cmtVerified) {
                                // Ok, this is an impact alert we can send up to the client!
                                broadcastImpactJson(impactAlert, ast.getResponseBody());
                            } else {
                                CLog.i(TAG, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app: cmt_verified=" + cmtVerified);
                            }
                        break;

                    case never: // disabled
                        CLog.i(TAG, "NOT sending notification for local id " + impactAlert.getImpactId() + " to app");
                        break;

                }
            }
            // the alert was sent successfully
            break;
        }
    }

    /**
     * Sends the raw server body, not the local alert, under EXTRA_IMPACT_JSON.
     */
    private void broadcastImpactJson(ImpactAlert impactAlert, String jsonData) {
        // broadcast the server's impact JSON to the app
        CLog.i(TAG,"sending notification for local id "+impactAlert.getImpactId()+ " to app");
        Intent intent = new Intent("com.talvario.action.ACTION_IMPACT_DETECTED");
        intent.putExtra("com.talvario.extra.EXTRA_IMPACT_JSON", jsonData);
        coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
    }

    static final String TAG = "ImpactManager";
}
