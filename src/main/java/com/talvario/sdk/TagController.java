/*
 * Manages discovery, connection and trip lifecycle for Bluetooth LE tags. Scan sightings,
 * Bluetooth on/off changes, most connection-manager callbacks and GPS location broadcasts become
 * messages. One background HandlerThread handles them in order. On that thread the inner handler
 * validates sightings, starts a TagConnectionManager, starts a tag trip when a tag status arrives,
 * and after a disconnect watches for movement before broadcasting a trip stop. The current
 * connection is shared across threads and is read or replaced only while holding the self lock,
 * while trip and end-of-trip state are kept by the handler's methods. A process-wide instance
 * comes from the static get methods, and setScanning(true) starts a once-a-minute poll for tags
 * the phone is already connected to.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.tuple.StartStopTuple;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.DriveDetectorType;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TripSummary;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import app.helpers.Helpers;

import io.reactivex.CompletableObserver;
import io.reactivex.Observer;

import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Scanner results enter through handleTag, which only enqueues them, so tag validation and
 * connection never run on the scanning thread.
 */
@TargetApi(18)
public class TagController extends FlagHolder implements TagHandler {

    /**
     * Bookkeeping for deciding when a tag trip really ends after a disconnect; it is reset when a
     * status arrives from a connected tag and when a trip ends, so each disconnect starts a fresh
     * wait.
     */
    class TripEndState {
        /**
         * Absolute Clock.now time after which the trip is ended whatever the movement; 0 when no
         * end is pending.
         */
        public long hardStopTime;
        /**
         * True from scheduleEndTrip until reset; it gates speed tracking in onLocation and makes a
         * second scheduleEndTrip call return early.
         */
        public boolean ending;
        /**
         * Clock.now of the latest location seen while ending; 0 means none yet, which
         * endTripIfIdle treats as no evidence of movement.
         */
        public long lastLocationTime;
        /**
         * Highest location speed seen while ending; it starts at -1 so the first real reading
         * replaces it through Math.max in onLocation.
         */
        public float maxSpeed;

        public TripEndState() {
            reset();
        }

        public void reset() {
            hardStopTime = 0L;
            ending = false;
            lastLocationTime = 0L;
            maxSpeed = -1;
        }
    }

    /**
     * Runs on the TagController HandlerThread, so messages and posted Runnables are processed one
     * at a time; the trip fields below are read and written by the methods that handleMessage
     * calls on that thread.
     */
    class TagMessageHandler extends Handler {
        /**
         * Trip in progress for the connected tag, or null; created in onTagConnected and cleared
         * by endTrip.
         */
        public TagTrip tagTrip;
        public final TripEndState tripEnd = new TripEndState();
        /**
         * Clock.now of the last TAG_SENSED intent sent, used for the 5-second throttle at the end
         * of handleMessage.
         */
        public long lastSensedTime = 0;
        /**
         * Set when the location receiver is registered; nothing here clears it, so registration
         * happens at most once.
         */
        public boolean receiverRegistered = false;


        public TagMessageHandler(Looper looper) {
            super(looper);
        }

        /**
         * Reads the state under the self lock and folds the DISCOVERING and INITIALIZING phases
         * into CONNECTING, so callers such as isConnecting see one in-progress state; with no
         * connection manager yet the answer is DISCONNECTED.
         */
        public TagConnectionState getTagState() {
            synchronized (self) {
                if (tagConnection != null) {
                    TagConnectionState state = tagConnection.getConnectionState();

                    if (state == TagConnectionState.DISCOVERING || state == TagConnectionState.INITIALIZING) {
                        state = TagConnectionState.CONNECTING;
                    }
                    return state;
                } else {
                    return TagConnectionState.DISCONNECTED;
                }
            }
        }

        /**
         * Looks through the devices the system reports as GATT-connected for a known tag that
         * statusManager allows resuming; the first such device whose profile state is
         * STATE_CONNECTED gets a connection started and its address returned. Returns null when a
         * connection already exists or is in progress, no BluetoothManager is available, the
         * permission check throws, or nothing matches.
         */
        @SuppressLint("MissingPermission")
        /* If Bluetooth permission was not granted, SecurityException will be caught and logged. */
        public String resumeConnectedTag() {
            String ret = null;
            if (getTagState() == TagConnectionState.DISCONNECTED) {

                final Context context = coreEnv.getContext();
                final BluetoothManager bluetoothManager = TagUtils.getManager(context);
                if (bluetoothManager == null) {
                    return null;
                }
                final List<BluetoothDevice> btDevices;
                try {
                    btDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                } catch (SecurityException se) {
                    CLog.e(TAG, "resumePhoneConnection", se);
                    return null;
                }
                for (BluetoothDevice dev : btDevices) {

                    int connectionState = bluetoothManager.getConnectionState(dev, BluetoothProfile.GATT);
                    // Addresses are lower-cased with Locale.US before the statusManager and tagDb
                    // lookups so their form does not depend on the device locale.
                    String address = dev.getAddress().toLowerCase(Locale.US);
                    boolean resume = statusManager.canResumeConnection(address);
                    TagSummary ts = statusManager.getTagSummary(address);
                    boolean isTag = ts != null;
                    // Diagnostic summary, logged only for tags known to statusManager.
                    String whats = "[mac=" + address + " state=" + stateToString(connectionState) + " isKnownTag=" + isTag + " typeOK=" + (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE) + "]";
                    if (isTag) {
                        CLog.di(TAG, "ResumePhoneConnection", whats);
                    }
                    // A known tag, a resumable tag and a connected profile state are all required;
                    // breaking after the first match means at most one tag is resumed per poll.
                    if (isTag && resume) {
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            CLog.i(TAG, "ResumePhoneConnection: connecting " + address + " companyId=" + (int) tagDb.getCompanyId(address));
                            startTagConnection(address);
                            ret = address;
                            break;
                        }
                    }
                }
            }
            return ret;
        }

        /**
         * Keeps a single connection: if the manager exists and is not DISCONNECTED the request is
         * dropped, otherwise the manager is created on first use, reused afterwards, and told to
         * connect. validateTag calls this while already holding self, which works because Java
         * monitors are reentrant.
         */
        public void startTagConnection(String macAddress) {
            synchronized (self) {
                if (tagConnection != null && tagConnection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    // already connected or connecting to a tag
                    CLog.w(TAG, "startTagConnection: existing connection " + tagConnection.getConnectionState());
                    return;
                } else {
                    CLog.i(TAG, "startTagConnection starting connection to " + macAddress);
                    if (tagConnection == null) {
                        // pass our callbacks so connection events are forwarded to this handler
                        tagConnection = new TagConnectionManager(coreEnv, callbacks, statusManager, tagDb, new TagSynchronousAccess(), passThruRequester);
                    }
                    tagConnection.connect(macAddress);
                }
            }
            // Runs outside the lock and only after connect was issued, because the early return
            // above skips it; scanning stops while a connection attempt is under way.
            btScanBootstraper.stopScanning();
        }

        /**
         * Dispatches each queued event. MSG_VALIDATE_TAG and MSG_RESUME_PHONE_CONNECTION can yield
         * an address in connectedTag, which then drives the throttled TAG_SENSED intent below.
         */
        @Override
        public void handleMessage(Message msg) {
            String connectedTag = null;
            switch (msg.what) {
                case MSG_VALIDATE_TAG:
                    BtScanRecord tag = (BtScanRecord) msg.obj;
                    connectedTag = validateTag(tag);
                    break;
                case MSG_BLUETOOTH_ENABLED:
                    // Nothing happens on enable; new connections come from scan sightings and the
                    // resume poll.
                    break;
                case MSG_BLUETOOTH_DISABLED:
                    // Turning Bluetooth off while connecting or connected queues
                    // MSG_DISCONNECT_TAG, so the disconnect runs as a later message on this
                    // thread.
                    TagConnectionState state = getTagState();
                    if (state != TagConnectionState.DISCONNECTED) {
                        Helpers.logWarning("Bluetooth switched off while ", state, TAG);
                        disconnectTag();
                    }
                    break;
                case MSG_STATUS_UPDATE:
                    TagStatus ts = (TagStatus) msg.obj;
                    onTagConnected(ts);
                    break;
                case MSG_TAG_CONNECTING:
                    String tagAddress = (String) msg.obj;
                    onTagConnectionUpdate(tagAddress);
                    break;
                case MSG_ON_IMPACT:
                    TagImpactData impact = (TagImpactData) msg.obj;
                    onImpact(impact);
                    break;
                case MSG_ON_TAG_DISCONNECTED:
                    onTagDisconnected((String) msg.obj);
                    break;
                case MSG_DISCONNECT_TAG:
                    synchronized (self) {
                        if (tagConnection != null) {
                            tagConnection.requestDisconnect();
                        }
                    }
                    break;
                case MSG_TAG_ERROR:
                    onTagError((String) msg.obj);
                    break;
                case MSG_ON_LOCATION:
                    Location valid = (Location) msg.obj;
                    onLocation(valid);
                    break;
                case MSG_ON_TAG_ACTIVITY:
                    connectionStatusObserver.markTagActivity();
                    break;
                case MSG_END_TRIP:
                    endTripIfIdle();
                    break;
                case MSG_RESUME_PHONE_CONNECTION: {
                    // Any pending poll is removed before rescheduling, so at most one poll stays
                    // queued even when setScanning also sent this message.
                    removeMessages(MSG_RESUME_PHONE_CONNECTION);
                    connectedTag = resumeConnectedTag();
                    // and again, so we never stop checking
                    sendEmptyMessageDelayed(MSG_RESUME_PHONE_CONNECTION, 60000L);
                    break;

                }
                default:
                    CLog.w(TAG, "handleMessage: unexpected message " + msg.what);
            }
            if (connectedTag != null) {
                CLog.di(TAG, "TagSensed", (CmtService.isRunning() ? "Service already running " : "Starting Service ") + connectedTag);

                // ignore repeated sightings within 5 seconds
                final int ignoreWindowMillis = 5000;
                // Throttle example: a send at T sets lastSensedTime to T; a sighting at T+3000
                // gives 3000, not above 5000, and is ignored; one at T+5001 is sent.
                // lastSensedTime moves only when an intent is actually sent.
                long now = Clock.now();
                if (now - lastSensedTime > ignoreWindowMillis) {
                    lastSensedTime = now;

                    connectionStatusObserver.setTagMacAddress(connectedTag);
                    Intent intent = new Intent("com.talvario.action.TAG_SENSED");
                    intent.putExtra("extra.TAG_CONNECTED_MAC", connectedTag);
                    intentSender.handleIntent(intent);
                }
            }
        }

        /**
         * Builds the TAG_CONNECTED intent used both as a local broadcast and, when no trip starts,
         * through intentSender.
         */
        private Intent createConnectedIntent(boolean connected, String address) {
            Intent i = new Intent("com.talvario.action.TAG_CONNECTED");
            i.putExtra("extra.TAG_CONNECTED_STATE", connected);
            i.putExtra("extra.TAG_CONNECTED_MAC", address);
            return i;
        }

        private void broadcastConnectionState(boolean connected, String address) {
            coreEnv.getLocalBroadcastManager().sendBroadcast(createConnectedIntent(connected, address));
        }

        /**
         * Handles a status from the connected tag: it cancels any end wait, starts or continues a
         * trip, records counts, announces the connection, and makes sure location updates flow to
         * this thread.
         */
        public void onTagConnected(TagStatus ts) {
            cancelEndTrip();

            boolean started = false;
            synchronized (self) {
                // counter counts onReset callbacks and is zeroed on each status, under the same
                // lock used by onReset.
                counter = 0;
            }


            // Trips only start when the active drive detector is TAG; otherwise the connection is
            // still recorded and announced below.
            boolean shouldStartTagTrip = coreEnv.getConfiguration().getActiveDriveDetector() == DriveDetectorType.TAG;
            if (shouldStartTagTrip) {
                // A reconnection continues the current trip when matchesConnection accepts the
                // tag's trip count and address. Otherwise any old trip is ended first with
                // endTrip(true), whose 3-second sleep blocks this thread after the stop broadcast,
                // and then a new trip is created and flagged as started.
                if (tagTrip != null && tagTrip.matchesConnection(ts.getTripCount(), ts.getTagMacAddress())) {
                    // update connection count for future matches in the same overall trip
                    tagTrip.tagConnectionCount = ts.getCountConnections();
                    CLog.i(TAG, "onTagConnected: Reconnected to tag, continuing existing trip " + tagTrip);
                } else {
                    if (tagTrip != null) {
                        endTrip(true);
                    }
                    tagTrip = new TagTrip(ts.getTagMacAddress(), ts.getTripCount(), ts.getCountConnections());
                    CLog.i(TAG, "onTagConnected: created tag trip " + tagTrip);
                    started = true;
                }
            } else {
                CLog.i(TAG, "Not starting trip because shouldStartTripsOnTagConnection = false");
            }

            // Connection counts are stored for every status, whether or not a trip started.
            driveDb.updateTagConnectionCount(ts.getTagMacAddress(), ts.getTripCount(), ts.getCountConnections());

            connectionStatusObserver.markConnected();

            broadcastConnectionState(true, ts.getTagMacAddress());
            // Exactly one intent goes to intentSender: START_STOP_CHANGE with the tag start tuple
            // and the status as JSON for a new trip, otherwise a plain TAG_CONNECTED intent.
            if (started) {
                StartStopTuple tuple = StartStopTuple.getTagStart();
                Intent startStop = new Intent("com.talvario.action.START_STOP_CHANGE");
                startStop.putExtra("com.talvario.extra.START_STOP_CHANGE", tuple);
                startStop.putExtra("com.talvario.extra.TAG_STATUS", GsonHelper.getGson().toJson(ts));
                intentSender.handleIntent(startStop);
            } else {
                intentSender.handleIntent(createConnectedIntent(true, ts.getTagMacAddress()));
            }

            // The receiver passes on only GPS-provider fixes that carry a speed, posted as
            // MSG_ON_LOCATION so they are handled on this thread and can feed the end-of-trip
            // speed check.
            if (!receiverRegistered) {
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        android.location.Location loc = intent.getParcelableExtra("location");
                        if (loc != null && loc.getProvider().equals(LocationManager.GPS_PROVIDER) && loc.hasSpeed()) {
                            Location location = new Location(loc, null);
                            Message message = Message.obtain();
                            message.what = MSG_ON_LOCATION;
                            message.obj = location;
                            handler.sendMessage(message);
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.talvario.action.ACTION_LOCATION_RECEIVED");
                coreEnv.getLocalBroadcastManager().registerReceiver(receiver, filter);
                receiverRegistered = true;
            }

            btScanBootstraper.ping();
        }

        public void onTagConnectionUpdate(String address) {
            connectionStatusObserver.onConnecting(address);
        }

        public void onTagError(String address) {
            connectionStatusObserver.markPoorConnection();
        }

        /**
         * A disconnect arms the end-of-trip wait only when a trip exists; connection status, the
         * broadcast and stillness are updated in every case.
         */
        public void onTagDisconnected(String address) {
            if (tagTrip != null) {
                scheduleEndTrip();
            }

            connectionStatusObserver.markDisconnected();
            broadcastConnectionState(false, address);

            // assume not still until we know for sure that we are
            stillnessDetector.setNotStill(StillnessDetector.Trigger.TAG_DISCONNECT);

            btScanBootstraper.ping();
        }

        /**
         * Impacts that arrive with no trip are dropped because there is nothing to attribute them
         * to; the recorder receives a clone of the trip rather than the field itself.
         */
        public void onImpact(TagImpactData impact) {
            if (tagTrip == null) {
                CLog.w(TAG, "Received impact message without tag trip in progress, dropping");
                return;
            }
            impactRecorder.onTagImpact(tagTrip.clone(), impact);
        }

        /**
         * Example with the default preference of 600000: a disconnect at T sets the hard stop to
         * T+600000 and the first check to T+120000. A second disconnect while still ending returns
         * early, so the hard stop is never pushed back.
         */
        public void scheduleEndTrip() {
            if (tripEnd.ending) {
                CLog.w(TAG, "EndTrip: already in process of ending");
                return;
            }
            tripEnd.ending = true;
            long now = Clock.now();

            tripEnd.hardStopTime = now + Sp.getPreferenceAsLong(Sp.get(), 10 * 60000, "tag_trip_wait_end_max_delay", "600000");
            CLog.i(TAG, "EndTrip start ts=" + now + " hardStop=" + tripEnd.hardStopTime);
            // Removing first keeps at most one MSG_END_TRIP queued.
            handler.removeMessages(MSG_END_TRIP);
            handler.sendEmptyMessageDelayed(MSG_END_TRIP, 2 * 60000);
        }

        /**
         * Called on every status; when no end is pending this only resets state that is already
         * clear and removes nothing.
         */
        public void cancelEndTrip() {
            if (tripEnd.ending) {
                CLog.i(TAG, "EndTrip cancel");
            }
            tripEnd.reset();
            handler.removeMessages(MSG_END_TRIP);
        }

        /**
         * Ends the trip unless all of these hold: the hard stop is still ahead, a trip exists, a
         * location arrived within the last 30000 ms, and the peak speed while ending reached the
         * threshold (default 9). Then it rechecks in 60 s instead. Example: disconnect at T, check
         * at T+120000 with the last fix at T+110000 and maxSpeed 12 delays to T+180000; if no fix
         * came after T+110000 it is then 70000 ms old and the trip ends. maxSpeed is not reset
         * between checks, so one fast reading keeps delaying while fixes stay recent, up to the
         * hard stop.
         */
        public void endTripIfIdle() {
            CLog.i(TAG, "EndTrip run");
            long now = Clock.now();
            if (now >= tripEnd.hardStopTime) {
                CLog.i(TAG, "EndTrip: past hard stop");
            } else {
                if (tagTrip == null) {
                    CLog.w(TAG, "EndTrip: TagTrip was null");
                } else if (tripEnd.lastLocationTime <= 0) {
                    CLog.i(TAG, "EndTrip: no location");
                } else if (now - tripEnd.lastLocationTime > 30000) {
                    CLog.i(TAG, "EndTrip: no recent location");
                } else {
                    float minSpeedToIgnoreDuringEnd = Sp.getPreferenceAsFloat(Sp.get(), 9f,
                            "tag_trip_wait_end_min_speed", "9");
                    // did we see appreciable movement while waiting to end?
                    boolean didWeEverSeeAppreciableMovement = !(tripEnd.maxSpeed < minSpeedToIgnoreDuringEnd);
                    if (didWeEverSeeAppreciableMovement) {
                        CLog.i(TAG, "EndTrip delayEnd");
                        handler.removeMessages(MSG_END_TRIP);
                        handler.sendEmptyMessageDelayed(MSG_END_TRIP, 60 * 1000);
                        return;
                    }
                    CLog.i(TAG, "EndTrip: too slow " + tripEnd.maxSpeed);
                }
            }
            endTrip(false);
        }

        /**
         * The stop goes out as a local broadcast, unlike the start, which goes through
         * intentSender. With sleep true the handler thread pauses 3 s, holding back every other
         * queued message. tripEnd is reset whether or not a trip existed.
         */
        public void endTrip(boolean sleep) {
            if (tagTrip != null) {
                CLog.i(TAG, "endTrip " + tagTrip);
                Intent intent = new Intent("com.talvario.action.START_STOP_CHANGE");
                intent.putExtra("com.talvario.extra.START_STOP_CHANGE", StartStopTuple.getTagStop());
                coreEnv.getLocalBroadcastManager().sendBroadcast(intent);
                tagTrip = null;
            } else {
                CLog.w(TAG, "TagTrip was null");
            }

            if (sleep) {
                try {
                    Thread.sleep(3 * 1000);
                } catch (InterruptedException e) {
                    CLog.e(TAG, "endTrip", e);
                }
            }
            tripEnd.reset();
        }

        /**
         * Lets validateTag connect to the tag that the currently recorded drive belongs to, even
         * when statusManager would delay or refuse it.
         */
        public boolean isRecordingTag(String address) {
            // true if the currently recording drive belongs to this tag
            TripSummary st = driveDb.getRecordingDriveSummary();
            return st != null && st.tagMacAddress != null && st.tagMacAddress.equals(address);
        }

        /**
         * Filters a sighting through checks in a fixed order: scanning allowed, already connected,
         * scanner still wants tags, no non-start reasons, connectable advertisement, blacklist,
         * whitelist, company, then the delay policy. Returns the address when connected, when a
         * connection was just started, or when the connection is delayed; returns null when
         * rejected. A non-null result triggers TAG_SENSED in handleMessage.
         */
        private String validateTag(BtScanRecord tag) {

            if (!TagUtils.canBtScan(coreEnv.getContext())) {
                CLog.di(TAG, "validateTag", "BT is off");
                return null;
            }
            synchronized (self) {
                if (tagConnection != null && tagConnection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    // if we scan and get a result after we stop scanning briefly, but we've
                    // since connected
                    CLog.di(TAG, "validateTag", "" + tagConnection.getConnectionState());
                    return tag.macAddress;
                }
            }
            // A result after the scanner stopped wanting tags is a late one, so scanning is
            // stopped again and the sighting dropped.
            if (!btScanBootstraper.isTagScaning()) {
                // if we scan and get a result after we stop scanning briefly
                CLog.di(TAG, "validateTag", "Should not be scanning");
                btScanBootstraper.stopScanning();
                return null;
            }

            final List<NonStartReasons> nonReasons = ServiceUtils.getNonStartReasons(coreEnv.getContext());
            // Any reason that recording cannot happen, as listed by ServiceUtils, rejects every
            // sighting.
            if (!nonReasons.isEmpty()) {
                CLog.di(TAG, "validateTag", "Cannot record: " + StringUtils.getString(nonReasons));
                return null;
            }

            // filter non-connectable advertisements
            if ((tag.scanRecordBytes[2] & 0x3) == 0) {
                // Only one non-connectable address is remembered. A repeat of the same address
                // within 60 s of uptime keeps the stored timestamp; a different address or an
                // older entry replaces it. Both branches log at debug level.
                if (notConnectableTag == null || !notConnectableTag.address.equals(tag.macAddress) || SystemClock.uptimeMillis() - notConnectableTag.timestamp > 60000) {
                    CLog.di(TAG, "validateTag", "not connectable " + tag.macAddress);
                    notConnectableTag = new RejectedTag(tag.macAddress, SystemClock.uptimeMillis());
                } else {
                    CLog.di(TAG, "validateTag", "not connectable " + tag.macAddress);
                }
                return null;
            }

            // filter blacklist
            if (tagDb.isTagBlacklisted(tag.macAddress)) {
                CLog.di(TAG, "validateTag", "tag in blacklist " + tag.macAddress);
                return null;
            }

            // filter whitelist
            if (statusManager.isWhiteListEnabled() && !statusManager.isInWhiteList(tag.macAddress)) {
                CLog.di(TAG, "validateTag", "not in whitelist " + tag.macAddress);
                return null;
            }

            // filter by company
            short companyId = coreEnv.getConfiguration().getOverrideTagUuid() == null ? TagUtils.getCompanyId(tag.scanRecordBytes) : 0;
            // With an override UUID configured the scan record is not parsed and companyId stays
            // 0, so statusManager alone decides; a nonzero company id from the record skips this
            // check. The first rejection of an address within 60 s is logged at info level,
            // repeats at debug level.
            if (companyId == 0 && !statusManager.isTagCompanyAllowed(tag.macAddress)) {
                if (wrongCompanyTag == null || !wrongCompanyTag.address.equals(tag.macAddress) || SystemClock.uptimeMillis() - wrongCompanyTag.timestamp > 60000) {
                    CLog.i(TAG, "validateTag", "not right company " + tag.macAddress);
                    wrongCompanyTag = new RejectedTag(tag.macAddress, SystemClock.uptimeMillis());
                } else {
                    CLog.di(TAG, "validateTag", "not right company " + tag.macAddress);
                }
                return null;
            }

            // is actively recording?
            boolean isRecordingTag = isRecordingTag(tag.macAddress);

            // delay connection 
            int shouldDelayConnection = statusManager.shouldDelayConnection(tag.macAddress, tag.rssi);
            // statusManager's result: negative refuses the tag, positive reports it as sensed
            // without connecting, zero connects. The tag of the drive being recorded skips this
            // policy and always goes on to connect.
            if (isRecordingTag) {
                CLog.di(TAG, "validateTag", "actively recording trip with " + tag.macAddress + " that we have just spotted");
            } else {
                if (shouldDelayConnection < 0) {
                    CLog.di(TAG, "validateTag", "ignoring " + tag.macAddress + " because we will not connect to it");
                    return null;
                }
                if (shouldDelayConnection > 0) {
                    CLog.di(TAG, "validateTag", "delaying connection to " + tag.macAddress);
                    return tag.macAddress;
                }
                // else shouldDelayConnection == 0, fall down into the below logic
                CLog.di(TAG, "validateTag", "not delaying connection to " + tag.macAddress + " shouldDelayConnection=" + shouldDelayConnection);
            }

            synchronized (self) {
                // Rechecked under the lock because the connection may have been started since the
                // check at the top; startTagConnection runs inside the same lock.
                if (tagConnection != null && tagConnection.getConnectionState() != TagConnectionState.DISCONNECTED) {
                    // already connected to a tag
                    return tag.macAddress;
                }
                startTagConnection(tag.macAddress);
            }
            return tag.macAddress;
        }

        /**
         * Each GPS fix reaches the connection manager and the trip; speed and time are recorded
         * only during an end-of-trip wait.
         */
        public void onLocation(Location location) {
            synchronized (self) {
                if (tagConnection != null) {
                    tagConnection.setLocation(location);
                }
            }
            if (tagTrip != null) {
                tagTrip.setLocation(location);
            }

            if (tripEnd.ending) {
                tripEnd.lastLocationTime = Clock.now();
                tripEnd.maxSpeed = Math.max(location.sp, tripEnd.maxSpeed);
            }
        }
    }

    /**
     * Last rejected address and the SystemClock.uptimeMillis value when it was recorded, used to
     * throttle rejection logging in validateTag.
     */
    private class RejectedTag {
        public final String address;
        public final long timestamp;

        public RejectedTag(String address, long timestamp) {
            this.address = address;
            this.timestamp = timestamp;
        }
    }

    private static final String TAG = "TagController";

    /**
     * Message codes for TagMessageHandler; they only need to be distinct from one another.
     */
    private static final int MSG_VALIDATE_TAG = 1001;
    private static final int MSG_BLUETOOTH_ENABLED = 1002;
    private static final int MSG_BLUETOOTH_DISABLED = 1003;
    private static final int MSG_ON_LOCATION = 1004;
    private static final int MSG_ON_IMPACT = 1005;
    private static final int MSG_TAG_CONNECTING = 1006;
    private static final int MSG_STATUS_UPDATE = 1007;
    private static final int MSG_TAG_ERROR = 1008;
    private static final int MSG_ON_TAG_DISCONNECTED = 1009;
    private static final int MSG_DISCONNECT_TAG = 1010;
    private static final int MSG_END_TRIP = 1011;
    private static final int MSG_ON_TAG_ACTIVITY = 1012;
    private static final int MSG_RESUME_PHONE_CONNECTION = 1000;
    // lock object guarding tagConnection
    public final TagController self;
    /**
     * Panic notifications from the connection manager, emitted on whichever thread calls onPanic.
     */
    public final PublishSubject<TagPanicNotification> panicSubject = PublishSubject.create();

    /**
     * Raw data notifications from the tag, emitted on whichever thread calls onData.
     */
    public final PublishSubject<byte[]> tagNotifySubject = PublishSubject.create();
    public final CoreEnv coreEnv;
    public final TagMessageHandler handler;
    public final TagStatusManager statusManager;
    public final TagConnectionStatusObserver connectionStatusObserver;
    // sends out intents saying connected/disconnected etc
    public final TripStartHandler intentSender;
    /**
     * Persistent tag storage
     */
    public final TagDb tagDb;
    /**
     * Receives tag impacts together with a clone of the current trip.
     */
    public final ImpactManager2 impactRecorder;
    /**
     * Public API tag commands
     */
    public final PassThruRequester passThruRequester;
    /**
     * Stores connection counts per status and supplies the drive currently being recorded.
     */
    public final DriveDb driveDb;
    /**
     * Scanner: stopped when a connection starts, pinged on connect and disconnect, and asked
     * whether tag scanning is still active.
     */
    public final BtScanBootstraper btScanBootstraper;
    public final StillnessDetector stillnessDetector;
    /**
     * Process-wide instance created lazily by get; it keeps a CoreEnv holding a Context in a
     * static field, which the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    public static TagController instance;
    /**
     * Handles the connection to the tag.
     */
    public TagConnectionManager tagConnection;
    /**
     * Whether scanning for tags is enabled.
     */
    public boolean scanning = false;

    /**
     * Each instance starts its own HandlerThread named TagController, and the handler built on its
     * looper processes every message and posted Runnable.
     */
    public TagController(CoreEnv coreEnv, TagStatusManager tagStatusManager, TagConnectionStatusObserver connectionStatusObserver, TripStartHandler intentSender, TagDb tagDb, ImpactManager2 impactRecorder, DriveDb db, BtScanBootstraper btScanBootstraper, StillnessDetector stillnessDetector, PassThruRequester prsProvider) {
        this.coreEnv = coreEnv;
        this.statusManager = tagStatusManager;
        this.connectionStatusObserver = connectionStatusObserver;
        this.intentSender = intentSender;
        this.tagDb = tagDb;
        this.impactRecorder = impactRecorder;
        this.driveDb = db;
        this.btScanBootstraper = btScanBootstraper;
        this.stillnessDetector = stillnessDetector;
        this.passThruRequester = prsProvider;

        HandlerThread thread = new HandlerThread("TagController");
        thread.start();
        Looper l = thread.getLooper();
        handler = new TagMessageHandler(l);
        self = this;
    }

    /**
     * Returns the singleton; both get methods lock the class, so only one instance is built and
     * arguments on later calls are ignored.
     */
    public static synchronized TagController get(Context context) {
        if (instance == null) {
            instance = get(new DefaultCoreEnv(context));
        }
        return instance;
    }

    public static synchronized TagController get(CoreEnv env) {
        if (instance == null) {
            // Each collaborator comes from its own factory method using the same env or its
            // Context.
            instance = new TagController(env, TagStatusManager.get(env), TagConnectionStatusObserver.get(), ServiceManager.getInstance(env),
                    TagDb.get(env.getContext()), ImpactManager2.getInstance(env), DriveDb.get(env.getContext()),
                    BtScanBootstraper.get(env.getContext()), StillnessDetector.get(env.getContext()), PassThruRequester.get(env.getContext()));
        }
        return instance;
    }

    /**
     * The disconnect is queued on the handler thread, while rejected-tag and last-seen state are
     * cleared immediately on the caller's thread; with no instance nothing happens.
     */
    public static synchronized void resetTagController() {
        if (instance != null) {
            // clear state
            instance.handler.sendEmptyMessage(MSG_DISCONNECT_TAG);
            instance.clearRejectedTags();
            // reset last seen tag list
            instance.statusManager.clearLastSeenTimes();
        }
    }

    private void clearRejectedTags() {
        notConnectableTag = null;
        wrongCompanyTag = null;
    }

    /**
     * Queues MSG_DISCONNECT_TAG on the static instance's handler.
     */
    public synchronized void disconnectTag() {
        instance.handler.sendEmptyMessage(MSG_DISCONNECT_TAG);
    }

    /**
     * Only enqueues the sighting; validateTag runs later on the handler thread.
     */
    @Override
    public void handleTag(BtScanRecord tag) {
        Message msg = Message.obtain();
        msg.what = MSG_VALIDATE_TAG;
        msg.obj = tag;
        handler.sendMessage(msg);
    }

    /**
     * Forwards Bluetooth on/off as messages so they are handled in order with connection events.
     */
    public void setBluetoothEnabled(boolean enabled) {
        if (enabled) {
            handler.sendEmptyMessage(MSG_BLUETOOTH_ENABLED);
        } else {
            handler.sendEmptyMessage(MSG_BLUETOOTH_DISABLED);
        }
    }

    /**
     * Enable or disable scanning for tags.
     */
    public synchronized void setScanning(boolean scanning) {
        // An unchanged value is a no-op. Turning scanning on removes any pending poll and starts
        // one immediately, which then reschedules itself every 60 s; turning it off removes the
        // pending poll.
        if (this.scanning == scanning) {
            return;
        }
        this.scanning = scanning;
        handler.removeMessages(MSG_RESUME_PHONE_CONNECTION);
        if (scanning) {
            handler.sendEmptyMessage(MSG_RESUME_PHONE_CONNECTION);
        }
    }

    /**
     * Returns false only when no connection manager exists at call time; true means the command
     * was queued. The Runnable rechecks because the connection may be gone before it runs on the
     * handler thread.
     */
    public boolean sendPanicCommand(boolean panic, String lockId, TagConstants.TriggerSource triggerSource, short nfcRetries) {
        synchronized (self) {
            if (tagConnection == null) {
                return false;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (self) {
                    if (tagConnection != null) {
                        tagConnection.sendPanicCommand(panic, lockId, triggerSource, nfcRetries);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Runs on the caller's thread; any exception, including the "Not connected" TagException, is
     * passed to callback.onError instead of being thrown.
     */
    public void changeWiFiAccessPointState(final boolean enable, final CompletableObserver callback) {
        try {
            changeWiFiAccessPointState(enable);
            callback.onComplete();
        } catch (Exception ex) {
            callback.onError(ex);
        }
    }

    /**
     * The connection is read under the lock and used outside it, so the lock is not held while the
     * command runs.
     */
    public void changeWiFiAccessPointState(final boolean enable) throws TagException {
        TagConnectionManager tagConnection;
        synchronized (self) {
            tagConnection = this.tagConnection;
        }
        if (tagConnection == null) {
            throw new TagException("Not connected");
        }
        tagConnection.changeWiFiAccessPointState(enable);
    }

    /**
     * Same pattern as changeWiFiAccessPointState: throws TagException when no connection manager
     * exists, otherwise forwards the payload.
     */
    public void sendBleCommand(final byte[] payload) throws TagException {
        final TagConnectionManager tagConnection;
        synchronized (self) {
            tagConnection = this.tagConnection;
        }
        if (tagConnection == null) {
            throw new TagException("Not connected");
        }
        tagConnection.sendBleCommand(payload);
    }

    /**
     * Without a connection manager the callback gets onError with a TagException instead of an
     * exception being thrown.
     */
    public void getImage(final TagConstants.Camera camera, final Observer<byte[]> callback) {
        final TagConnectionManager tagConnection;
        synchronized (self) {
            tagConnection = this.tagConnection;
        }
        if (tagConnection != null) {
            tagConnection.requestImage(camera, callback);
        } else {
            CLog.w(TAG, "tag_image_response camera=" + camera + " transport=bt Not connected");
            callback.onError(new TagException("Not connected"));
        }
    }

    public TagConnectionState getConnectionState() {
        return handler.getTagState();
    }

    /**
     * Turns raw BluetoothProfile connection states into names for logging; any other value gives
     * "Unknown".
     */
    public static String stateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_CONNECTING:
                return "Connecting";
            case BluetoothProfile.STATE_CONNECTED:
                return "Connected";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "Disconnecting";
            case BluetoothProfile.STATE_DISCONNECTED:
                return "Disconnected";
            default:
                return "Unknown";
        }
    }

    /**
     * Listener given to the TagConnectionManager created in startTagConnection. Most events become
     * handler messages: onTagFound and onTagConnected both map to MSG_TAG_CONNECTING, and
     * onTagLost and onConnectionClosing both map to MSG_ON_TAG_DISCONNECTED. Panic and data
     * notifications go straight to the subjects on the calling thread.
     */
    public final TagEventListener callbacks = new TagEventListener() {
        @Override
        public void onImpact(TagImpactData data) {
            Message message = Message.obtain();
            message.what = MSG_ON_IMPACT;
            message.obj = data;
            handler.sendMessage(message);
        }

        @Override
        public void onTagFound(final String address) {
            Message message = Message.obtain();
            message.what = MSG_TAG_CONNECTING;
            message.obj = address;
            handler.sendMessage(message);
        }

        @Override
        public void onTagLost(String address) {
            Message message = Message.obtain();
            message.what = MSG_ON_TAG_DISCONNECTED;
            message.obj = address;
            handler.sendMessage(message);
        }

        @Override
        public void onConnectionClosing(String address) {
            Message message = Message.obtain();
            message.what = MSG_ON_TAG_DISCONNECTED;
            message.obj = address;
            handler.sendMessage(message);
        }

        @Override
        public void onPanic(TagPanicNotification notification) {
            panicSubject.onNext(notification);
        }

        @Override
        public void onStart() {
            handler.sendEmptyMessage(MSG_ON_TAG_ACTIVITY);
        }

        @Override
        public void onStatus(final String br2mac, final TagStatus ts) {
            Message message = Message.obtain();
            message.what = MSG_STATUS_UPDATE;
            message.obj = ts;
            handler.sendMessage(message);
        }

        @Override
        public void onTagConnected(String macAddress) {
            Message message = Message.obtain();
            message.what = MSG_TAG_CONNECTING;
            message.obj = macAddress;
            handler.sendMessage(message);
        }

        @Override
        public void onReset() {
            // Counts resets since the last status, under the same lock as the zeroing in
            // onTagConnected.
            synchronized (self) {
                counter++;
            }
        }

        @Override
        public void onData(byte[] notification) {
            tagNotifySubject.onNext(notification);
        }
    };
    public int counter = 0;

    /**
     * Runs on the handler thread, so the command is ordered with connection events. The callback
     * may be null, and a deactivation also schedules a disconnect 3000 ms later.
     */
    public void sendActivateCommand(final boolean activate, final CompletableObserver callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final TagConnectionManager connection;
                synchronized (self) {
                    connection = tagConnection;
                }
                try {
                    if (connection == null) {
                        throw new TagException("Not connected");
                    }
                    connection.sendActivateCommand(activate, null);

                    // wait 3s, then disconnect after deactivating
                    if (!activate) {
                        connection.requestDisconnectDelayed(3000);
                    }
                    if (callback != null) {
                        callback.onComplete();
                    }
                } catch (Exception e) {
                    CLog.w(TAG, "sendActivateCommand failed: " + e.getLocalizedMessage());
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }
        });
    }

    public void subscribeToTagPanicNotifications(Observer<TagPanicNotification> callback) {
        Helpers.subscribeOnMain(panicSubject, callback);
    }

    public void subscribeToTagNotifyStatus(Observer<byte[]> callback) {
        Helpers.subscribeOnMain(tagNotifySubject, callback);
    }

    /**
     * With an override UUID configured only that UUID is scanned. Otherwise the list is the
     * generic UUID, one UUID per configured company id in list order, and the DI UUID when the app
     * qualifies. lastFour serves only as the log tag.
     */
    public static List<byte[]> getScanUuids(Context context, String lastFour) {
        List<byte[]> scanUuids = new ArrayList<byte[]>();
        Configuration config = AppConfiguration.getConfiguration(context);
        byte[] overrideUuid = config.getOverrideTagUuid();
        if (overrideUuid != null) {
            scanUuids.add(overrideUuid);
        } else {
            scanUuids.add(TagConstants.DRIVEWELL_GENERIC_UUID);
            List<Short> companyIds = config.getTagCompanyIds();
            if (companyIds != null) {
                for (short comp : companyIds) {
                    scanUuids.add(TagUtils.getCompanyUuid(comp));
                }
                // Logged as a set, so duplicate company ids appear once even though each one added
                // a UUID above.
                CLog.di(lastFour, "startScanning", new HashSet<Short>(companyIds).toString());
            } else {
                CLog.di(lastFour, "startScanning", "no tag company ids");
            }

            if (TagUtils.isDiscoveryInsureApp(context)) {
                // let di scaning work
                scanUuids.add(TagConstants.DI_UUID);
            }
        }

        return scanUuids;
    }

    /**
     * Produces one manufacturer-data entry per scan UUID, in the same order as getScanUuids.
     */
    public static List<byte[]> getManufacturerData(Context context, String lastFour) {
        List<byte[]> ba = new ArrayList<byte[]>();
        List<byte[]> scanUuids = getScanUuids(context, lastFour);
        for (byte[] uuids : scanUuids) {
            ba.add(TagUtils.getManufactureData(uuids));
        }
        return ba;
    }

    /**
     * Last sighting rejected as non-connectable, or null after clearRejectedTags.
     */
    public TagController.RejectedTag notConnectableTag = null;

    /**
     * Last sighting rejected for its company, or null after clearRejectedTags.
     */
    public TagController.RejectedTag wrongCompanyTag = null;

    /**
     * Locks the class and returns false when no instance exists; only the CONNECTED state counts.
     */
    public static synchronized boolean isConnected() {
        if (instance == null) {
            return false;
        }
        TagConnectionState tagState = instance.getConnectionState();
        boolean ret = tagState == TagConnectionState.CONNECTED;
        return ret;
    }

    /**
     * CONNECTING here also covers the DISCOVERING and INITIALIZING phases, because getTagState
     * folds them in.
     */
    public static synchronized boolean isConnecting() {
        if (instance == null) {
            return false;
        }
        TagConnectionState tagState = instance.getConnectionState();
        boolean ret = tagState == TagConnectionState.CONNECTING;
        return ret;
    }
}
