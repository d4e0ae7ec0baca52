/*
 * Keeps one Bluetooth LE GATT connection to a tag and runs its whole life cycle on a private
 * HandlerThread, driven by integer message codes. connect() moves the state from DISCONNECTED to
 * CONNECTING and posts MSG_CONNECT; the handler opens the GATT link. TagGattCallback turns each OS
 * callback into a message for the handler. startSequence then finds the characteristics,
 * authorizes, reads the status block and marks the link CONNECTED. After that it registers the
 * connection with the server, pulls trip logs and missing chunks, may run a firmware update, and
 * then polls for new log data. closeConnection tears everything down and waits a failure-scaled
 * back-off before DISCONNECTED allows the next connect. connectionState, aborted, gatt and the
 * characteristics are shared between the handler thread, the GATT callback thread, the impact
 * reader thread and the Rx io threads.
 */
package com.talvario.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.talvario.FilterEngine.FilterEngineIF;
import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagConnectionAttemptResult;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.DeviceEvent;
import com.talvario.sdk.tuple.DeviceEventTuple;
import com.talvario.sdk.tuple.Location;
import com.talvario.sdk.types.NetworkException;
import com.talvario.sdk.types.NonStartReasons;
import com.talvario.sdk.types.TagEncryptionMode;
import com.talvario.sdk.types.TagException;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.ImpactUtil;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.CompletableEmitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class TagConnectionManager {
    /**
     * Public so other classes can use it. startSequence looks the auth characteristic up by this
     * UUID, and sendInstructions routes instructions that name it to the authorizer instead of
     * writing them.
     */
    public final static String AUTH_CHARACTERISTIC_UUID = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
    private final static String TAG = "TagConnectionManager";
    private final CoreEnv coreEnv;
    private final TagStatusManager tagStatusManager;
    private final TagEventListener eventListener;
    private final TagDb tagDb;
    private final PassThruRequester passThruRequester;
    /**
     * Every MSG_* code is processed here one at a time on the HandlerThread created in the
     * constructor. Only the Rx io threads and the impact reader thread do connection work outside
     * it.
     */
    private final TagMessageHandler handler;
    /**
     * Restarted with a label at nearly every setup step and on GATT read, write and notify
     * callbacks. closeConnection stops it.
     */
    private final TagConnectionWatchdog timeoutWatchdog;
    /**
     * One instance is reused for every attempt. connectDevice starts it with the mac. Setup steps
     * mark its progress, and closeConnection serializes it to the filter engine and records a
     * success or failure event from it.
     */
    private final TagConnectionAttemptResult connectionAttemptResult;
    /**
     * Registered with syncAccess as its log transfer handler in the constructor, and attached to
     * the live gatt during startSequence.
     */
    private final TagLogTransfer recordStore;
    private final TagSynchronousAccess syncAccess;
    private final OtaFuUpdater otaUpdater;
    /**
     * Read and written only under this object's monitor, through getConnectionState and
     * setConnectionState, because several threads check it.
     */
    private TagConnectionState connectionState;
    /**
     * Set only after connectGatt returns a non-null gatt, and kept after close so a reconnect to
     * the same mac can be spotted. Callbacks report the address lower-cased, so it only matches
     * them when connect was given a lower-case mac.
     */
    private String deviceAddress;
    /**
     * Non-null from a successful connectGatt until closeConnection disconnects, closes and nulls
     * it. connectDevice reuses it when it is still set for the same mac.
     */
    private BluetoothGatt gatt;
    /**
     * Target of the command writes in this class, except instructions that name another
     * characteristic. closeConnection nulls it together with the stream characteristics.
     */
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic accelCharacteristic;
    private BluetoothGattCharacteristic audioCharacteristic;
    /**
     * Set by abortConnection and cleared only when MSG_CONNECT is handled. While it is set,
     * shouldAbort returns true.
     */
    private boolean aborted;
    /**
     * Written by ImpactLogReader when it stops in the middle of an impact. handleImpact reads it
     * once, to resume the same impact on the same device after a reconnect.
     */
    private LogOffsetInfo logOffsetInfo;
    /**
     * Callback to receive information about the state of Bluetooth Gatt communication with the
     * Tag device.
     */
    private final TagGattCallback gattCallback = new TagGattCallback();
    /**
     * At most one reader thread is kept. handleImpact replaces it only when it is null,
     * interrupted or no longer alive.
     */
    private ImpactLogReader logReader;
    /**
     * Incremented at the start of every connectDevice. It is reset to 0 for a different mac, or
     * when a CONNECTED session lasted over 5000 ms. It scales setup timeouts through
     * scaleByFailures and sets the back-off delay in closeConnection.
     */
    private int consecutiveFailures;
    /**
     * Count of outstanding requests for high connection priority, as kept by
     * setConnectionPriority. connectDevice resets it to 0 for each attempt.
     */
    private int priorityRefCount;
    /**
     * Recomputed at each MSG_CONNECT by comparing the device API level with a configured minimum.
     * While it is false, setConnectionPriority returns without touching the gatt.
     */
    private boolean priorityChangeAllowed;

    /**
     * Starts in DISCONNECTED and not aborted. It builds the log transfer and OTA helpers around
     * the one shared syncAccess, then starts the handler thread that runs every connection step.
     */
    public TagConnectionManager(CoreEnv coreEnv, TagEventListener eventListener, TagStatusManager tagStatusManager, TagDb tagDb, TagSynchronousAccess syncAccess, PassThruRequester passThruRequester) {
        connectionState = TagConnectionState.DISCONNECTED;
        accelCharacteristic = null;
        audioCharacteristic = null;
        aborted = false;
        consecutiveFailures = 0;
        priorityRefCount = 0;
        this.coreEnv = coreEnv;
        this.tagStatusManager = tagStatusManager;
        priorityChangeAllowed = true;
        this.eventListener = eventListener;
        this.tagDb = tagDb;
        this.passThruRequester = passThruRequester;
        timeoutWatchdog = new TagConnectionWatchdog(this);
        connectionAttemptResult = new TagConnectionAttemptResult();
        this.syncAccess = syncAccess;
        recordStore = new TagLogTransfer(syncAccess);
        otaUpdater = new OtaFuUpdater(syncAccess);
        // Makes recordStore the log transfer handler of syncAccess. otaUpdater and any authorizer
        // created later use the same syncAccess instance.
        syncAccess.setLogTransferHandler(recordStore);

        final HandlerThread handlerThread = new HandlerThread("TagConnectionManager");
        // The thread must be started before getLooper, because a HandlerThread has no Looper until
        // its run method has prepared one.
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();
        handler = new TagMessageHandler(looper);
    }

    /**
     * Called once per start sequence, after the activation and authorization checks and before the
     * log transfer is attached.
     */
    private void flagTagSeriesBreak() {
        coreEnv.getFilterEngine().flagTagSeriesBreak();
        return;
    }

    /**
     * Only queues the request. closeConnection runs on the handler thread and does nothing when
     * the state is already DISCONNECTING or DISCONNECTED.
     */
    public void requestDisconnect() {
        handler.sendEmptyMessage(MSG_DISCONNECT);
    }

    /**
     * closeConnection removes every pending message, so a delayed disconnect queued here is
     * dropped if another close happens first.
     */
    public void requestDisconnectDelayed(long delayMs) {
        handler.sendEmptyMessageDelayed(MSG_DISCONNECT, delayMs);
    }

    /**
     * Synchronized, so two callers cannot both pass the DISCONNECTED check. The state becomes
     * CONNECTING at once, so repeat calls during the 1000 ms before MSG_CONNECT runs are ignored.
     * Calls made during the back-off after a close are also ignored, because the state is still
     * DISCONNECTING then.
     */
    public synchronized void connect(final String mac) {
        final TagConnectionState state = getConnectionState();
        if (state != TagConnectionState.DISCONNECTED) {
            CLog.w(TAG, "Ignoring connect request while " + state);
            return;
        }
        setConnectionState(TagConnectionState.CONNECTING);
        final Message msg = Message.obtain();
        msg.what = MSG_CONNECT;
        msg.obj = mac;
        handler.sendMessageDelayed(msg, 1000L);
    }

    /**
     * Callable from any thread. The handler acts on it only while CONNECTED, once registration has
     * turned location posting on. postLocationToTag then drops updates that come within 10 s of
     * the last one sent.
     */
    public void setLocation(final Location location) {
        final Message msg = Message.obtain();
        msg.what = MSG_SET_LOCATION;
        msg.obj = new LocationMessage(location);
        handler.sendMessage(msg);
    }

    /**
     * Repeat calls do nothing until the next MSG_CONNECT clears aborted. Setting the flag makes
     * shouldAbort true before the queued disconnect has even run.
     */
    public synchronized void abortConnection() {
        if (aborted) {
            return;
        }
        CLog.i(TAG, "aborting connection");
        aborted = true;
        requestDisconnect();
    }

    public synchronized TagConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * The compare and the store happen under the monitor, but the log line is written outside it.
     * Setting the state it already has is neither stored again nor logged.
     */
    public void setConnectionState(TagConnectionState connectionState) {
        final TagConnectionState previousState;
        final boolean changed;
        synchronized (this) {
            previousState = this.connectionState;
            changed = this.connectionState != connectionState;
            if (changed) {
                this.connectionState = connectionState;
            }
        }
        if (changed) {
            CLog.i(TAG, previousState + "->" + connectionState);
        }
    }

    /**
     * Synchronized because ImpactLogReader writes this value on its own thread while the handler
     * thread reads and clears it.
     */
    public synchronized LogOffsetInfo getLogOffsetInfo() {
        return logOffsetInfo;
    }

    public synchronized void setLogOffsetInfo(LogOffsetInfo logOffsetInfo) {
        this.logOffsetInfo = logOffsetInfo;
    }

    public synchronized String getDeviceAddress() {
        return this.deviceAddress;
    }

    /**
     * Returns the base delay before any scaleByFailures multiplier is applied.
     */
    public static int getConnectDelay() {
        return CONNECT_DELAY_MS;
    }

    public static int getDiscoveryDelay() {
        return DISCOVERY_DELAY_MS;
    }

    /**
     * Sends a two-byte command: 0x1F, then 1 to enable or 0 to disable. It writes through
     * syncAccess on the caller's thread and throws TagException when the write reports failure.
     */
    public void changeWiFiAccessPointState(boolean enabled) throws TagException {
        byte[] data = new byte[2];
        data[0] = 0x1F;
        data[1] = enabled ? (byte) 1 : (byte) 0;
        boolean ok = syncAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
        if (!ok) {
            throw new TagException("Write failed");
        }
        CLog.i(TAG, "changeWiFiAccessPointState enable=" + enabled);
    }

    /**
     * Never throws. Both a failed write and any exception are reported through emitter.onError,
     * and success through onComplete.
     */
    public void sendActivateCommand(final boolean activate, final CompletableEmitter emitter) {
        try {
            // Activation sends the two bytes 5,0. Deactivation sends the single byte 6.
            final byte[] command = activate ? new byte[]{5, 0} : new byte[]{6};
            CLog.i(TAG, "sendActivateCommand activate=" + activate);
            if (syncAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated)) {
                emitter.onComplete();
            } else {
                emitter.onError(new TagException("Write failed"));
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendActivateCommand " + e.toString());
            emitter.onError(e);
        }
    }

    /**
     * Writes the caller's bytes unchanged in Authenticated mode. A failed write becomes a
     * TagException, and every exception is logged and then rethrown.
     */
    public void sendBleCommand(final byte[] command) throws TagException {
        try {
            if (!syncAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated)) {
                throw new TagException("Write failed");
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendBleCommand " + e.toString());
            throw e;
        }
    }

    /**
     * Returns true only when the write succeeds. It returns false on a failed write or any
     * exception, for example IllegalArgumentException from UUID.fromString when panicId is not a
     * UUID string.
     */
    public boolean sendPanicCommand(final boolean enable, final String panicId,
                                    final TagConstants.TriggerSource source, final short panicValue) {
        // The enable frame is 30, flag, source byte, 4 id bytes and a 2-byte value: 1+1+1+4+2 = 9
        // bytes. The disable frame is just 30 and 0.
        final int len = enable ? 9 : 2;
        try {
            final ByteBuffer bb = ByteBuffer.allocate(len);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) 30);
            bb.put(enable ? (byte) 1 : (byte) 0);
            if (enable) {
                // The source byte is 2 for SIRI and 1 for every other trigger source.
                bb.put(source != TagConstants.TriggerSource.SIRI ? (byte) 1 : (byte) 2);
                // only the first 4 bytes of the id are sent
                bb.put(StringUtils.getBytes(UUID.fromString(panicId)), 0, 4);
                // Written little-endian, so a panicValue of 0x0102 goes out as 0x02 then 0x01.
                bb.putShort(panicValue);
            }
            if (syncAccess.write(commandCharacteristic, bb.array(), TagSynchronousAccess.WriteMode.Authenticated)) {
                return true;
            }
        } catch (Exception e) {
            CLog.w(TAG, "sendPanicCommand " + e.toString());
        }
        return false;
    }

    /**
     * Base wait before MSG_STATE_CHANGE is handled. It is multiplied by scaleByFailures, so 100 ms
     * becomes 100, 200 or 300 ms.
     */
    private final static int CONNECT_DELAY_MS = TagUtils.useBt5Apis() ? 100 : 100;
    /**
     * Base wait before MSG_SERVICES_DISCOVERED is handled, scaled the same way as
     * CONNECT_DELAY_MS.
     */
    private final static int DISCOVERY_DELAY_MS = TagUtils.useBt5Apis() ? 100 : 100;

    /**
     * Watchdog timeout for the first connection phase, scaled by failures: 8000, 16000 or at most
     * 24000 ms.
     */
    private final static int TIMEOUT_MS = 8000;
    /**
     * Default period only. MSG_CONNECT replaces it from configuration, and a value of 0 or less
     * stops the periodic keep-alive.
     */
    private final static int KEEP_ALIVE_PERIOD_MS = 60 * 1000;

    /**
     * Default cap on the back-off between failed connections. MSG_CONNECT replaces it from
     * configuration.
     */
    private final static int DISCONNECT_TIMEOUT_CAP_MSEC = 10 * 1000;

    /**
     * Message codes handled by TagMessageHandler.handleMessage. All of them share one handler, so
     * closeConnection can clear the whole set in one call.
     */
    private final static int MSG_CONNECT = 1000;
    // This is used to request the connection to be closed.
    private final static int MSG_DISCONNECT = 1001;
    // This is called when the OS notifies us that tha connection was closed.
    private final static int MSG_DISCONNECTED = 1002;
    private final static int MSG_SERVICES_DISCOVERED = 1003;
    private final static int MSG_IMPACT_ALERT = 1004;
    private final static int MSG_PANIC_ALERT = 1005;
    private final static int MSG_KEEP_ALIVE_PERIODIC = 1006;
    /**
     * Posted by closeConnection after the back-off delay. Handling it is the only step in this
     * class that sets the state to DISCONNECTED.
     */
    private final static int MSG_DELAYED_DISCONNECT = 1007;
    /**
     * Posted by TagGattCallback when the OS reports STATE_CONNECTED. It carries the lower-cased
     * mac.
     */
    private final static int MSG_STATE_CHANGE = 1008;
    private final static int MSG_REGISTER_TAG_CONNECTION_RESPONSE = 1009;
    private final static int MSG_REGISTER_TAG_CONNECTION_ERROR = 1010;
    private final static int MSG_REGISTER_TAG_CONNECTION_COMPLETE = 1011;
    /**
     * First pull pass after registration. When no more data comes, it hands over to
     * MSG_PULL_MISSING_TRIP_LOG.
     */
    private final static int MSG_PULL_TRIP_LOG = 1012;
    private final static int MSG_PULL_MISSING_TRIP_LOG = 1013;
    private final static int MSG_PULL_LOG_COMPLETE = 1014;
    /**
     * Its handler calls registerTagConnection. startSequence posts it as the last setup step.
     */
    private final static int MSG_FASTOTA_UPDATE = 1015;
    private final static int MSG_CONNECT_COMPLETE = 1016;
    /**
     * Same read as MSG_PULL_TRIP_LOG. When no more data comes it re-posts itself after 60 s,
     * instead of moving on to missing chunks.
     */
    private final static int MSG_PULL_TRIP_LOG2 = 1017;
    private final static int MSG_SET_LOCATION = 1018;
    /**
     * Retry of setTagClock, re-posted every 10 s until a clock write succeeds.
     */
    private final static int MSG_SET_TAG_CLOCK = 1019;


    /**
     * Processes the connection messages on the TagConnectionManager handler thread.
     */
    class TagMessageHandler extends Handler {
        /**
         * Null when the encryption mode is NEVER or the tag has no auth characteristic.
         * connectDevice clears it for each attempt.
         */
        TagAuthorizer authorizer = null;
        /**
         * Absolute log offset where the last trip started. -1 means unknown, and handleImpact
         * ignores impact alerts while it is -1.
         */
        long tripStartOffset = -1;
        /**
         * Null from connectDevice until the status block is parsed, and again after
         * closeConnection. The register callbacks check it to detect that the tag went away.
         */
        TagStatus tagStatus;
        /**
         * True when startSequence already ran a firmware update. MSG_PULL_LOG_COMPLETE then skips
         * a second attempt.
         */
        boolean otaPending = false;

        /**
         * Uptime in ms of the last impact or panic notification; 0 means none. It is set from the
         * GATT callback thread, so its accessors are synchronized.
         */
        private long lastAlertTime = 0;
        /**
         * Copied from configuration at each MSG_CONNECT.
         */
        private long keepAlivePeriod = KEEP_ALIVE_PERIOD_MS;
        private long disconnectTimeoutCap = DISCONNECT_TIMEOUT_CAP_MSEC;

        /**
         * Uptime of the last location write to the tag, used to rate-limit writes. MSG_CONNECT
         * resets it to 0.
         */
        private long lastLocationTime = 0;
        /**
         * Turned on in onRegisterComplete only for tags whose LPWAN device type is above 0, and
         * cleared at each MSG_CONNECT.
         */
        private boolean shouldPostLocation = false;

        public TagMessageHandler(final Looper looper) {
            super(looper);
        }

        /**
         * Runs on the HandlerThread, one message at a time. Long operations here, such as log
         * reads, delay every other queued message, including disconnect notifications.
         */
        @Override
        public void handleMessage(final Message msg) {
            // Read once on entry, so the state checks in each case use this snapshot, not a fresh
            // read.
            final TagConnectionState currState = getConnectionState();
            switch (msg.what) {
                // Resets the per-connection flags and reloads configuration before connecting.
                case MSG_CONNECT:
                    aborted = false;
                    otaPending = false;
                    shouldPostLocation = false;
                    lastLocationTime = 0;
                    keepAlivePeriod = coreEnv.getInternalConfiguration().getTagKeepAlivePeriod();
                    disconnectTimeoutCap = coreEnv.getInternalConfiguration().getMaxDelayBetweenFailedTagConnectionsMs();
                    // Keeps priority changes disabled on API levels below the configured minimum.
                    priorityChangeAllowed = (Build.VERSION.SDK_INT < coreEnv.getInternalConfiguration().getEnableBtHighPriorityMinApiLevel()) ? false : true;
                    // While tagStatus is null this returns false and starts MSG_SET_TAG_CLOCK
                    // retries every 10 s. Those succeed once the status block has been read and
                    // server time is ready. closeConnection's message purge ends the retry chain.
                    boolean ok = setTagClock(tagStatus, coreEnv.getFilterEngine());
                    if (ok) {
                        CLog.i(TAG, "Successfully set tag clock from server");
                    } else {
                        CLog.i(TAG, "FAILED: could not prepare command for setting tag time. Retrying in 10 seconds");
                        sendEmptyMessageDelayed(MSG_SET_TAG_CLOCK, 10 * 1000);
                    }
                    // Drops any duplicate MSG_CONNECT still queued.
                    removeMessages(MSG_CONNECT);
                    // Only a warning; the connection attempt goes ahead in any state.
                    if (currState != TagConnectionState.CONNECTING) {
                        CLog.w(TAG, "CONNECT: not expecting state " + currState);
                    }
                    // On failure, closeConnection runs from CONNECTING. The state goes through
                    // DISCONNECTING and the back-off before another connect is accepted.
                    if (!connectDevice((String) msg.obj)) {
                        closeConnection();
                    }
                    break;

                // Used for local requests, the tag's close request, non-start reasons and
                // abortConnection.
                case MSG_DISCONNECT:
                    // Lots of things call close ...
                    closeConnection();
                    break;

                // Queued duplicates are dropped, so one OS disconnect report causes one close.
                case MSG_DISCONNECTED:
                    removeMessages(MSG_DISCONNECTED);
                    onGattDisconnected((String) msg.obj);
                    break;

                // Duplicates are dropped, so the start sequence runs once per discovery.
                case MSG_SERVICES_DISCOVERED:
                    removeMessages(MSG_SERVICES_DISCOVERED);
                    onGattServicesDiscovered((String) msg.obj);
                    break;

                case MSG_IMPACT_ALERT:
                    handleImpact((TagImpactData) msg.obj);
                    break;

                case MSG_PANIC_ALERT:
                    handlePanic((TagPanicNotification) msg.obj);
                    break;

                // Re-posts itself only while CONNECTED with a positive period. In any other state
                // the chain stops until startSequence restarts it.
                case MSG_KEEP_ALIVE_PERIODIC: {
                    CLog.i(TAG, "msg: KEEP_ALIVE_PERIODIC state=" + currState);
                    removeMessages(MSG_KEEP_ALIVE_PERIODIC);
                    // When any reason not to run exists, the connection is closed instead of kept
                    // alive.
                    final List<NonStartReasons> nonStartReasons = ServiceUtils.getNonStartReasons(coreEnv.getContext());
                    if (!nonStartReasons.isEmpty()) {
                        CLog.i(TAG, "Aborting connection " + StringUtils.getString(nonStartReasons));
                        sendEmptyMessage(MSG_DISCONNECT);
                    } else if (currState == TagConnectionState.CONNECTED) {
                        sendKeepAlive();
                        if (keepAlivePeriod > 0) {
                            sendEmptyMessageDelayed(MSG_KEEP_ALIVE_PERIODIC, keepAlivePeriod);
                        }
                    }
                }
                break;

                // Final step of a close, posted by closeConnection after the back-off.
                case MSG_DELAYED_DISCONNECT:
                    onDisconnected();
                    break;

                // Duplicates are dropped before service discovery starts.
                case MSG_STATE_CHANGE: {
                    removeMessages(MSG_STATE_CHANGE);
                    onGattConnected((String) msg.obj);
                }
                break;

                case MSG_REGISTER_TAG_CONNECTION_RESPONSE: {
                    final RegisterTagConnection registerTagConnection = (RegisterTagConnection) msg.obj;
                    handleRegisterResponse(registerTagConnection);
                }
                break;
                case MSG_REGISTER_TAG_CONNECTION_ERROR: {
                    final TagConnectionRequest connectionRequest = (TagConnectionRequest) msg.obj;
                    handleRegisterError(connectionRequest);
                }
                break;

                case MSG_REGISTER_TAG_CONNECTION_COMPLETE: {
                    onRegisterComplete();
                }
                break;

                // Reads from tagStatus.nextByteIndex with a 2^30 length limit. pullLog stops after
                // 4 chunks, so each message reads a bounded amount and re-posts itself. Other
                // messages can run between rounds.
                case MSG_PULL_TRIP_LOG:
                case MSG_PULL_TRIP_LOG2: {
                    if (currState != TagConnectionState.CONNECTED) {
                        break;
                    }
                    if (shouldAbort()) {
                        break;
                    }
                    try {
                        // Within 2 minutes of an impact or panic alert, the same message is
                        // retried after 10 s.
                        if (!isOkToPullLog()) {
                            CLog.i(TAG, "pullLog skipped due to on-going alert");
                            sendEmptyMessageDelayed(msg.what, 10000);
                            break;
                        }
                        setConnectionPriority(true);
                        // One priority reference is held around the read and released at the end
                        // of a normal pass.
                        final LogReadResult result = pullLog(tagStatus.nextByteIndex, 1 << 30);
                        boolean bExpectMore = true;
                        if (result.hasChunks()) {
                            // No advance means no more data. For example, nextByteIndex 5000 and a
                            // result of 5000 ends the pass.
                            if (result.nextByteIndex <= tagStatus.nextByteIndex) {
                                bExpectMore = false;
                            }
                            tagStatus.nextByteIndex = result.nextByteIndex;
                        } else {
                            bExpectMore = false;
                            CLog.w(TAG, "pullTripLogs start failed index=" + tagStatus.nextByteIndex);
                        }
                        // Restarted after every round, so a long log transfer keeps the watchdog
                        // fed.
                        timeoutWatchdog.start("pullTripLogs");
                        // More data loops at once. A finished first pass moves to missing chunks,
                        // and a finished LOG2 pass polls again in 60 s.
                        if (bExpectMore) {
                            sendEmptyMessage(msg.what);
                        } else if (msg.what == MSG_PULL_TRIP_LOG) {
                            sendEmptyMessage(MSG_PULL_MISSING_TRIP_LOG);
                        } else {
                            // we were called as a timeout to check for new data.
                            sendEmptyMessageDelayed(MSG_PULL_TRIP_LOG2, 60 * 1000);
                        }
                        setConnectionPriority(false);
                    } catch (InterruptedException | TagConnectionAbortedException e) {
                        CLog.w(TAG, "pullTripLogs: failed " + e);
                    }
                }
                break;

                // msg.obj carries the chunk being filled, or null to ask tagStatusManager for the
                // next missing chunk. A null from tagStatusManager means the pass is finished.
                case MSG_PULL_MISSING_TRIP_LOG: {
                    if (currState != TagConnectionState.CONNECTED) {
                        break;
                    }
                    if (shouldAbort()) {
                        break;
                    }
                    try {
                        timeoutWatchdog.start("pullMissingTripLogs");
                        // The chunk descriptor is kept in the retry message, so a delayed retry
                        // resumes the same chunk.
                        LogChunkDesc chunkDesc = (LogChunkDesc) msg.obj;
                        if (!isOkToPullLog()) {
                            CLog.i(TAG, "pullMissingLog skipped due to on-going alert");
                            Message delayedMsg = Message.obtain();
                            delayedMsg.what = MSG_PULL_MISSING_TRIP_LOG;
                            delayedMsg.obj = chunkDesc;
                            sendMessageDelayed(delayedMsg, 10000);
                            break;
                        }
                        if (chunkDesc == null) {
                            chunkDesc = tagStatusManager.getNextMissingChunk(tagStatus.getTagMacAddress());
                        }
                        if (chunkDesc == null) {
                            CLog.i(TAG, "pullMissingTripLogs: finished");
                            sendEmptyMessage(MSG_PULL_LOG_COMPLETE);
                            break;
                        }

                        // pull log chunks and save in DB.
                        final long offset = chunkDesc.currentOffset;
                        // Requests only what is left of the chunk. With startOffset 1000, length
                        // 3000 and currentOffset 1800, it asks for 2200 bytes from offset 1800.
                        final LogReadResult result = pullLog(offset, chunkDesc.length - (int) (offset - chunkDesc.startOffset));
                        if (result.hasChunks()) {
                            chunkDesc.currentOffset = result.nextByteIndex;
                            // Continuing the example, a read ending at 2800 gives 1800 done, which
                            // is less than 3000, so the same descriptor is posted again.
                            final long inProgressCheck = chunkDesc.currentOffset - chunkDesc.startOffset;
                            if (inProgressCheck < chunkDesc.length) {
                                // if not complete go on with the same chunk desc
                                Message progressMsg = Message.obtain();
                                progressMsg.what = MSG_PULL_MISSING_TRIP_LOG;
                                progressMsg.obj = chunkDesc;
                                sendMessage(progressMsg);
                            } else {
                                // if complete, update next
                                tagStatusManager.saveLogChunk(tagStatus.tagMacAddress, chunkDesc);
                                // The chunk is saved only when complete. An empty message then
                                // fetches the next missing chunk.
                                sendEmptyMessage(MSG_PULL_MISSING_TRIP_LOG);
                            }
                        } else {
                            // One failed read ends the missing-chunk pass and goes straight to
                            // completion.
                            CLog.w(TAG, "pullMissingTripLogs: read failed offset=" + offset);
                            sendEmptyMessage(MSG_PULL_LOG_COMPLETE);
                        }
                    } catch (InterruptedException | TagConnectionAbortedException e) {
                        CLog.w(TAG, "pullMissingTripLogs: failed " + e);
                    }
                }
                break;

                // Runs after the missing-chunk pass, whether it finished or stopped on a failed
                // read.
                case MSG_PULL_LOG_COMPLETE: {
                    if (currState != TagConnectionState.CONNECTED) {
                        break;
                    }
                    if (shouldAbort()) {
                        break;
                    }
                    // finished with all trip logs
                    if (!otaPending) {
                        // Only when startSequence did not already attempt a firmware update.
                        timeoutWatchdog.start("OTA");
                        performFirmwareUpdate(tagStatus);
                    }
                    sendEmptyMessage(MSG_CONNECT_COMPLETE);
                }
                break;

                // Runs the server registration, which was deferred from startSequence to here.
                case MSG_FASTOTA_UPDATE: {
                    registerTagConnection();
                }
                break;

                // Releases one priority reference and starts the 60 s polling chain of
                // MSG_PULL_TRIP_LOG2.
                case MSG_CONNECT_COMPLETE: {
                    setConnectionPriority(false);
                    // handler is this same object, so this posts to its own queue.
                    handler.sendEmptyMessageDelayed(MSG_PULL_TRIP_LOG2, 60 * 1000);
                    timeoutWatchdog.start("setup_end");
                }
                break;
                // Location writes happen only while connected and not aborting.
                case MSG_SET_LOCATION: {
                    if (currState != TagConnectionState.CONNECTED) {
                        break;
                    }
                    if (shouldAbort()) {
                        break;
                    }
                    LocationMessage lm = (LocationMessage) msg.obj;
                    // Stays false until onRegisterComplete finds an LPWAN-capable tag.
                    if (shouldPostLocation) {
                        postLocationToTag(lm.location);
                    }
                }
                break;

                // Drops queued duplicates, then retries every 10 s until a clock write succeeds.
                case MSG_SET_TAG_CLOCK: {
                    removeMessages(MSG_SET_TAG_CLOCK);
                    ok = setTagClock(tagStatus, coreEnv.getFilterEngine());
                    if (ok) {
                        CLog.i(TAG, "Successfully set tag clock from server");
                    } else {
                        CLog.i(TAG, "Unable to set tag clock from server; trying again in 10 seconds");
                        sendEmptyMessageDelayed(MSG_SET_TAG_CLOCK, 10 * 1000);
                    }
                }
                break;

                default: {
                    CLog.w(TAG, "Received unknown message " + msg.what);
                }
            }
        }

        /**
         * Called from the GATT callback thread before an impact or panic message is posted, so log
         * pulls pause at once.
         */
        public synchronized void markAlertTime() {
            lastAlertTime = Clock.uptimeMillis();
        }

        public synchronized void resetAlertTime() {
            lastAlertTime = 0;
        }

        public synchronized long getAlertTime() {
            return lastAlertTime;
        }

        /**
         * Allows pulls only when more than 2 minutes have passed since the last alert. Example:
         * alert at uptime 100000 ms and now 200000 ms gives 100000, which is not over 120000, so
         * the pull is refused. After resetAlertTime the difference is the whole uptime.
         */
        private boolean isOkToPullLog() {
            if ((Clock.uptimeMillis() - getAlertTime()) > TimeUnit.MINUTES.toMillis(2)) {
                CLog.di(TAG, "isOkToPullLog", "Can pull tag log");
                return true;
            }

            CLog.di(TAG, "isOkToPullLog", "Cannot pull tag log due to active alert from tag");
            return false;
        }

        /**
         * Ignores impacts until the trip start is known and impact alerts are enabled. Then it
         * tells the listener, and starts or redirects the single impact log reader thread.
         */
        private void handleImpact(final TagImpactData impactData) {
            if (tripStartOffset < 0) {
                CLog.w(TAG, "Tag sent IMPACT ALERT, but no start of last trip. "
                        + "impactCount=" + impactData.count + ". Ignoring.");
                return;
            }
            final boolean enableImpactAlerts = coreEnv.getSp().getBoolean("enable_impact_alert",
                    AppConfiguration.PREF_ENABLE_IMPACT_ALERT_DEFAULT);
            if (!enableImpactAlerts) {
                CLog.di(TAG, "start", "Received impact alert but impact alerts disabled");
                return;
            }
            eventListener.onImpact(impactData);
            boolean isNewImpactLogReader = false;

            // A Thread can only be started once, so a reader that has stopped is replaced, never
            // restarted.
            if ((logReader == null) || logReader.isInterrupted() || !logReader.isAlive()) {
                CLog.i(TAG, "Tag sent IMPACT ALERT: new instance of ImpactTagLogReader");
                logReader = new ImpactLogReader();
                isNewImpactLogReader = true;
            }

            final LogOffsetInfo offsetInfo = getLogOffsetInfo();
            // Resumes at the saved offset only for the same device and impact count. It then
            // clears the saved info so it is used once.
            if (offsetInfo != null && offsetInfo.tagMacAddress.equals(getDeviceAddress())
                    && offsetInfo.impactId == impactData.count) {
                // Continuing same impact that was disconnected during Impact
                CLog.i(TAG, "Tag sent IMPACT ALERT: continuing impact after disconnect. "
                        + "impactCount=" + impactData.count + " " + offsetInfo);
                logReader.startImpact(impactData.count, offsetInfo.logOffset);
                setLogOffsetInfo(null);
            } else if (logReader.getImpactId() != impactData.count) {
                // Impact not started yet
                final long logOffset = tripStartOffset + impactData.logOffset;
                CLog.i(TAG, "Tag sent IMPACT ALERT: starting new impact. "
                        + "impactOffset=" + logOffset + " startOfLastTrip=" + tripStartOffset
                        + " logOffset=" + impactData.logOffset + " impactCount=" + impactData.count);

                logReader.startImpact(impactData.count, logOffset);
            } // else already reading to this impact

            // Only a newly made reader is started. A running one picks up the new impact and
            // offset through startImpact.
            if (isNewImpactLogReader) {
                logReader.start();
            }
        }

        /**
         * Returns true when a connection was started or reused, and false to make the caller
         * close. The failure count goes up first and is reset only for a different mac, so a new
         * device starts at 0.
         */
        private boolean connectDevice(String mac) {
            consecutiveFailures++;
            connectionAttemptResult.startConnection(mac);
            tagStatus = null;
            authorizer = null;
            // "assume" that if we have to reconnect up from scratch that we will lose the priority.
            priorityRefCount = 0;
            resetAlertTime();
            // Undoes the syncAccess.abort done by closeConnection before this attempt uses it.
            syncAccess.resume();
            // Reuses a GATT still open for the same mac, either returning at once when already
            // CONNECTED or asking it to reconnect.
            if (mac.equals(deviceAddress) && (gatt != null)) {
                syncAccess.init(deviceAddress, gatt);
                if (getConnectionState() == TagConnectionState.CONNECTED) {
                    return true;
                }
                CLog.i(TAG, "Trying to use an existing Gatt for connection");
                if (gatt.connect()) {
                    setConnectionPriority(true);
                    return true;
                } else {
                    CLog.w(TAG, "connect: could not reuse connection");
                    return false;
                }
            }
            // The reset happens after the increment, so a new mac always starts with no failures.
            if (!mac.equals(deviceAddress)) {
                consecutiveFailures = 0;
            }
            final BluetoothAdapter adapter = TagUtils.getAdapter(coreEnv.getContext());
            // The address is upper-cased because Android's getRemoteDevice expects upper-case hex
            // in the address.
            final BluetoothDevice device = adapter.getRemoteDevice(mac.toUpperCase(Locale.US));
            if (device == null) {
                CLog.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            // We want to directly connect to the device, so we are setting the autoConnect
            // parameter to false.
            gatt = device.connectGatt(coreEnv.getContext(), false, gattCallback);
            // The address, syncAccess binding and high priority are set only once a GATT object
            // exists.
            if (gatt != null) {
                deviceAddress = mac;
                syncAccess.init(deviceAddress, gatt);
                setConnectionPriority(true);
                // Setup timeout scaled by failures: 8000, 16000 or 24000 ms.
                timeoutWatchdog.startWithTimeout(scaleByFailures(TIMEOUT_MS), "init");
                CLog.i(TAG, "Initiate connection to " + mac
                        + " state=" + getConnectionState());
                // onTagLost is reported when a connection starts, and onTagFound when it has fully
                // closed in onDisconnected.
                eventListener.onTagLost(deviceAddress);
                return true;
            } else {
                CLog.w(TAG, "Gatt was null");
                return false;
            }
        }

        /**
         * Starts service discovery only for the expected device and only from CONNECTING, moving
         * to DISCOVERING. Late or foreign connect reports are just logged.
         */
        private void onGattConnected(final String mac) {
            if (shouldAbort()) {
                return;
            } else if (deviceAddress == null) {
                CLog.e(TAG, "onConnected: no active connection", null);
            } else if (gatt == null) {
                CLog.w(TAG, "onConnected: Gatt is null");
            } else if (deviceAddress.equals(mac)) {
                if ((getConnectionState() == TagConnectionState.CONNECTING)) {
                    setConnectionState(TagConnectionState.DISCOVERING);
                    final boolean dbgStatus = gatt.discoverServices();
                    CLog.i(TAG, "Attempting to start service discovery:" + dbgStatus);
                    // Discovery timeout is (100 + 6000) ms scaled: 6100, 12200 or 18300 ms.
                    timeoutWatchdog.startWithTimeout(scaleByFailures(CONNECT_DELAY_MS + 6000), "discovering");
                } else {
                    CLog.w(TAG, "Service discovery: " + getConnectionState());
                }
            } else {
                CLog.w(TAG, "onConnected: received STATE_CONNECTED for unexpected device " + mac + " != " + deviceAddress);
            }
        }

        /**
         * The mac is not compared; any disconnect report closes the current connection.
         */
        private void onGattDisconnected(final String mac) {
            CLog.i(TAG, "onDisconnected: in state " + getConnectionState());
            closeConnection();
        }

        /**
         * Moves to INITIALIZING and runs the start sequence for the expected device. Reports for
         * another mac are only logged.
         */
        private void onGattServicesDiscovered(String mac) {
            if (shouldAbort()) {
                return;
            } else if (deviceAddress == null) {
                CLog.e(TAG, "onConnected: no active connection", null);
            } else if (deviceAddress.equals(mac)) {
                connectionAttemptResult.onServicesDiscovered();
                setConnectionState(TagConnectionState.INITIALIZING);
                startSequence();
            } else {
                CLog.w(TAG, "onConnected: received SERVICES_DISCOVERED for unexpected device " + mac + " != " + deviceAddress);
            }
        }

        /**
         * this is where we continue with our init chain after a) connection; b) services found.
         */
        private void startSequence() {
            // Early returns only log and sometimes blacklist the tag. A failed status read is the
            // one path here that calls closeConnection itself.
            try {
                timeoutWatchdog.start("setup_start");

                if (shouldAbort() || getConnectionState() != TagConnectionState.INITIALIZING || gatt == null) {
                    CLog.w(TAG, "initialize: aborting " + getConnectionState());
                    return;
                }

                String msg = "Connected to tag: " + deviceAddress;
                DebugUtils.toast(coreEnv.getContext(), TAG, msg, false);

                // A company id of 0 needs a connectable check, a positive id is recorded, and a
                // negative id does neither.
                final short companyId = tagDb.getCompanyId(deviceAddress);
                if (companyId == 0) {
                    boolean connectable = tagStatusManager.queryIfConnectable(deviceAddress);
                    if (!connectable) {
                        CLog.i(TAG, "Not connectable " + deviceAddress);
                        return;
                    }
                } else if (companyId >= 0) {
                    tagStatusManager.setTagCompanyId(deviceAddress, companyId);
                }

                // Cleared so impact alerts are ignored until the new status block gives the trip
                // start.
                tripStartOffset = -1;
                // sendInstructions looks up the same service UUID again.
                final BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
                if (service == null) {
                    CLog.e(TAG, "Cannot find tag service");
                    return;
                }

                commandCharacteristic = service.getCharacteristic(UUID
                        .fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
                if (commandCharacteristic == null) {
                    CLog.e(TAG, "Cannot find tag command characteristic");
                    return;
                }

                // NEVER skips authorization. Any other mode tolerates a missing auth
                // characteristic, except ALWAYS, which blacklists the tag.
                final TagEncryptionMode encryptionMode = coreEnv.getConfiguration().getTagEncryptionMode();
                if (encryptionMode == TagEncryptionMode.NEVER) {
                    CLog.i(TAG, "TagEncryptionMode NEVER - not discovering auth characteristic");
                } else {
                    // we can allow a connection with no tag auth characteristic if we are talking to it without encryption, in which
                    // case tag auth isn't being applied.
                    final BluetoothGattCharacteristic authCharacteristic = service.getCharacteristic(UUID
                            .fromString(AUTH_CHARACTERISTIC_UUID));
                    if (authCharacteristic == null) {
                        if (encryptionMode == TagEncryptionMode.ALWAYS) {
                            CLog.w(TAG, "No authcharacteristic with TagEncryptionMode.ALWAYS - adding to blacklist and disconnecting");
                            tagDb.blacklistTag(deviceAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                            return;
                        }
                        CLog.i(TAG, "No tag authcharacteristic - must be older firmware with encyption mode " + encryptionMode);
                    } else {
                        authorizer = new TagAuthorizer(coreEnv.getContext(), deviceAddress, authCharacteristic, syncAccess);
                        CLog.i(TAG, "Created TagAuthorizer, encryptionMode=" + encryptionMode);
                    }
                }

                // Only dealing with one accel steam characteristic at the moment
                accelCharacteristic = service
                        .getCharacteristic(UUID
                                .fromString("A5BC4B30-0D1E-4AB7-9C66-7C6E76398972"));
                // The accel stream is required and setup stops without it. The audio stream below
                // is optional.
                if (accelCharacteristic == null) {
                    CLog.e(TAG, "Cannot find accel stream characteristic");
                    return;
                }

                // Turn on notifications for values passed back on the characteristic
                if (!gatt.setCharacteristicNotification(accelCharacteristic, true)) {
                    CLog.e(TAG, "Cannot register for updates on accel stream characteristic");
                    return;
                }

                // If the audio characteristic doesn't exist don't return an error
                audioCharacteristic = service
                        .getCharacteristic(UUID.fromString("B7374B79-12EF-4B6D-A717-EF1194B10729"));
                if (audioCharacteristic == null) {
                    CLog.i(TAG, "Cannot find audio stream characteristic");
                } else {
                    // Turn on notifications for values passed back on the characteristic
                    if (!gatt.setCharacteristicNotification(audioCharacteristic, true)) {
                        CLog.e(TAG, "Cannot register for updates on audio stream characteristic");
                        return;
                    }
                }

                // A stored command is sent prefixed with byte 46. For example, "ab" becomes the
                // three bytes 46, 'a', 'b'. The write result is not checked.
                final String negotiationCommand = Sp.get().getString("negotiation_command", null);
                if (negotiationCommand != null) {
                    final int len = negotiationCommand.length();
                    CLog.i(TAG, "Writing negotiation command len=" + len);
                    byte[] data = new byte[len + 1];
                    data[0] = 46;
                    byte[] negotiationBytes = negotiationCommand.getBytes();
                    for (int ii = 0; ii < len; ++ii) {
                        data[ii + 1] = negotiationBytes[ii];
                    }
                    syncAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
                }

                // A server rejection blacklists for the rejection period, and any other
                // non-success result for the general failure period.
                if (authorizer != null) {
                    CLog.i(TAG, "Starting to authorize...");

                    final TagAuthorizer.AuthorizeResult result = authorizer.authorize();
                    if (result == TagAuthorizer.AuthorizeResult.FAIL_SERVER_REJECTION) {
                        final String logMsg = String.format(Locale.US,
                                "Auth failed due to server rejection: Blacklisting %s for %d seconds",
                                deviceAddress,
                                coreEnv.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds());
                        CLog.i(TAG, logMsg);
                        tagDb.blacklistTag(deviceAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeServerRejectionSeconds());
                        return;
                    } else if (result != TagAuthorizer.AuthorizeResult.SUCCESS) {
                        CLog.i(TAG, "Unable to authorize... connection unlikely to work");
                        tagDb.blacklistTag(deviceAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                        return;
                    }
                }

                // Do not start log transfer unless we are sure we are still activated
                if (!syncAccess.isTagActivated()) {
                    // Checked after authorization, before any log transfer starts.
                    CLog.e(TAG, "Connected tag is not activated. Probably hijacked from activation thread");
                    return;
                }

                // In ALWAYS mode the tag itself must require authorization, or it is blacklisted.
                if (!syncAccess.isTagAuthorizationRequired() && encryptionMode == TagEncryptionMode.ALWAYS) {
                    CLog.i(TAG, "Authorization not required for TagEncrytionMode.ALWAYS - blacklisting and disconnecting");
                    tagDb.blacklistTag(deviceAddress, coreEnv.getInternalConfiguration().getTagBlacklistTimeGeneralFailureSeconds());
                    return;
                }

                flagTagSeriesBreak();

                // Log transfer and OTA must both bind to the gatt before the tag is treated as
                // initialized.
                if (!recordStore.attachToGatt(gatt)) {
                    CLog.e(TAG, "Unable to initialise log xfer");
                    return;
                }

                if (!otaUpdater.findCharacteristics(gatt)) {
                    CLog.e(TAG, "Unable to initialise OTA");
                    return;
                }

                connectionAttemptResult.onInitialized();

                CLog.i(TAG, "Running tag startsequence, KEEP_ALIVE_PERIOD=" + keepAlivePeriod);

                coreEnv.getFilterEngine().pushJSON("tag_connect", "true");

                // The exception is caught by the generic handler at the end of this method and
                // only logged.
                if (!writeDeviceId()) {
                    throw new Exception("Failed to set device ID");
                }
                throwIfAborted("set device");

                // Two-byte command 18,1; the write result is not checked.
                byte[] data = new byte[2];
                data[0] = 18;
                data[1] = 1;
                syncAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
                throwIfAborted("note version");

                // The state is still INITIALIZING here, so sendKeepAlive returns without writing.
                // The call after CONNECTED below is the one that sends.
                sendKeepAlive();
                throwIfAborted("keepalive");

                // this is a periodic message, set in motion by opening the ongoing connection
                removeMessages(MSG_KEEP_ALIVE_PERIODIC);
                // Pending keep-alives were removed just above, so only one periodic chain runs.
                if (keepAlivePeriod > 0) {
                    sendEmptyMessageDelayed(MSG_KEEP_ALIVE_PERIODIC, keepAlivePeriod);
                }

                // pull the tag status block.
                final LogChunk statusChunk = readStatusChunk();
                // The status block is the one step whose failure closes the connection. It then
                // throws to leave the sequence.
                if (statusChunk == null) {
                    closeConnection();
                    throw new Exception("Log xfer failed");
                }

                // A nonzero parse status is only logged; setup goes on.
                int pushStatus = coreEnv.getFilterEngine().pushRawTagStatus(statusChunk.getData());
                if (pushStatus != 0) {
                    CLog.e(TAG, "Nonzero status pushing status block to FIL to parse!");
                }

                // The tag's own mac is parsed from the status block. The server response cached
                // locally is attached before the block's counters are applied.
                tagStatus = new TagStatus(TagStatus.parseMac(statusChunk.getData()));
                tagStatus.setServerResponse(tagStatusManager.getServerResponse(tagStatus.tagMacAddress), "local");
                tagStatus.updateStats(statusChunk);
                throwIfAborted("status read");

                timeoutWatchdog.start("connected");
                connectionAttemptResult.onConnected();
                // The only place the state becomes CONNECTED. From here on, keep-alive, log pulls
                // and location writes act.
                setConnectionState(TagConnectionState.CONNECTED);
                sendKeepAlive();

                // From now on handleImpact accepts alerts.
                tripStartOffset = tagStatus.getStartOfLastTrip();
                CLog.i(TAG, "startOfLastTrip=" + tripStartOffset + " lastAbort=" + tagStatus.getLastAbortReasonMessage());

                tagStatusManager.updateTagStatus(tagStatus);
                eventListener.onStatus(deviceAddress, tagStatus);

                throwIfAborted("pre instructions");
                // Instructions from the cached server response are written now. onRegisterComplete
                // writes them again after the server replies.
                sendInstructions(tagStatus, authorizer);

                throwIfAborted("pre fastOTA");
                // A firmware update attempted here stops MSG_PULL_LOG_COMPLETE from trying again.
                otaPending = performFirmwareUpdate(tagStatus);

                // Server registration runs as a separate message after setup returns.
                handler.sendEmptyMessage(MSG_FASTOTA_UPDATE);

            } catch (TagConnectionAbortedException e) {
                CLog.i(TAG, "CheckAborted: " + e.getMessage());
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted during start sequence");
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Makes up to 2 attempts to read log type 2 from offset 0. A chunk is accepted when it is
         * 72 bytes or longer and its CRC is good. Between attempts it sleeps 500 to 2499 ms, since
         * nextInt(2000) gives 0 to 1999.
         */
        private LogChunk readStatusChunk() throws TagConnectionAbortedException, InterruptedException {
            for (int tries = 0; tries < 2; ++tries) {
                throwIfAborted("pullStatus");
                final LogChunk statusChunk = syncAccess.fetchLog((byte) 2, 0L, 0, false);
                if (statusChunk != null) {
                    if (statusChunk.getData().length >= 72 && statusChunk.crcOk) {
                        return statusChunk;
                    }
                    CLog.w(TAG, "pullTagStatus: short read, length=" + statusChunk.getData().length);
                }
                throwIfAborted("pullStatus");
                if (tries < 1) {
                    Thread.sleep(MathUtil.getRandom().nextInt(2000) + 500);
                }
            }
            return null;
        }

        /**
         * Does nothing while already closing or closed. Otherwise it clears every pending message
         * first, then resets the connection state. It posts MSG_DELAYED_DISCONNECT last so that
         * message survives the purge.
         */
        private void closeConnection() {
            final TagConnectionState state = getConnectionState();
            if (state == TagConnectionState.DISCONNECTING || state == TagConnectionState.DISCONNECTED) {
                return;
            }
            CLog.i(TAG, "closeConnection: closing connection to tag " + deviceAddress + " was " + state);
            // Drops queued keep-alives, log pulls, clock retries and any earlier delayed
            // disconnect.
            removeCallbacksAndMessages(null);
            setConnectionState(TagConnectionState.DISCONNECTING);
            eventListener.onConnectionClosing(deviceAddress);
            tripStartOffset = -1;
            tagStatus = null;
            commandCharacteristic = null;
            accelCharacteristic = null;
            audioCharacteristic = null;
            // Paired with syncAccess.resume in connectDevice before the next attempt.
            syncAccess.abort();
            timeoutWatchdog.stop();
            coreEnv.getFilterEngine().pushJSONListEntry("tag_connection",
                    GsonHelper.getGson().toJson(connectionAttemptResult));
            coreEnv.getFilterEngine().tagDisconnected();
            // A connection counts as good only if it reached CONNECTED and lasted over 5000 ms.
            // Anything else is marked a failure, and the failure count is kept.
            if (state == TagConnectionState.CONNECTED && connectionAttemptResult.getConnectionDuration() > 5000L) {
                consecutiveFailures = 0;
            } else {
                connectionAttemptResult.onFailure();
            }
            CLog.i(TAG, "Connection attempt report: consecutiveFailures=" + consecutiveFailures + " "
                    + connectionAttemptResult);
            final Map<String, Object> params = new HashMap<>();
            params.put("tag_mac_address", deviceAddress);
            params.put("duration", connectionAttemptResult.getConnectionDuration());
            // The event type follows connectionAttemptResult.isSuccess, and the duration travels
            // with the mac.
            coreEnv.getEventsManager().record(new DeviceEventTuple(connectionAttemptResult.isSuccess()
                    ? DeviceEvent.BTLE_CONNECT_SUCCESS : DeviceEvent.BTLE_CONNECT_FAILURE, params));
            try {
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            } catch (Exception e) {
                CLog.e(TAG, "closeConnection", e);
            }
            // back off by one second per consecutive failure, up to the cap
            final long delay = consecutiveFailures * 1000L;
            final long cappedDelay = delay > disconnectTimeoutCap ? disconnectTimeoutCap : delay;
            handler.sendEmptyMessageDelayed(MSG_DELAYED_DISCONNECT, cappedDelay);
        }

        /**
         * Called between blocking steps so an abort or close stops a sequence at the next check.
         */
        private void throwIfAborted(final String msg) throws TagConnectionAbortedException {
            if (shouldAbort()) {
                throw new TagConnectionAbortedException("Tag Connection Thread aborting from " + msg);
            }
        }

        /**
         * hasChunks must be checked before nextByteIndex is used, because it is 0 when nothing was
         * read.
         */
        private class LogReadResult {
            final long nextByteIndex;
            final int chunkCount;

            LogReadResult(final long nextByteIndex, final int chunkCount) {
                this.nextByteIndex = nextByteIndex;
                this.chunkCount = chunkCount;
            }

            public boolean hasChunks() {
                return chunkCount > 0;
            }

            @Override
            public String toString() {
                return "LogReadResult{" +
                        "nextByteIndex=" + nextByteIndex +
                        ", chunkCount=" + chunkCount +
                        '}';
            }
        }

        /**
         * Reads up to 4 chunks of at most min(length, 1024) bytes, giving each chunk up to 3 tries
         * with 500 to 2499 ms sleeps between them. If a chunk's CRC is still bad after 3 tries,
         * that chunk is still counted and advances the offset. Example: start 1000, length 3000
         * reads 1024, 1024 and 952 bytes, ending at 4000 after 3 chunks.
         */
        private LogReadResult pullLog(long start, int length) throws TagConnectionAbortedException, InterruptedException {
            CLog.i(TAG, "pullLog attempt offset=" + start + " length=" + length);
            int chunkCount = 0;

            // Stays 0 when no chunk was read.
            long nextByteIndex = 0;
            int lenOfChunk = 0;
            do {
                LogChunk logChunk = null;
                // Aborting throws TagConnectionAbortedException out of the whole read.
                for (int tries = 0; tries < 3; ++tries) {
                    throwIfAborted("pullLog");
                    logChunk = syncAccess.fetchLog((byte) 1, start, Math.min(length, 1024), false);
                    if ((logChunk != null) && logChunk.crcOk) {
                        break;
                    }
                    throwIfAborted("pullLog");
                    // Wait to let someone else have a go at this thread
                    if (tries < 2) {
                        Thread.sleep(MathUtil.getRandom().nextInt(2000) + 500);
                    }
                }
                // Log successful chunk read attempt - even if data is empty
                if (logChunk != null) {
                    // Only logged; the offset still advances by the returned data length.
                    if (logChunk.xferOffset < start) {
                        CLog.w(TAG, "Log Chunk returned offset predating request.. data from future? " + logChunk.xferOffset + " < " + start);
                    }
                    // An empty chunk ends the loop.
                    lenOfChunk = logChunk.getData().length;
                    start += lenOfChunk;
                    length -= lenOfChunk;
                    nextByteIndex = start;
                    final Gson gson = GsonHelper.getGson();
                    String logChunkJSON = gson.toJson(logChunk);
                    coreEnv.getFilterEngine().pushJSONListEntry("tag_log_chunks:2", logChunkJSON);
                    chunkCount++;
                } else {
                    lenOfChunk = 0;
                }
            } while ((lenOfChunk > 0) && (length > 0) && (chunkCount < 4));

            if (chunkCount > 0) {
                CLog.i(TAG, "pullLog success offset=" + start + " length=" + length + " chunkCount=" + chunkCount);
            } else {
                CLog.e(TAG, "Could not read any trip log at offset " + start, null);
            }

            return new LogReadResult(nextByteIndex, chunkCount);
        }

        /**
         * Reads a fresh challenge when an authorizer exists and posts the registration. The
         * callbacks do no work themselves and post messages back to this handler. Each outcome
         * ends with MSG_REGISTER_TAG_CONNECTION_COMPLETE, so the log pull starts even when
         * registration fails.
         */
        private void registerTagConnection() {
            try {
                byte[] initialChallenge = null;
                throwIfAborted("callRegisterTagConnection");
                if (authorizer != null) {
                    timeoutWatchdog.start("readTagChallenge");
                    initialChallenge = authorizer.readChallenge();
                    if (initialChallenge != null) {
                        // In OPTIONAL mode a tag that does not require authorization gets no
                        // challenge.
                        if (coreEnv.getConfiguration().getTagEncryptionMode() == TagEncryptionMode.OPTIONAL && !syncAccess.isTagAuthorizationRequired()) {
                            CLog.i(TAG, "Clearing challenge because tag is OPEN");
                            initialChallenge = null;
                        } else {
                            CLog.i(TAG, "Including challenge because tag is SECURE");
                        }
                    }
                }

                // Gives the server call 60 s on the watchdog.
                timeoutWatchdog.startWithTimeout(60 * 1000L, "callRegisterTagConnection");
                final TagConnectionRequest request = new TagConnectionRequest(tagStatus, initialChallenge);
                // Copied now so the error log still has the mac if tagStatus is cleared by a
                // close.
                final String tagMac = tagStatus.getTagMacAddress();
                passThruRequester.post("/mobile/v3/register_tag_connection",
                        null,
                        request,
                        new TypeToken<TagConnectionRequest>() {
                        }.getType(),
                        null,
                        null,
                        new TypeToken<TagConnectionResponse>() {
                        }.getType(),
                        new Observer<TagConnectionResponse>() {
                            @Override
                            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                            }

                            @Override
                            public void onNext(final TagConnectionResponse response) {
                                Message m = new Message();
                                m.what = MSG_REGISTER_TAG_CONNECTION_RESPONSE;
                                m.obj = new RegisterTagConnection(request, response);
                                handler.sendMessage(m);
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A 4xx reply means the server refused the request, so it is not
                                // saved for retry.
                                if (e instanceof NetworkException) {
                                    NetworkException ne = (NetworkException) e;
                                    if (ne.httpCode >= 400 && ne.httpCode < 500) {
                                        CLog.w(TAG, "register_tag_connection: server rejected request  mac=" + tagMac + " httpCode=" + ne.httpCode);
                                        handler.sendEmptyMessage(MSG_REGISTER_TAG_CONNECTION_COMPLETE);
                                        return;
                                    }
                                }
                                // the failed request is handed back to be saved for later delivery
                                CLog.w(TAG, "register_tag_connection failed " + e);
                                Message m = new Message();
                                m.what = MSG_REGISTER_TAG_CONNECTION_ERROR;
                                m.obj = request;
                                handler.sendMessage(m);
                                handler.sendEmptyMessage(MSG_REGISTER_TAG_CONNECTION_COMPLETE);
                            }

                            // The handler queue is FIFO, so a RESPONSE posted from onNext is
                            // handled before this COMPLETE.
                            @Override
                            public void onComplete() {
                                handler.sendEmptyMessage(MSG_REGISTER_TAG_CONNECTION_COMPLETE);
                            }
                        },
                        Boolean.FALSE);
            } catch (TagConnectionAbortedException e) {
                CLog.i(TAG, "CheckAborted: " + e.getMessage());
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage(), e);
            }
        }

        /**
         * Ignores late replies once tagStatus is null. Otherwise it replaces the status's server
         * response with the remote one and passes the pair to tagStatusManager.
         */
        public void handleRegisterResponse(final RegisterTagConnection registerTagConnection) {
            if (tagStatus == null) {
                CLog.i(TAG, "register_tag_connection_response called after tag disconnected");
                return;
            }
            final TagConnectionResponse response = registerTagConnection.response;
            tagStatus.setServerResponse(response, "remote");
            tagStatusManager.onRegisterConnection(registerTagConnection.request.tagMacAddress, registerTagConnection);
        }

        /**
         * The request is saved through tagStatusManager even when the tag has already
         * disconnected.
         */
        public void handleRegisterError(final TagConnectionRequest request) {
            if (tagStatus == null) {
                CLog.i(TAG, "register_tag_connection_error called after tag disconnected");
            }
            tagStatusManager.saveConnectionRequest(request);
        }

        /**
         * Ignored once the tag has disconnected. Otherwise it resends instructions using the
         * server's reply and starts the first trip log pass.
         */
        public void onRegisterComplete() {
            if (tagStatus == null) {
                CLog.i(TAG, "register_tag_connection_complete called after tag disconnected");
                return;
            }
            timeoutWatchdog.start("register_tag_connection_complete");
            // Location posting is turned on only for tags whose LPWAN device type is above 0.
            shouldPostLocation = (tagStatus.getLpwanDeviceType() > 0);
            CLog.i(TAG, "shouldPostLocationToTag=" + shouldPostLocation);
            sendInstructions(tagStatus, authorizer);
            sendEmptyMessage(MSG_PULL_TRIP_LOG);
        }

        private void handlePanic(TagPanicNotification panicNotification) {
            eventListener.onPanic(panicNotification);
        }

        /**
         * Last step of a close; from here connect() accepts a new request.
         */
        private void onDisconnected() {
            setConnectionState(TagConnectionState.DISCONNECTED);
            tagStatusManager.clearConnectedTag();
            eventListener.onTagFound(deviceAddress);
        }

        /**
         * Writes an 11-byte frame: byte 22, latitude and longitude as little-endian ints in
         * millionths of a degree, then bearing and speed bytes. At most one write per 10 s.
         */
        private void postLocationToTag(final Location location) {
            final long nowMills = Clock.uptimeMillis();
            if (nowMills - lastLocationTime < 10 * 1000) {
                return; // don't send too often
            }
            // Example: lat 37.5 becomes 37500000. The cast truncates toward zero.
            int lat = (int) (1000000 * location.lat);
            int lon = (int) (1000000 * location.lon);
            // The cast keeps the low eight bits, so a bearing of 200 is sent as 0xC8.
            byte bear = (byte) location.b;
            byte speed = (byte) location.sp;
            final ByteBuffer bb = ByteBuffer.allocate(1 + 4 * 2 + 1 + 1);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) 22);
            bb.putInt(lat);
            bb.putInt(lon);
            bb.put(bear);
            bb.put(speed);
            byte[] data = bb.array();
            syncAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(TAG, "setTagLocation: set to " + location);
            lastLocationTime = nowMills;
        }

        /**
         * Needs server time to be ready and a parsed status. It writes 9 bytes: 2, the connection
         * nonce, then whole seconds since the epoch, both little-endian ints. Returns false on any
         * failure.
         */
        public boolean setTagClock(TagStatus currentStatus, FilterEngineIF feif) {
            if (!feif.servtimeReady() || (currentStatus == null)) {
                // don't set the tag clock until we have synced to the server
                CLog.w(TAG, "FAILED: could not prepare command for setting tag time because clock is not yet updated from server");
                return false;
            }
            try {
                // Zero is treated as having no usable time.
                final long timeSinceEpochMicros = feif.servtimeMicros();
                if (timeSinceEpochMicros == 0) {
                    CLog.w(TAG, "setTagClock: could not set tag timestamp because epoch = 0");
                    return false;
                }
                // For example, 5000000250000 microseconds becomes 5000000 seconds after integer
                // division.
                final int COMMAND_LEN = 9;
                final ByteBuffer bb = ByteBuffer.allocate(COMMAND_LEN);
                bb.order(ByteOrder.LITTLE_ENDIAN);
                bb.put((byte) 2);
                bb.putInt(currentStatus.connectionNonce);
                bb.putInt((int) (timeSinceEpochMicros / 1000000L));
                byte[] data = bb.array();
                final boolean success = syncAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
                return success;
            } catch (Exception e) {
                CLog.w(TAG, "setTagClock: failed to set clock " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Writes each instruction's Base64 data to its named characteristic, or to the command
     * characteristic when none is named. Instructions naming the auth characteristic are collected
     * and handed to the authorizer together with the status session key. A failed write is logged
     * and the rest still go out.
     */
    private void sendInstructions(final TagStatus status, final TagAuthorizer authorizer) {
        final List<TagInstruction> instructions = status.getInstructions();
        if (instructions == null) {
            return;
        }
        final BluetoothGattService service = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        // instructions addressed to the auth characteristic are key installations for the authorizer
        final List<TagInstruction> keyInstructions = new ArrayList<>();
        for (TagInstruction instruction : instructions) {
            BluetoothGattCharacteristic characteristic = commandCharacteristic;
            if (instruction.characteristic != null) {
                // Instructions naming the auth characteristic are set aside, not written, and the
                // loop moves on to the next one.
                if (instruction.characteristic.equals(AUTH_CHARACTERISTIC_UUID)) {
                    keyInstructions.add(instruction);
                    continue;
                }
                characteristic = service.getCharacteristic(UUID.fromString(instruction.characteristic));
            }
            if (!syncAccess.write(characteristic, Base64.decode(instruction.data, 0), TagSynchronousAccess.WriteMode.Authenticated)) {
                CLog.w(TAG, "Failed " + instruction);
            }
        }
        // Key entries need both an authorizer and a session key. Otherwise they are only logged
        // and dropped.
        if (keyInstructions.size() > 0) {
            CLog.i(TAG, "Instructions included " + keyInstructions.size() + "key installation entries");
            if (authorizer != null) {
                if (status.getSessionKey() != null) {
                    final TagSessionKey sessionKey = status.getSessionKey();
                    CLog.i(TAG, "Installing new session key for tag " + deviceAddress + " hash " + sessionKey);
                    authorizer.installSessionKey(sessionKey, keyInstructions);
                } else {
                    CLog.w(TAG, "Null session key provided with auth instructions");
                }
            } else {
                CLog.w(TAG, "Auth not supported - ignoring key installation instructions");
            }
        }
    }

    /**
     * Returns true whenever an update was ready, whether it succeeded or threw. The outcome is
     * recorded only as a status string pushed to the filter engine.
     */
    private boolean performFirmwareUpdate(final TagStatus status) {
        if (!status.firmwareUpdateReady()) {
            return false;
        }

        String updateStatus;
        try {
            // Uses the current gatt, so it must run while the connection is open.
            otaUpdater.performUpdate(status.getFirmwareImage(), status.getCRC(), status.getCmac(), gatt);
            updateStatus = otaUpdater.getStatus();
        } catch (Exception e) {
            CLog.e(TAG, "OTAFU failed: " + e.getMessage(), null);
            updateStatus = "Exception: " + e.getMessage();
        }
        coreEnv.getFilterEngine().pushJSON("ota_attempted",
                "{\"version\": " + GsonHelper.getGson().toJson(status.getDesiredFirmwareVersion()) +
                        ", \"status\": \"" + updateStatus + "\"}");
        return true;
    }

    /**
     * Strips dashes and packs up to 32 hex digits into 16 bytes after a leading 4. For example,
     * "0a1b" packs to 0x0A, 0x1B. A shorter id leaves the trailing bytes 0.
     */
    private boolean writeDeviceId() {
        String deviceId = coreEnv.getConfiguration().getDeviceID();
        // remove dashes
        deviceId = deviceId.replace("-", "");
        byte[] data = new byte[17];
        CLog.i(TAG, "converting deviceid " + StringUtils.getShortenedString(deviceId) + " to binary");

        data[0] = 4;

        // i walks the hex digits in pairs and j the output bytes from index 1, so 32 digits fill
        // bytes 1 to 16.
        for (int i = 0, j = 1; i < 32; i += 2, j++) {
            if (i < deviceId.length()) {
                data[j] = (byte) ((Character.digit(deviceId.charAt(i), 16) << 4)
                        + Character.digit(deviceId.charAt(i + 1), 16));
            }
        }
        boolean ok = syncAccess.write(commandCharacteristic, data, TagSynchronousAccess.WriteMode.Authenticated);
        return ok;
    }

    /**
     * Carries one location through the handler queue along with the uptime when it was queued.
     */
    private static class LocationMessage {
        private final Location location;
        private final long nowMills;

        LocationMessage(final Location location) {
            nowMills = Clock.uptimeMillis();
            this.location = location;
        }
    }

    /**
     * Remembers where an interrupted impact read stopped, which impact it was and for which
     * device.
     */
    private class LogOffsetInfo {
        private final long logOffset;
        private final int impactId;
        private final String tagMacAddress;

        LogOffsetInfo(final long logOffset, final int impactId, final String tagMacAddress) {
            this.logOffset = logOffset;
            this.impactId = impactId;
            this.tagMacAddress = tagMacAddress;
        }

        @Override
        public String toString() {
            return "LogOffsetInfo{" +
                    "logOffset=" + logOffset +
                    ", impactId=" + impactId +
                    ", tagMacAddress='" + tagMacAddress + '\'' +
                    '}';
        }
    }

    /**
     * Reads log type 8 from offset 0 until the total from the first chunk is reached or the
     * connection leaves CONNECTED. It delivers one byte array and completes, or reports an error.
     * It completes without a value only if nothing was read because the tag was not connected. Connection
     * priority is raised for the transfer.
     */
    public void requestImage(final TagConstants.Camera camera,
                             final Observer<byte[]> observer) {
        CLog.i(TAG, "tag_image_request"
                + " camera=" + camera
                + " transport=bt");

        // The lock covers only building and subscribing the Observable. The reading runs later on
        // an io thread, and results come back on the main thread.
        synchronized (this) {
            Observable.create(new ObservableOnSubscribe<byte[]>() {
                @Override
                public void subscribe(ObservableEmitter<byte[]> e) {
                    try {
                        // One priority reference is held for the whole transfer and released on
                        // both the normal and the error path.
                        setConnectionPriority(true);
                        ByteArrayOutputStream image = null;
                        int maxNumOfRetries = 3;
                        // Integer.MAX_VALUE marks the total as unknown until the first chunk's
                        // xferRemainTotal supplies it.
                        int remainingToRead = Integer.MAX_VALUE;
                        int offset = 0;
                        int imageOffset = 0;
                        while (offset < remainingToRead
                                && getConnectionState() == TagConnectionState.CONNECTED) {
                            LogChunk logChunk = syncAccess
                                    .fetchLog((byte) 8, offset, 0, false);
                            byte[] chunkData = logChunk.getData();
                            // Only the first chunk sets the total; a negative total ends the
                            // request with an error.
                            if (remainingToRead == Integer.MAX_VALUE) {
                                remainingToRead = logChunk.xferRemainTotal;
                                if (remainingToRead < 0) {
                                    throw new RuntimeException(
                                            "getImage: invalid total size=" + remainingToRead);
                                }
                            }
                            if (chunkData.length == 0) {
                                // Up to 3 zero-length chunks in a row are tolerated, and the next
                                // one fails. Any non-empty chunk resets the allowance.
                                if (maxNumOfRetries == 0) {
                                    throw new RuntimeException(
                                            "getImage: Unable to complete image fetching, keep getting zero length chunks,"
                                                    + " total size=" + remainingToRead
                                                    + " offset=" + offset);
                                }
                                maxNumOfRetries--;
                                CLog.w(TAG,
                                        "getImage: Got zero length chunk,"
                                                + " total size=" + remainingToRead
                                                + " offset=" + offset
                                                + " num of retries left=" + maxNumOfRetries);
                            } else {
                                maxNumOfRetries = 3;
                            }

                            // Clamps the last chunk so the image never exceeds the total. With a
                            // total of 5000, offset 4096 and a 1024-byte chunk, only 904 bytes are
                            // kept.
                            int bytesRead = Math.min(chunkData.length, remainingToRead - offset);
                            offset += chunkData.length;
                            if (image == null) {
                                image = new ByteArrayOutputStream();
                            }
                            image.write(chunkData, 0, bytesRead);
                            imageOffset += bytesRead;
                            CLog.i(TAG, "getImage: log read: size=" + remainingToRead
                                    + " offset=" + offset
                                    + " picOffset=" + imageOffset);
                        }
                        setConnectionPriority(false);
                        CLog.i(TAG, "tag_image_response"
                                + " camera=" + camera
                                + " transport=bt"
                                + " size=" + remainingToRead);
                        // Nothing is sent to a disposed subscriber.
                        if (!e.isDisposed()) {
                            if (image != null) {
                                e.onNext(image.toByteArray());
                            }
                            e.onComplete();
                        }
                    } catch (Exception ex) {
                        CLog.w(TAG, "tag_image_response"
                                + " camera=" + camera
                                + " transport=bt " + ex.toString());
                        setConnectionPriority(false);
                        if (!e.isDisposed()) {
                            e.onError(ex);
                        }
                    }
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    /**
     * Background thread that keeps reading log type 1 in 2048-byte requests from the impact's
     * offset. It runs while an impact recording is active and the tag is CONNECTED, and pushes
     * each chunk to the filter engine. On exit it saves its position so handleImpact can resume
     * it.
     */
    private class ImpactLogReader extends Thread {
        private int impactId;
        private long readOffset;

        ImpactLogReader() {
            super();
            impactId = -1;
            readOffset = 0;
        }

        /**
         * May be called from the handler thread while run is fetching. run then leaves this new
         * offset in place.
         */
        public synchronized void startImpact(int impactId, final long offset) {
            this.impactId = impactId;
            this.readOffset = offset;
        }

        public synchronized int getImpactId() {
            return impactId;
        }

        synchronized void setReadOffset(long offset) {
            readOffset = offset;
        }

        synchronized long getReadOffset() {
            return readOffset;
        }

        /**
         * Saves the offset under the manager's lock so a later handleImpact can resume.
         */
        synchronized void saveLogOffset() {
            setLogOffsetInfo(new LogOffsetInfo(getReadOffset(), getImpactId(), getDeviceAddress()));
            CLog.i(TAG, "ImpactTagLogReader: saved LogOffsetInfo " + getLogOffsetInfo());
        }

        @Override
        public void run() {
            // Kept outside the loop so the final log line shows why the loop ended.
            boolean isRecordingImpact = true;
            TagConnectionState tagConnectionState = TagConnectionState.CONNECTED;

            try {
                CLog.i(TAG, "ImpactTagLogReader: start");

                while (true) {
                    // Recording stopping or the connection leaving CONNECTED ends the thread, and
                    // the position is saved in both cases.
                    isRecordingImpact = ImpactManager2.getInstance(coreEnv).isRecording();
                    if (!isRecordingImpact) {
                        CLog.i(TAG, "ImpactTagLogReader: not recording - break");
                        saveLogOffset();
                        break;
                    }

                    tagConnectionState = getConnectionState();
                    if (tagConnectionState != TagConnectionState.CONNECTED) {
                        CLog.i(TAG, "ImpactTagLogReader: not connected - break");
                        saveLogOffset();
                        break;
                    }

                    final long currentReadOffset = getReadOffset();
                    CLog.i(TAG, "ImpactTagLogReader: impactId=" + getImpactId()
                            + " read offset=" + readOffset);
                    // Fetched outside any lock so startImpact is not blocked during the read.
                    LogChunk logChunk = syncAccess.fetchLog((byte) 1,
                            currentReadOffset, 2048, true);
                    if ((logChunk != null) && (logChunk.getData().length > 0)) {
                        final Gson gson = GsonHelper.getGson();
                        String logChunkJSON = gson.toJson(logChunk);
                        coreEnv.getFilterEngine().pushJSONListEntry("impact_tag_log_chunks:1", logChunkJSON);
                    } //else no data was returned, try again later

                    final int bytesRead = (logChunk == null) ? 0 : logChunk.getData().length;
                    // Nothing read means a 3 s sleep before trying again. An interrupt during the
                    // sleep ends the thread.
                    if (bytesRead == 0) {
                        Thread.sleep(3000);
                    } else {
                        // The offset advances only if no new impact moved it during the fetch. For
                        // example, reading 2048 bytes from 10000 sets 12048 unless startImpact
                        // changed it meanwhile.
                        synchronized (this) {
                            if (getReadOffset() == currentReadOffset) {
                                setReadOffset(currentReadOffset + bytesRead);
                            }
                        }
                    }
                    CLog.i(TAG, "ImpactTagLogReader: impactId=" + getImpactId()
                            + " bytes read=" + bytesRead);
                }
            } catch (final InterruptedException e) {
                CLog.e(TAG, "ImpactTagLogReader: thread interrupted", null);
            } catch (final Exception e) {
                CLog.e(TAG, "ImpactTagLogReader", e);
            }

            CLog.i(TAG, "ImpactTagLogReader: done. isRecordingImpact=" + isRecordingImpact
                    + " connectionState=" + tagConnectionState);
        }
    }

    /**
     * Runs on the Bluetooth callback thread. It hands connection events to the handler as messages
     * and passes characteristic notifications straight to syncAccess and the listeners.
     */
    private class TagGattCallback extends BluetoothGattCallback {
        /**
         * Reread from preferences on each connect. It controls whether raw accel packets go to the
         * filter engine.
         */
        boolean telemetryEnabled = true;

        TagGattCallback() {
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            final BluetoothDevice device = (gatt == null) ? null : gatt.getDevice();
            // Lower-cased so it can be compared with deviceAddress on the handler thread.
            final String mac = (device == null) ? null : device.getAddress().toLowerCase(Locale.US);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, "Connected to GATT server.");
                telemetryEnabled = coreEnv.getSp().getBoolean("enable_tag_telematics_logging",
                        AppConfiguration.PREF_ENABLE_TAG_TELEMATICS_LOGGING_DEFAULT);
                final Message msg = Message.obtain();
                msg.what = MSG_STATE_CHANGE;
                msg.obj = mac;
                // Attempts to discover services after successful connection.
                handler.sendMessageDelayed(msg, scaleByFailures(CONNECT_DELAY_MS));
            } else if (newState == 0) {
                // the tag was disconnected
                final Message msg = Message.obtain();
                // newState 0 is BluetoothProfile.STATE_DISCONNECTED; the close is done on the
                // handler thread.
                msg.what = MSG_DISCONNECTED;
                msg.obj = mac;
                handler.sendMessage(msg);
            } else {
                CLog.i(TAG, "onConnectionStateChange: ignoring profile state " + newState + " status= " + status + " currstate= " + getConnectionState());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is forwarded. A failed status is just logged.
            if (shouldAbort()) {
                return;
            } else if (status == BluetoothGatt.GATT_SUCCESS) {
                final BluetoothDevice device = (gatt == null) ? null : gatt.getDevice();
                final String mac = (device == null) ? null : device.getAddress().toLowerCase(Locale.US);
                final Message msg = Message.obtain();
                msg.what = MSG_SERVICES_DISCOVERED;
                msg.obj = mac;
                handler.sendMessageDelayed(msg, scaleByFailures(DISCOVERY_DELAY_MS));
            } else {
                CLog.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (shouldAbort()) {
                return;
            }
            // Hands the read result to syncAccess. The watchdog is fed only on success.
            syncAccess.readNotify(characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                timeoutWatchdog.start("read");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (shouldAbort()) {
                return;
            }
            // Hands the write result to syncAccess.
            syncAccess.writeNotify(characteristic, status);
            // doesn't matter what the status is, just that we haven't hung ourselves.
            timeoutWatchdog.start("write");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (shouldAbort()) {
                return;
            }
            // Incoming data while CONNECTED feeds the watchdog.
            if (getConnectionState() == TagConnectionState.CONNECTED) {
                timeoutWatchdog.start("charChanged");
                eventListener.onStart();
            }
            // Decryption runs before the log handler and packet parsing, since both read the
            // characteristic value.
            syncAccess.decryptPacket(characteristic);

            // pass to the XferHandler
            syncAccess.handleLogNotify(characteristic);

            // On the accel stream the first byte selects the handling: 2 impact alert, 5 close
            // request, 9 panic alert and 7 status.
            if (characteristic == accelCharacteristic) {
                final byte[] packet = characteristic.getValue();

                // Tell the filter engine it's getting data from a tag
                if (telemetryEnabled) {
                    coreEnv.getFilterEngine().pushRawTagPacket(packet, deviceAddress);
                }

                if (packet[0] == 2) {
                    final TagImpactData impactData = ImpactUtil.parseImpact(packet);
                    if (impactData == null) {
                        return;
                    }
                    // The alert time is marked before posting, so log pulls pause even before the
                    // message runs.
                    handler.markAlertTime();
                    final Message msg = Message.obtain();
                    msg.what = MSG_IMPACT_ALERT;
                    msg.obj = impactData;
                    handler.sendMessage(msg);
                } else if (packet[0] == 5) {
                    // Sent to the handler, where it becomes a normal closeConnection.
                    CLog.i("TagGattCallback", "Tag requested we close connection now");
                    Message.obtain(handler, MSG_DISCONNECT).sendToTarget();
                } else if (packet[0] == 9) {
                    CLog.i("TagGattCallback", "Tag sent PANIC ALERT");
                    try {
                        handler.markAlertTime();
                        final Message msg = Message.obtain();
                        msg.what = MSG_PANIC_ALERT;
                        TagPanicNotification panicNotification = new TagPanicNotification(packet);
                        msg.obj = panicNotification;
                        handler.sendMessage(msg);
                    } catch (Exception e) {
                        CLog.e("TagGattCallback", "Tag sent PANIC ALERT: failure", e);
                    }
                } else if (packet[0] == 7) {
                    CLog.i("TagGattCallback", "Tag sent STATUS");
                    eventListener.onData(packet);
                }
            }
            // Speaker (audio) data back from tag if enabled
            else if (characteristic == audioCharacteristic) {
                // Each audio packet goes to the filter engine as one Base64 JSON list entry.
                eventListener.onReset();
                coreEnv.getFilterEngine().pushJSONListEntry("tag_audio", String.format(
                        "{ \"content_type\": \"%s\",\"source\": \"%s\",\"data\": [\"%s\"] }",
                        "audio/speex", "stalk_mic",
                        Base64.encodeToString(characteristic.getValue(), 0)));
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only logged; no descriptor write result is passed on.
            CLog.i("TagGattCallback", "ONwrite");
            if (shouldAbort()) {
                return;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (shouldAbort()) {
                return;
            }
            CLog.i("TagGattCallback", "Got RSSI " + rssi + "," + status);
        }
    }

    // scales a delay by the number of consecutive failures, between 1x and 3x
    private int scaleByFailures(int delay) {
        // Multiplier is failures + 1, kept between 1 and 3. For example, 0 failures gives ×1, 1
        // gives ×2, and 2 or more gives ×3.
        int scaleTerm = consecutiveFailures + 1;
        if (scaleTerm > 3) {
            scaleTerm = 3;
        }
        if (scaleTerm < 1) {
            scaleTerm = 1;
        }
        delay *= scaleTerm;
        return delay;
    }

    /**
     * Writes the two bytes 16,0 only when the preference allows it and the state is CONNECTED.
     * Exceptions are logged and never thrown.
     */
    private void sendKeepAlive() {
        try {
            final boolean keepaliveEnabled = Sp.get().getBoolean("tag_send_keepalive",
                    AppConfiguration.PREF_TAG_SEND_KEEPALIVE_DEFAULT);
            if (!keepaliveEnabled) {
                return;
            }
            if (getConnectionState() != TagConnectionState.CONNECTED) {
                return;
            }
            final byte[] instr = {
                    16,
                    0x00
            };
            final boolean ok = syncAccess.write(commandCharacteristic,
                    instr, TagSynchronousAccess.WriteMode.Authenticated);
            CLog.i(TAG, "sendKeepAliveInstruction success=" + ok);
        } catch (Exception e) {
            CLog.e(TAG, "sendKeepAliveInstruction", e);
        }
    }

    // reference counted: high priority while at least one user needs it
    @SuppressLint("NewApi")
    private synchronized void setConnectionPriority(boolean iNeedIt) {
        // Reference counted: HIGH is requested on the step from 0 to 1 and BALANCED on the step
        // from 1 to 0. A release at 0 is ignored, and any exception resets the count to 0.
        // Example: a log pull takes 1, an image request takes 2, the pull releases to 1 and stays
        // high, and the image releases to 0 and returns to balanced.
        if (!priorityChangeAllowed) {
            return;
        }
        try {
            if (iNeedIt) {
                if (priorityRefCount == 0) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    CLog.i(TAG, "Connection priority: balanced->high");
                }
                priorityRefCount++;
            } else if (priorityRefCount > 0) {
                if (priorityRefCount == 1) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                    CLog.i(TAG, "Connection priority: high->balanced");
                }
                priorityRefCount--;
            }
        } catch (Exception e) {
            CLog.w(TAG, "Failed to changeConnectionPriority " + e.toString());
            priorityRefCount = 0;
        }
    }

    /**
     * True after abortConnection, and while closing or closed. Every GATT callback and setup step
     * checks it before acting.
     */
    private synchronized boolean shouldAbort() {
        return aborted
                || getConnectionState() == TagConnectionState.DISCONNECTED
                || getConnectionState() == TagConnectionState.DISCONNECTING;
    }

}
