/*
 * Runs one vehicle-to-tag linking session over Bluetooth LE and the backend. beginLinkingTag
 * records the vehicle and an optional target MAC, pauses the background scanner and starts a
 * duty-cycle thread. LeScanHandler filters advertisements by their UUID bytes, and addScannedTag
 * with evaluateScannedTags picks the strongest tag once it reaches an RSSI threshold that falls
 * over time. checkTagLinkState then asks the server whether that tag may be linked. An inactive
 * tag is connected over GATT, challenged and activated with commands the server sends, and if
 * activation fails the previous tag is relinked. Results reach the VehicleTagLinkingListener on
 * the main thread, and finishLinkingTag clears the shared session fields and resumes background
 * scanning.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.talvario.sdk.internal.types.SetVehicleTagRequest;
import com.talvario.sdk.internal.types.SetVehicleTagResponse;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.Configuration;
import com.talvario.sdk.types.ScannedTag;
import com.talvario.sdk.types.ScannedTags;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.TagsLinkStateRequest;
import com.talvario.sdk.types.TagsLinkStateResponse;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;
import com.talvario.sdk.types.Vehicles;
import com.talvario.sdk.util.Sp;
import com.talvario.sdk.util.StringUtils;
import com.talvario.sdk.util.TagUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * An instance holds one session at a time. The fields below are shared by the caller's thread, the
 * duty-cycle thread, GATT callbacks and the main looper. Most guards test pendingVehicleId,
 * listener or pendingScannedTag for null to tell whether a session is still live.
 */
public class VehicleTagLinker {
    private static final String sTag = "VehicleTagLinker";

    public final Context context;
    /**
     * Maps a MAC address to an absolute expiry time taken from Clock.now(). Until that time
     * passes, addScannedTag drops scans from that MAC. finishLinkingTag does not clear this map,
     * so entries carry over into later sessions.
     */
    public HashMap<String, Long> scanTimeoutsByMac;
    public final Configuration configuration;
    public final VehicleDb vehicleDb;
    public final TagStatusManager tagStatusManager;
    public final TagController tagController;
    public final BtScanBootstraper scanBootstraper;
    public Long pendingVehicleId; // vehicle we're trying to link to
    /**
     * startScanning replaces this with an empty set and stopTagScan sets it to null. While it is
     * null, arriving results are rejected as SCANNING_WAS_STOPPED.
     */
    public ScannedTags scannedTags; // accumulated set of scanned tags
    public ScannedTag pendingScannedTag; // scanned tag selected for linking
    public String prevLinkMacAddress; // previous tag link for this vehicle
    /**
     * Holds full 16-byte UUIDs, one per configured tag company ID plus one optional extra. Each
     * startScanning rebuilds the list. LeScanHandler compares against it only after every fixed
     * UUID check has failed.
     */
    public List<byte[]> scanFilterUuids;
    /**
     * stopTagScan interrupts this thread, and that is how the DutyCycleTask loop ends.
     */
    public Thread dutyCycleThread;
    public VehicleTagLinkingListener listener;
    /**
     * Bound to the main looper, so listener callbacks and the delayed activation check run on the
     * main thread whichever thread triggered them.
     */
    public final Handler mainHandler;
    /**
     * evaluateScannedTags measures elapsed time from this value. Both the RSSI threshold and the
     * eight-second cutoff count from here.
     */
    public Long scanStartTimeMs; // time when scanning started
    /**
     * When non-null, a top tag is selected only if its MAC equals this exactly, whatever its RSSI.
     * When null, any tag that reaches the threshold can be selected. It also decides which
     * not-found error reportNoTagFound sends.
     */
    public String targetMacAddress;

    public boolean restoringPrevTag = false; // true while the previously linked tag is being restored
    /**
     * Only connectToTag creates this. It therefore stays null for tags that are linked without a
     * GATT connection, and both indicateLinkingTag and the activation writes need it.
     */
    public TagSynchronousAccess tagAccess;
    public BluetoothAdapter bluetoothAdapter;
    public LeScanHandler scanCallback;
    public BluetoothGatt bluetoothGatt;
    /**
     * Set together with commandCharacteristic once services are discovered, and handed to
     * TagAuthorizer for the challenge read and the authorization.
     */
    public BluetoothGattCharacteristic authCharacteristic;
    public BluetoothGattCharacteristic commandCharacteristic; // activation, beep and blink commands are written here
    public TagAuthorizer tagAuthorizer;
    public ConnectionStateHandler connectionHandler;
    /**
     * Null until the server reports that the tag can be linked. indicateLinkingTag does nothing
     * while either support flag is null.
     */
    public Boolean beepSupported;
    public Boolean blinkSupported;
    /**
     * sendLinkingConfirm sets this; confirmLinkingTag and reportLinkingError clear it. If it is
     * still true when finishLinkingTag runs, the offered tag was neither confirmed nor failed, and
     * that tag's scan timeout starts.
     */
    public boolean linkConfirmed = false;
    public final SharedPreferences preferences;

    /**
     * Gets each collaborator from its context-based accessor. The second constructor takes them
     * explicitly instead.
     */
    public VehicleTagLinker(Context context) {
        this(context, Sp.get(context),
                AppConfiguration.getConfiguration(context),
                VehicleDb.get(context),
                TagStatusManager.get(context),
                TagController.get(context),
                BtScanBootstraper.get(context));
    }

    public VehicleTagLinker(Context context,
                     SharedPreferences preferences,
                     Configuration configuration,
                     VehicleDb vehicleDb,
                     TagStatusManager tagStatusManager,
                     TagController tagController,
                     BtScanBootstraper scanBootstraper) {
        this.context = context;
        // Posts to the main looper whichever thread constructs the linker.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.configuration = configuration;
        this.vehicleDb = vehicleDb;
        this.restoringPrevTag = false;
        this.scanTimeoutsByMac = new HashMap<>();
        this.preferences = preferences;
        this.tagStatusManager = tagStatusManager;
        this.tagController = tagController;
        this.scanBootstraper = scanBootstraper;
    }

    public static boolean DEBUG;

    /**
     * Whenever a scan result comes in, it should be stamped with the meta-data by-which
     * the tag was ultimately accepted or rejected for linking.
     */
    public static class TagScanMetaData {
        /**
         * The lower-cased MAC from onLeScan. equals and hashCode dereference it, so it must be
         * non-null.
         */
        public String mac = null;
        public boolean activated = false;
        public boolean drivewellGeneric = false;
        public boolean linkmeBeacon = false;

        /**
         * Both reasons start as NONE. recordLinkingReason and recordRejectionReason later
         * overwrite them in place on the record kept in scanMetaByMac.
         */
        public TAG_REASON_FOR_LINKING linkingReason = TAG_REASON_FOR_LINKING.NONE;
        public boolean companyMatch = false;
        public boolean svrTag = false;
        public TAG_REASON_FOR_REJECTION rejectionReason = TAG_REASON_FOR_REJECTION.NONE;

        public TagScanMetaData(String mac) {
            this.mac = mac;
        }
        public static TagScanMetaData fromMac(String mac){
            return new TagScanMetaData(mac);
        }

        /**
         * Each private mark or set method changes this record and returns it for chaining. Each
         * public static twin only delegates, taking the record as an argument.
         */
        private TagScanMetaData markActivated() {
            this.activated = true;
            return this;
        }
        public static TagScanMetaData markActivatedTag(TagScanMetaData scanMeta){
            return scanMeta.markActivated();
        }

        private TagScanMetaData markDrivewellGenericFlag(){
            this.drivewellGeneric = true;
            return this;
        }
        public static TagScanMetaData markDrivewellGeneric(TagScanMetaData scanMeta){
            return scanMeta.markDrivewellGenericFlag();

        }

        private TagScanMetaData markLinkmeBeaconFlag() {
            this.linkmeBeacon = true;
            return this;
        }
        public static TagScanMetaData markLinkmeBeacon(TagScanMetaData scanMeta){
            return scanMeta.markLinkmeBeaconFlag();
        }

        private TagScanMetaData setRejectionReason(TAG_REASON_FOR_REJECTION reason) {
            this.rejectionReason = reason;
            return this;
        }
        public static TagScanMetaData withRejectionReason(TagScanMetaData scanMeta,TAG_REASON_FOR_REJECTION reason){
            return scanMeta.setRejectionReason(reason);
        }

        private TagScanMetaData setLinkingReason(TAG_REASON_FOR_LINKING reason) {
            this.linkingReason = reason;
            return this;
        }
        public static TagScanMetaData withLinkingReason(TagScanMetaData scanMeta,TAG_REASON_FOR_LINKING reason){
            return scanMeta.setLinkingReason(reason);
        }

        private TagScanMetaData markCompanyMatchFlag() {
            this.companyMatch = true;
            return this;
        }
        public static TagScanMetaData markCompanyMatch(TagScanMetaData scanMeta){
            return scanMeta.markCompanyMatchFlag();
        }

        private TagScanMetaData markSvrTagFlag() {
            this.svrTag = true;
            return this;
        }

        public static TagScanMetaData markSvrTag(TagScanMetaData scanMeta){
            return scanMeta.markSvrTagFlag();
        }

        @Override
        public boolean equals(Object o) {
            // Compares every field, the two reasons included. A record that already has a recorded
            // reason therefore differs from a fresh record for the same MAC.
            if (this == o) return true;
            if (!(o instanceof TagScanMetaData)) return false;
            TagScanMetaData that = (TagScanMetaData) o;
            if (this.activated != that.activated) return false;
            if (this.drivewellGeneric != that.drivewellGeneric) return false;
            if (this.linkmeBeacon != that.linkmeBeacon) return false;
            if (this.companyMatch != that.companyMatch) return false;
            if (this.svrTag != that.svrTag) return false;
            if (!this.mac.equals(that.mac)) return false;
            if (this.linkingReason != that.linkingReason) return false;
            return this.rejectionReason == that.rejectionReason;
        }

        @Override
        public int hashCode() {
            // Combines the same fields as equals with the multiply-by-31 pattern, which keeps
            // hashCode consistent with equals.
            int result = mac.hashCode();
            result = 31 * result + (activated ? 1 : 0);
            result = 31 * result + (drivewellGeneric ? 1 : 0);
            result = 31 * result + (linkmeBeacon ? 1 : 0);
            result = 31 * result +  linkingReason.hashCode();
            result = 31 * result + (companyMatch ? 1 : 0);
            result = 31 * result + (svrTag ? 1 : 0);
            result = 31 * result + rejectionReason.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Builds the key=value line that is logged whenever a record is stored or one of its
            // reasons changes.
            return String.format("{scanned_mac_address=%1$s, tag_is_activated=%2$s, is_drivewell_generic_tag=%3$s, is_linkme_beacon=%4$s, tag_matches_company=%5$s, is_svr_tag=%6$s, reason_rejected=%7$s, reason_for_linking=%8$s}",
                this.mac,this.activated, this.drivewellGeneric, this.linkmeBeacon, this.companyMatch, this.svrTag, this.rejectionReason.name(), this.linkingReason.name() );
        }
    }
    /**
     * Holds one record per MAC for the current scan. Every stopTagScan empties it, so a reason
     * recorded after a stop finds no entry and is only logged.
     */
    public final Map<String, TagScanMetaData> scanMetaByMac = new HashMap<>();

    /**
     * Reasons why a tag will be considered as potential for linking
     */
    enum TAG_REASON_FOR_LINKING {
        /**
         * EXCEEDS_REQUIRED_SIGNAL_STRENGTH is recorded when evaluateScannedTags picks a tag.
         * SERVER_VALIDATES_TAG_CAN_BE_LINKED follows if the server approves that tag.
         */
        EXCEEDS_REQUIRED_SIGNAL_STRENGTH, SERVER_VALIDATES_TAG_CAN_BE_LINKED,
        NONE,

    }
    /**
     * Reasons why a tag was excluded from linking.
     */
    enum TAG_REASON_FOR_REJECTION {
        /**
         * Grouped by where each reason arises: scan filtering and timing, the server's link-state
         * answer, GATT service discovery and the challenge read, and backend reachability.
         */
        UNKNOWN_TAG, SCANNING_WAS_STOPPED, TAG_LINKING_WAS_STOPPED, LOCAL_TAG_SCAN_TIMEOUT, GLOBAL_SCAN_TIMEOUT, ANOTHER_TAG_FOUND_WITH_STRONGER_SIGNAL, INSUFFICIENT_SIGNAL_STRENGTH,

        SERVER_REJECTION_ALREADY_LINKED, SERVER_REJECTION_UNKNOWN_ERROR,

        CANNOT_FIND_TAG_SERVICES, FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG, ERROR_RECEIVING_CHALLENGE_FROM_TAG,

        ERROR_REACHING_BACKEND,
        NONE
    }

    /**
     * onLeScan calls this for every advertisement, before deciding whether to pass the
     * advertisement on.
     */
    private void storeInitialScanState(TagScanMetaData tagScanMetaData){

        // compare equality before assuming this is a new entry.
        if (!tagScanMetaData.equals(this.scanMetaByMac.get(tagScanMetaData.mac))){
            CLog.i(sTag,"Initial tag scan state: "+tagScanMetaData.toString());
            scanMetaByMac.put(tagScanMetaData.mac,tagScanMetaData);
        }
    }

    // --------------- START: app-facing API methods ---------------

    public void beginLinkingTag(VehicleTagLinkingListener delegate, Long shortVehicleId) {
        // Passes a null target MAC, so any qualifying tag can be selected.
        this.beginLinkingTag(delegate,shortVehicleId,null);
    }

    /**
     * Start linking to a tag.
     */
    public synchronized void beginLinkingTag(VehicleTagLinkingListener delegate, Long shortVehicleId, String targetMacAddress)
    {
        // Looks the vehicle up locally. If none is found, the Vehicle overload rejects the null
        // with IllegalArgumentException.
        Vehicle vehicle = vehicleDb.getVehicle(shortVehicleId);
        beginLinkingTag(delegate, vehicle, targetMacAddress);
    }

    /**
     * Start linking to a tag.
     */
    public void beginLinkingTag(VehicleTagLinkingListener delegate, Vehicle pendingVehicle){
        // Uses the vehicle's currently linked MAC as the target, so only that tag can be selected.
        // A vehicle without a tag gives a null target, and then any tag qualifies.
        beginLinkingTag(delegate, pendingVehicle, pendingVehicle.tagMacAddress);
    }

    /**
     * Begin the process of linking the given Vehicle with a device with the targetMacAddress
     * @param targetMacAddress that the user wishes to link to the pending Vehicle.
     */
    public synchronized void beginLinkingTag(VehicleTagLinkingListener delegate, final Vehicle pendingVehicle, String targetMacAddress)
    {
        // All validation runs before any state changes, so a bad call leaves a running session
        // untouched.
        if (delegate == null)
            throw new IllegalArgumentException("delegate must not be null");
        if (pendingVehicle == null)
            throw new IllegalArgumentException("pendingVehicle must not be null");
        Long pendingVehicleId = pendingVehicle.shortVehicleId;
        if (pendingVehicleId == null)
            throw new IllegalArgumentException("shortVehicleId must not be null");
        CLog.i(sTag, "Starting beginLinkingTag for shortVehicleId: " + pendingVehicleId);

        // A call made while a session is live tears that session down first, stopping its scan and
        // closing its GATT connection, before the new listener is installed.
        if (listener != null){
            finishLinkingTag();
        }

        listener = delegate;
        this.pendingVehicleId = pendingVehicleId;
        this.targetMacAddress = targetMacAddress; // may be null. Indicates that any tag could be linked
        // Kept so restorePrevTag can relink this MAC if activating the new tag fails.
        this.prevLinkMacAddress = pendingVehicle.tagMacAddress;
        this.linkConfirmed = false;

        // Background scanning stays paused for the whole session. Only finishLinkingTag resumes
        // it.
        scanBootstraper.pauseScanning();
        // startScanning returns false only when no Bluetooth adapter is available.
        // reportNoTagFound then sends a not-found error to the new listener.
        if (!startScanning()) { // start a background (re-)scan.
            reportNoTagFound();
        }
    }

    /**
     * Confirm linking of the tag that was found by scanning.
     */
    public void confirmLinkingTag()
    {
        // The inactive-tag path reads a challenge from the tag over GATT, so it runs on a new
        // thread. The active-tag path only sends a network request with a null challenge. For an
        // inactive tag, the confirm callback comes only after service discovery has created
        // tagAuthorizer.
        synchronized (this) {
            if (listener == null || pendingScannedTag == null)
                return;
            // Cleared so that finishLinkingTag does not put a tag the user accepted under a scan
            // timeout.
            linkConfirmed = false;
            if (pendingScannedTag.isNewInactiveUUID) {
                CLog.i(sTag, String.format("confirmLinkingTag found inactive tag %s",pendingScannedTag));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        readChallengeAndSetVehicleTag();
                    }
                }).start();
            }
            else {
                CLog.i(sTag, String.format("confirmLinkingTag found active tag %s", pendingScannedTag));
                linkVehicleToTag(new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac, null));
            }
        }
    }

    /**
     * Stop scanning for/linking to tags.
     */
    public void finishLinkingTag()
    {
        // A tag that was offered through the confirm callback but then neither confirmed nor
        // failed (linkConfirmed still true) is ignored by later scans for the configured number of
        // seconds. startScanTimeout does nothing when that setting is 0.
        synchronized (this) {
            CLog.i(sTag, String.format("Received finishLinkingTag. Linking state: bluetoothGatt=%s, pendingVehicleId=%s, pendingScannedTag=%s",
                    this.bluetoothGatt, pendingVehicleId, this.pendingScannedTag));

            // Scanning stops before the connection is closed and the fields are reset, so no new
            // scan results are added while the session is being cleared.
            stopTagScan(); // stop any active scans
            if (bluetoothGatt != null) {
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
            }

            // Start the scan timeout for the confirmed tag.
            if (linkConfirmed && this.pendingScannedTag != null){startScanTimeout(this.pendingScannedTag.mac);
            }

            // Every session field goes back to its initial value. The null guards elsewhere then
            // treat late callbacks from this session as stale.
            restoringPrevTag = false;
            this.tagAuthorizer = null;
            this.commandCharacteristic = null;
            this.listener = null;
            this.pendingVehicleId = null;
            this.scanStartTimeMs = null;
            this.scannedTags = null;
            this.pendingScannedTag = null;
            this.tagAccess = null;
            this.bluetoothGatt = null;
            this.connectionHandler = null;
            this.beepSupported = null;
            this.blinkSupported = null;
            this.prevLinkMacAddress = null;
            this.linkConfirmed = false;
            // Pairs with pauseScanning in beginLinkingTag.
            scanBootstraper.resumeBtScan();
        }
    }
    /**
     * selectively trigger green blink or beep pattern on tag device
     * @param green true to blink green.
     * @param beep true to beep.
     */
    public void indicateLinkingTag(boolean green, boolean beep)
    {
        // Returns silently unless a GATT session exists and the server's support flags are known.
        // A tag linked without connecting never gets a tagAccess, so this method does nothing for
        // it.
        if (listener == null || tagAccess == null|| pendingScannedTag == null || beepSupported == null || blinkSupported == null){
            return;
        }
        CLog.i(sTag,   String.format("Received indicateLinkingTag: Requested: {blink=%s, beep=%s} Available: {blink=%s, beep=%s}", green, beep, blinkSupported, beepSupported));
        // Asking for an indication the server says the tag lacks is an error. In that case nothing
        // is written, even if the other requested indication is supported.
        if ((green && !blinkSupported) || (beep && !beepSupported)){
            reportLinkingError(VehicleTagLinkingError.ERROR_UNSUPPORTED_INDICATION_MODE);
            return;
        }
        // One two-byte buffer is reused for both commands: the beep bytes overwrite the blink
        // bytes after the blink write has returned.
        byte[] command = new byte[2];

        if (green) {
            command[0] = 0x13;
            command[1] = 0x01;

            // A failed blink write returns at once, so the beep is not attempted.
            if (!tagAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated)) {
                reportLinkingError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                return;
            }
            CLog.i(sTag, "Sent blink command bytes: " + StringUtils.getHex(command));
        }
        // When both flags are set, the tag receives two separate authenticated writes, blink
        // first.
        if (beep) {
            command[0] = 0x14;
            command[1] = 0x00;
            if (!tagAccess.write(commandCharacteristic, command, TagSynchronousAccess.WriteMode.Authenticated)) {
                reportLinkingError(VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
            }
            else {
                CLog.i(sTag, "Sent beep command bytes: " + StringUtils.getHex(command));
            }
        }
        return;
    }

    /**
     * Performs network query to the server to link the given
     * shortVehicleId with the given tag MAC address.
     */
    public void linkVehicleToTag(SetVehicleTagRequest request) {

        // This observer handles both a new link and the relink started by restorePrevTag.
        // restoringPrevTag tells the two apart.
        vehicleDb.linkVehicleToTag(request, new Observer<SetVehicleTagResponse>() {

            @Override
            public void onSubscribe(Disposable d) {}

            @Override
            public void onNext(SetVehicleTagResponse data) {
                // If the session ended before the reply, handleNetworkError receives a null error
                // and reports nothing, because it or reportLinkingError returns on the same null
                // fields.
                if (pendingScannedTag == null || pendingVehicleId == null){
                    forwardError(VehicleTagLinker.this, null); // nulls shouldn't get here.
                    return;
                }
                else if (restoringPrevTag){
                    // A successful relink of the previous tag is still reported to the app as an
                    // activation failure, because the tag the app chose did not end up linked.
                    CLog.i(sTag, "Successfully restored prev tag: " + data.tagMacAddress);
                    // the new tag could not be activated; the old tag is linked again.
                    forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
                    return;
                }
                // device successfully linked to backend

                if (pendingScannedTag.isNewInactiveUUID){
                    // need to activate the device. Execute the activation instructions.
                    try {
                        // Each server instruction's Base64 data field is decoded and written in
                        // order. The first failed write, or any exception such as one from bad
                        // Base64, ends with a write error and leaves the remaining instructions
                        // unsent.
                        for (Map<String,String> cmd : data.instructions) {
                            byte[] command = Base64.decode(cmd.get("data"), Base64.NO_WRAP);
                            if (!tagAccess.write(commandCharacteristic, command,TagSynchronousAccess.WriteMode.Authenticated)) {
                                forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                                return;
                            }
                        }
                    }
                    catch (Exception e) {
                        forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.ERROR_WRITE_TO_TAG_FAILED);
                        return;
                    }
                    // wait 1 second before checking authorization
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After a one-second delay on the main looper, the work moves to a new
                            // thread, so checkAuthorizeComplete talks to the tag off the main
                            // thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    checkAuthorizeComplete();
                                }
                            }).start();
                        }
                    }, 1000);
                }
                else {
                    // An already active tag needs no commands, so linking is complete as soon as
                    // the server accepts it.
                    sendLinkingComplete();
                }
            }

            @Override
            public void onError(Throwable e){
                if (pendingScannedTag == null || pendingVehicleId == null){
                    forwardError(VehicleTagLinker.this, null); // nulls shouldn't get here.
                }
                else if (restoringPrevTag){
                    // Both outcomes of a relink attempt, success and failure, are reported as
                    // ERROR_ACTIVATION_COMMANDS_FAILED.
                    CLog.i(sTag, "Probably failed to restore old tag: " + prevLinkMacAddress);
                    // the new tag is linked, but the old tag failed to restore.
                    forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.ERROR_ACTIVATION_COMMANDS_FAILED);
                }
                else {
                    // Any other failure goes to handleNetworkError, which maps server error
                    // messages to linking errors.
                    forwardError(VehicleTagLinker.this, e);
                }
            }

            @Override
            public void onComplete() {}
        });
    }

    // --------------- END: app-facing API methods ---------------


    // --------------- START: high-level internal methods ---------------

    private synchronized void evaluateScannedTags(){
        // Runs for every accepted scan result, so the cutoff and the threshold below are checked
        // only when advertisements arrive. Elapsed time is truncated to whole seconds: 1999 ms
        // counts as 1.
        long elapsedMs = System.currentTimeMillis()-scanStartTimeMs;
        int elapsedSeconds = (int)(elapsedMs/1000);

        // The RSSI threshold falls by 5 per second from -55, but not below -82
        long threshold = Math.max(-55-5*elapsedSeconds, -82);


        // Threshold examples: 2 s gives -65 and 4 s gives -75. From 6 s on the floor of -82
        // applies, since -85 would be lower. After more than 8 whole seconds, every tag seen is
        // marked GLOBAL_SCAN_TIMEOUT and scanning stops with no tag selected.
        if (elapsedSeconds > 8) {
            if (scannedTags != null && scannedTags.tags.size() > 0) {
                for (ScannedTag scannedTag: scannedTags.tags){
                    recordRejectionReason(TAG_REASON_FOR_REJECTION.GLOBAL_SCAN_TIMEOUT,scannedTag.mac);
                }
            }
            stopTagScan();
            return;
        }
        // No tag is selected while elapsed whole seconds are 0 or 1, which gives nearby tags time
        // to be heard.
        if (elapsedSeconds > 1 && scannedTags != null) {
            // stop scanning when the top tag is clearly enough selected
            ScannedTag topTag = scannedTags.getHighestRssi();
            // With a target set, the target only has to be the strongest tag; its RSSI is not
            // compared. Without a target, the strongest tag must reach the threshold. Example at 3
            // s: the threshold is -70, so a top tag at -68 is selected and one at -72 is not.
            if ((targetMacAddress == null && topTag.rssi >= threshold) || topTag.mac.equals(targetMacAddress)) {
                // Scanning stops before the server check. The selected tag is held in
                // pendingScannedTag, which also keeps the duty-cycle thread from calling
                // handleNoTagScanned.
                stopTagScan();
                pendingScannedTag = topTag;
                recordLinkingReason(TAG_REASON_FOR_LINKING.EXCEEDS_REQUIRED_SIGNAL_STRENGTH,pendingScannedTag.mac);
                checkTagLinkState(pendingScannedTag);
            } else {
                // if top rssi does not exceed threshold, we can now add to the reason for rejection.
                for(ScannedTag scannedTag : scannedTags.tags){
                    // Every tag seen gets INSUFFICIENT_SIGNAL_STRENGTH, including when a target
                    // was given but a different tag is the strongest.
                    recordRejectionReason(TAG_REASON_FOR_REJECTION.INSUFFICIENT_SIGNAL_STRENGTH, scannedTag.mac);
                }
                CLog.i(sTag, "Rejected top tag with RSSI " + Integer.toString(topTag.rssi) +" searching for " + Long.toString(threshold));
            }
        }
    }


    /**
     * Runs on the duty-cycle thread after a scan window ends without a selection. It returns at
     * once if a tag was selected in the meantime or the session has ended.
     */
    private synchronized void handleNoTagScanned() {
        // if we haven't scanned a tag in the current duty cycle, link to a connected tag if there is one
        if (pendingScannedTag != null || pendingVehicleId == null)
            return;

        // The compatibility fallback is on unless the preference is explicitly set to false.
        if (!preferences.getBoolean("enable_v2_linking_compatibility_mode",true)){
            // no V2 compatibility configured.
            reportNoTagFound();
            return;
        }
        CLog.i(sTag, "Looking for connected V2 tags for compat linking...");


        // Falls back to the tag summary that TagStatusManager reports, but only when its hardware
        // major version is 2 and it fits the target.
        TagSummary lastSeenSummary = tagStatusManager.getConnectedTagSummary();
        if (lastSeenSummary != null){
            if(lastSeenSummary.hardwareVersion.major == 2){
                // use a connected V2 tag as pendingScannedTag.
                final ScannedTag compatTag = new ScannedTag(lastSeenSummary.mac, false, null, -10 );
                if (this.targetMacAddress == null || compatTag.mac.equals(this.targetMacAddress)) {
                    CLog.i(sTag, "Found connected V2 for compat linking: " + compatTag.toString());
                    pendingScannedTag = compatTag;
                    // checkTagLinkState is posted to the main looper rather than called on the
                    // duty-cycle thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            forwardScannedTagToLink(VehicleTagLinker.this,compatTag);
                        }});
                    return;
                }
            }
        }
        reportNoTagFound();
    }

    private void reportNoTagFound(){

        // Nothing is reported once the session has ended.
        if (this.pendingVehicleId == null){
            return;
        }
        // linking type scanning error
        if (targetMacAddress == null){
            reportLinkingError(VehicleTagLinkingError.SCANNING_ERROR_NO_TAGS_FOUND);
        }
        else {
            reportLinkingError(VehicleTagLinkingError.SCANNING_ERROR_TAG_NOT_FOUND);
        }

    }

    /**
     * Runs on the thread that confirmLinkingTag starts. A null pendingScannedTag means
     * finishLinkingTag ran in the meantime. In that case recordRejectionReason finds no metadata
     * and only logs, and reportLinkingError drops the error once the session fields are null.
     */
    private void readChallengeAndSetVehicleTag() {
        if (this.pendingScannedTag == null){
            recordRejectionReason(TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED, null);
            reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }
        CLog.i(sTag, "In readChallengeAndSetVehicleTag...");
        byte[] challenge;
        try {
            // A null challenge and a thrown exception lead to the same app-facing error but record
            // different rejection reasons.
            challenge = tagAuthorizer.readChallenge();
            if (challenge == null) {
                CLog.i(sTag, "Failed to read challenge");
                recordRejectionReason(TAG_REASON_FOR_REJECTION.FAILED_TO_RECEIVE_CHALLENGE_FROM_TAG, pendingScannedTag.mac);
                reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
        }
        catch(Exception e) {
            CLog.e(sTag,e.getMessage(),e);
            recordRejectionReason(TAG_REASON_FOR_REJECTION.ERROR_RECEIVING_CHALLENGE_FROM_TAG, pendingScannedTag.mac);
            reportLinkingError(VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
            return;
        }

        CLog.i(sTag, "Got challenge from " + pendingScannedTag.mac);
        // NO_WRAP keeps the encoded challenge on a single line with no line breaks.
        String challengeBase64 = Base64.encodeToString(challenge, Base64.NO_WRAP);
        linkVehicleToTag(new SetVehicleTagRequest(pendingVehicleId, pendingScannedTag.mac, challengeBase64));
    }

    /**
     * Initiate linking back to the previous tag.
     */
    private void restorePrevTag() {
        if (prevLinkMacAddress == null){
            CLog.i(sTag, "prevLinkMacAddress is null. Either this tag was not previously linked, or the previous tag has been lost");
        }
        // Set before the request so the shared observer in linkVehicleToTag reports the outcome as
        // an activation failure rather than a completed link. finishLinkingTag clears it.
        this.restoringPrevTag = true;
        linkVehicleToTag(new SetVehicleTagRequest(pendingVehicleId, prevLinkMacAddress, null));
    }

    private void connectToTag() {
        CLog.i(sTag, "Trying to connect to found tag "+pendingScannedTag.mac);
        connectionHandler = new ConnectionStateHandler();
        // autoConnect is true, so Android keeps trying to connect in the background rather than
        // failing after one direct attempt. Progress arrives in ConnectionStateHandler.
        bluetoothGatt = pendingScannedTag.device.connectGatt(null, true, connectionHandler);
        // TagSynchronousAccess is bound to this GATT handle. ConnectionStateHandler passes read
        // and write completions on to it.
        tagAccess = new TagSynchronousAccess();
        tagAccess.init(pendingScannedTag.mac,bluetoothGatt);
    }

    private boolean startScanning() {

        // Rebuilt from configuration on every call. A null company-ID list leaves only the
        // optional extra UUID.
        this.scanFilterUuids = new ArrayList<>();
        StringBuilder uuidDesc = new StringBuilder();
        List<Short> tagCompanyIds = configuration.getTagCompanyIds();
        if (tagCompanyIds != null) {
            for (short tagCompanyId : tagCompanyIds) {
                byte[] uuid = TagUtils.getCompanyUuid(tagCompanyId);
                scanFilterUuids.add(uuid);
                // The first entry is prefixed with a colon and later ones with a comma, so the log
                // line lists every company ID and UUID after "startScanning:".
                if (uuidDesc.length() > 0) {
                    uuidDesc.append(", ");
                    uuidDesc.append("tag_company_id=" + tagCompanyId + " uuid=" + StringUtils.getHex(uuid));
                } else {
                    uuidDesc.append(": tag_company_id=" + tagCompanyId + " uuid=" + StringUtils.getHex(uuid));
                }
            }
        }

        CLog.i(sTag, "startScanning" + uuidDesc.toString());

        // This extra UUID is appended after the log line is written, so it does not appear in the
        // log.
        if (TagUtils.isDiscoveryInsureApp(context)) {
            scanFilterUuids.add(TagConstants.DI_UUID);
        }

        // Sets a fresh result set, start time and callback for this session. They are set before
        // the adapter check, so they exist even when false is returned.
        scannedTags = new ScannedTags();
        scanStartTimeMs = System.currentTimeMillis();
        scanCallback = new LeScanHandler();
        bluetoothAdapter = TagUtils.getAdapter(context);
        if (bluetoothAdapter == null) {
            return false;
        }
        //disconnect from connected tag
        boolean wasConnected = TagController.isConnected();
        if (wasConnected) {
            CLog.w(sTag, "Disconnected immediately before scanning for tags");
            tagController.disconnectTag();
        }

        dutyCycleThread = new Thread(new DutyCycleTask(wasConnected));

        dutyCycleThread.start();
        return true;
    }

    /**
     * Scans for one window of the configured length, then stops and, if nothing was selected,
     * falls back to handleNoTagScanned. stopTagScan interrupts this same thread, so
     * Thread.interrupted() is true at the next loop check and the loop ends after its first
     * window.
     */
    private class DutyCycleTask implements Runnable {
        public final boolean extendedWindow;

        public DutyCycleTask(final boolean extendedWindow) {this.extendedWindow = extendedWindow;}

        @Override
        public void run() {
            Thread.currentThread().setName("BluetoothDutyCycleThread");
            InternalConfiguration inC = InternalConfiguration.get(context);
            // Example: a configured 10 s gives a 10000 ms window, or 15000 ms when a tag had to be
            // disconnected before scanning.
            long tagActivationScanningTimeoutMs = inC.getTagActivationScanningTimeoutSec()*1000L + (extendedWindow? 5000L: 0L);
            CLog.di(sTag, "BluetoothDutyCycleTask", "tagActivationScanningTimeoutMs=" + tagActivationScanningTimeoutMs);
            try {
                while (!Thread.interrupted()) {
                    CLog.i(sTag, "BluetoothDutyCycleThread on");
                    // Scans with no UUID filter; LeScanHandler does all the filtering by hand.
                    bluetoothAdapter.startLeScan(scanCallback);
                    // An interrupt from stopTagScan on another thread, such as when a tag is
                    // selected or the session ends, wakes this sleep and exits through the catch.
                    Thread.sleep(tagActivationScanningTimeoutMs);
                    CLog.i(sTag, "BluetoothDutyCycleThread off");
                    stopTagScan();
                    if (pendingScannedTag == null) {
                        handleNoTagScanned();
                    }
                }
            } catch (InterruptedException e) {
                CLog.i(sTag, "BluetoothDutyCycleThread " + e.getMessage());
            }
        }
    }

    /**
     * Stops both the window thread and the adapter scan, then drops the results and the per-MAC
     * metadata. Scan callbacks that arrive afterwards find scannedTags null and are rejected.
     * Called from the scan callback, the duty-cycle thread and finishLinkingTag.
     */
    private void stopTagScan() {
        CLog.i(sTag, "stopTagScan");
        if (dutyCycleThread != null) {
            dutyCycleThread.interrupt();
        }
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        scanCallback = null;
        scannedTags = null;
        // drop the scan meta-data of this duty cycle
        scanMetaByMac.clear();
    }

    /**
     * Refreshes the user's vehicles after a link completes. The result is only logged and does not
     * affect the session.
     */
    private void syncVehicles(){
        /* sync user vehicles with the server */
        vehicleDb.getVehicles(new Observer<Vehicles>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Vehicles data) {
                CLog.i(sTag, "Synced vehicles from backend upon linking tag with vehicles " + data.toString());
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(sTag, "Unable to sync vehicles from backend upon linking tag ", e);
            }

            @Override
            public void onComplete() {}
        });
    }

    // --------------- END: high-level internal methods ---------------


    // --------------- START: intermediate methods ---------------

    protected class ConnectionStateHandler extends BluetoothGattCallback {
        public ConnectionStateHandler() {}

        /**
         * On connect, this starts service discovery. A disconnect is only logged and does not end
         * the session.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(sTag, "Connected. Discovering services...");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.i(sTag, "Received GATT Disconnect for tag: " + gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            // Without the tag service, the tag is rejected and the app gets a read error. The
            // connection stays open until finishLinkingTag closes it.
            BluetoothGattService tagService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
            if (tagService == null) {
                CLog.e(sTag, "Cannot find tag service",null);
                forwardRejection(VehicleTagLinker.this, TAG_REASON_FOR_REJECTION.CANNOT_FIND_TAG_SERVICES,pendingScannedTag.mac);
                forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.ERROR_READ_FROM_TAG_FAILED);
                return;
            }
            // Both characteristics are looked up by fixed UUID and may be null if the service
            // lacks them. TagAuthorizer is built from the auth characteristic and the shared
            // tagAccess.
            commandCharacteristic = tagService.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
            authCharacteristic = tagService.getCharacteristic(UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce"));
            tagAuthorizer = new TagAuthorizer(context,gatt.getDevice().getAddress(),authCharacteristic,tagAccess);
            CLog.i(sTag, "Finished service discovery");
            // For an inactive tag, this is where the app is asked to confirm. It carries the
            // server's beep and blink support, which checkTagLinkState stored before connecting.
            forwardLinkingConfirm(VehicleTagLinker.this,beepSupported,blinkSupported);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The field is read once into a local, so a concurrent finishLinkingTag that nulls it
            // cannot change it between the check and the call.
            TagSynchronousAccess ta = tagAccess;
            if (ta != null) {
                ta.writeNotify(characteristic, status);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            TagSynchronousAccess ta = tagAccess;
            if (ta != null) {
                ta.readNotify(characteristic, status);
            }
            super.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    /**
     * Checks each advertisement's UUID in bytes 9 to 24 of the scan record against a fixed
     * sequence: the inactive UUID, the generic active UUID, the SVR UUIDs, the beacon UUID and
     * finally the configured company UUIDs. The first match wins. Only matching advertisements
     * reach addScannedTag, but every advertisement gets a metadata record.
     */
    private class LeScanHandler implements BluetoothAdapter.LeScanCallback {
        public LeScanHandler() {}

        @Override
        public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Lower-cased with a fixed locale, so the same device always maps to the same key in
            // scanMetaByMac and scanTimeoutsByMac.
            String mac = device.getAddress().toLowerCase(Locale.US);

            boolean passedUuidFilter = false;

            TagScanMetaData tagScanMetaData = TagScanMetaData.fromMac(mac);

            // first check: does the scan record carry the inactive tag UUID?
            boolean stickezTag = true;
            // The 16-byte UUID is read from bytes 9 to 24 of the scan record. A full match with
            // INACTIVATE_UUID accepts the tag without marking it activated.
            for (int i=0; i<16; i++){
                if(scanRecord[9+i]!= TagConstants.INACTIVATE_UUID[i]) {
                    stickezTag = false;
                    break;
                }
            }
            // Anything other than the inactive UUID is marked activated in the metadata, whichever
            // later check matches it, and even if none does.
            if (!stickezTag){
                tagScanMetaData.markActivated();
                stickezTag = true;
                //Also check for known active UUIDs:

                for (int i=3; i<15; i++){
                    // Only positions 3 to 14 are compared with the generic UUID. Position 0 is
                    // checked just below against three allowed values, and positions 1, 2 and 15
                    // are not checked at all.
                    if(scanRecord[9+i]!=TagConstants.DRIVEWELL_GENERIC_UUID[i]) {
                        stickezTag = false;
                        break;
                    }
                }
                if (stickezTag){
                    if (scanRecord[9]!=(byte)0x34  && scanRecord[9]!=(byte)0x35 && scanRecord[9]!=(byte)0x36)
                        stickezTag = false;
                }
                if (stickezTag) {
                    passedUuidFilter = true;
                    tagScanMetaData.markDrivewellGenericFlag();
                }
            }
            else {
                passedUuidFilter = true;
            }


            // next: check for SVR tag.
            boolean svrTag = !passedUuidFilter;

            // Matches byte by byte. Position 1 must equal one fixed value, and every other
            // position up to 14 may match the active, parked or inactive SVR constant
            // independently of the others. Position 15 is not compared.
            if (!passedUuidFilter) {
                for (int i = 0; i < 15; i++) {
                    if (i == 1) {
                        if (scanRecord[9 + i] != (byte) 0xe3) {
                            svrTag = false;
                            break;
                        }
                    } else if (scanRecord[9 + i] != TagConstants.SVR_UUID_ACTIVE[i]
                            && scanRecord[9 + i] != TagConstants.SVR_UUID_PARKED[i]
                            && scanRecord[9 + i] != TagConstants.SVR_UUID_INACTIVE[i]) {
                        svrTag = false;
                        break;
                    }
                }
            }

            if (svrTag){
                passedUuidFilter = true;
                tagScanMetaData.markSvrTagFlag();
            }

            // next: check for LinkMe Beacon
            boolean linkmeBeacon = !passedUuidFilter;

            // Tried only when no earlier check matched; all 16 bytes must equal the beacon UUID.
            if (!passedUuidFilter) {
                for (int i = 0; i < 16; i++) {
                    if (scanRecord[9 + i] != TagConstants.LINKME_UUID[i]) {
                        linkmeBeacon = false;
                        break;
                    }
                }
            }

            if (linkmeBeacon){
                passedUuidFilter = true;
                tagScanMetaData.markLinkmeBeaconFlag();
            }

            // next: check for tag_company_id's

            if (!passedUuidFilter) {
                // Each configured company UUID is compared over all 16 bytes, and the first match
                // ends the search.
                if (VehicleTagLinker.this.scanFilterUuids.size() > 0) {
                    for (int index = 0; index < VehicleTagLinker.this.scanFilterUuids.size(); index++) {
                        byte[] uuid = scanFilterUuids.get(index);
                        byte[] advData = new byte[TagConstants.DRIVEWELL_GENERIC_UUID.length];
                        for (int i = 0; i < 16; i++) {
                            advData[i] = scanRecord[9 + i];
                        }

                        boolean isTag = true;
                        for (int i = 0; i < 16; i++) {
                            if (scanRecord[9 + i] != uuid[i]) {
                                isTag = false;
                                break;
                            }
                        }
                        if (isTag) {
                            passedUuidFilter = true;
                            tagScanMetaData.markCompanyMatchFlag();
                            break;
                        }
                    }
                }
            }
            // The UNKNOWN_TAG reason is kept in the metadata; otherwise the advertisement is
            // ignored.
            if (!passedUuidFilter){
                // UUID did not match any known tag. May be a neighbouring device.
                tagScanMetaData.setRejectionReason(TAG_REASON_FOR_REJECTION.UNKNOWN_TAG);
            }

            storeInitialScanState(tagScanMetaData);

            if (passedUuidFilter) {
                // The activated value passed on comes from the last byte of the UUID window. It is
                // independent of the activated flag set in the metadata above.
                boolean activated = scanRecord[24] == (byte) 0x96;
                forwardScanResult(VehicleTagLinker.this, mac, activated, device, rssi);
            }
        }
    }

    /**
     * Add an accepted scan result to the list of scannedTags
     */
    private void addScannedTag(String macAddress, boolean activated, BluetoothDevice device, int rssi) {
        // Built before the checks below so it can be logged; a rejected result discards it.
        ScannedTag scannedTag = new ScannedTag(macAddress, activated, device, rssi);
        CLog.i(sTag, "scannedTag=" + scannedTag);

        //fail if we are no longer trying to link
        if (scannedTags == null) {
            recordRejectionReason(TAG_REASON_FOR_REJECTION.SCANNING_WAS_STOPPED,macAddress);
            return;
        }
        // A tag still under a scan timeout from an earlier session is dropped here, before it can
        // be selected.
        if (isScanTimedOut(scannedTag.mac)) {
            recordRejectionReason(TAG_REASON_FOR_REJECTION.LOCAL_TAG_SCAN_TIMEOUT, macAddress);
            return;
        }
        // Every accepted result triggers an evaluation, so how soon a tag is selected depends on
        // how often advertisements arrive.
        scannedTags.add(scannedTag);
        evaluateScannedTags(); // check to see if we should stop scanning
    }

    /**
     * Record why the tag was selected for linking
     */
    private void recordLinkingReason(TAG_REASON_FOR_LINKING reason, String mac) {
        // Updates and logs only when the reason changes. If the map has no entry, for example
        // after stopTagScan has cleared it, a warning is logged instead.
        TagScanMetaData scanMetaData = scanMetaByMac.get(mac);
        if (scanMetaData == null) {
            CLog.w(sTag,"Tag selected for linking: "+mac+" "+ reason);
        }
        else {
            if (scanMetaData.linkingReason != reason){
                scanMetaData.linkingReason = reason;
                CLog.i(sTag,"Tag selected for linking: "+mac+" "+ scanMetaData.toString());
            }
        }
    }


    private void recordRejectionReason(TAG_REASON_FOR_REJECTION reason, String mac) {
        // Works like recordLinkingReason. A later reason overwrites an earlier one, so the record
        // keeps only the most recent rejection.
        TagScanMetaData scanMetaData = scanMetaByMac.get(mac);
        if (scanMetaData == null) {
            CLog.i(sTag,"(missing tag scan meta-data) Tag rejected for linking: "+mac+" "+ reason);
        }
        else {
            if (scanMetaData.rejectionReason != reason){
                scanMetaData.rejectionReason = reason;
                CLog.i(sTag,"Tag rejected for linking: "+mac+" "+ scanMetaData.toString());
            }
        }

    }

    /**
     * Checks whether scans from the given mac address are still being ignored.
     * An expired timeout is removed.
     * @return true if tag should be ignored.
     */
    private boolean isScanTimedOut(String macAddress) {
        // Example: a 30 s timeout started at Clock.now() = 1000 stores 31000. A scan at 31000 is
        // still ignored; one at 31001 is accepted and removes the entry.
        if (scanTimeoutsByMac.containsKey(macAddress)) {
            Long timeout = scanTimeoutsByMac.get(macAddress);
            if (Clock.now() > timeout){
                scanTimeoutsByMac.remove(macAddress); // remove this timeout
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Ignore scans from the given mac address for the configured number of seconds.
     * @return true when timeout is actually initiated
     */
    private boolean startScanTimeout(String macAddress) {
        // The preference is stored as a string, and a non-numeric value makes Integer.parseInt
        // throw NumberFormatException. The default "0" disables timeouts.
        int seconds = Integer.parseInt(preferences.getString("tag_activation_negative_indication_timeout_seconds","0"));
        if (seconds == 0){
            return false;
        }
        else if (seconds > 0){
            // Stores an absolute expiry time. Example: 20 s at Clock.now() = 5000 gives 25000.
            long timeout_millis = Clock.now()+seconds*1000;
            CLog.i(sTag, String.format(Locale.US,"Scan timing out %s until %d",macAddress, timeout_millis));
            scanTimeoutsByMac.put(macAddress, timeout_millis);
            return true;
        }
        else{
            CLog.e(sTag,String.format(Locale.US,"Got a bad value for scan timeout seconds: %d",seconds),null);
            return false;
        }
    }

    /** Runs on a background thread */
    private void checkAuthorizeComplete() {
        CLog.i(sTag, "in checkAuthorizeComplete...");
        // The authorization result is only logged. The activation check below, not this result,
        // decides how linking ends.
        TagAuthorizer.AuthorizeResult authorizeResult = this.tagAuthorizer.authorize();
        if (authorizeResult == TagAuthorizer.AuthorizeResult.SUCCESS) {
            CLog.i(sTag, "Successfully authorized newly linked tag");
        }
        else {
            CLog.w(sTag, "Failed to authorize newly linked tag");
        }
        // Make sure activation occurred
        if (this.tagAccess.isTagActivated()){
            CLog.i(sTag, "Tag is successfully activated");
            sendLinkingComplete(); // Linking complete
            return;
        }
        else {
            CLog.i(sTag, "Tag was not successfully activated. Restoring old tag: " + prevLinkMacAddress);
            // activation failed, link the old tag again.
            restorePrevTag();
        }
    }

    private void sendLinkingComplete() {
        // Both the direct call and the posted runnable need all three fields. The runnable checks
        // them again because finishLinkingTag may clear them before it runs.
        if (pendingScannedTag != null && pendingVehicleId != null && listener != null){
            CLog.i(sTag, String.format("Sending onTagLinkingComplete for tag %s with vehicle=%s",pendingScannedTag,pendingVehicleId));
            if (Looper.myLooper() == Looper.getMainLooper())
                listener.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
            else
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingScannedTag != null && pendingVehicleId != null && listener != null) {
                            listener.onTagLinkingComplete(pendingVehicleId, pendingScannedTag.mac);
                        }
                    }
                });
        }
        // Runs even when the notification was skipped because the session had ended.
        syncVehicles();
    }

    private void checkTagLinkState(final ScannedTag tag) {

        // Queries the server for one MAC and takes the first entry of the reply as this tag's
        // state.
        vehicleDb.getTagLinkState(new TagsLinkStateRequest(tag.mac), new Observer<TagsLinkStateResponse>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(TagsLinkStateResponse tagsLinkStateResponse) {
                // A null pendingScannedTag here means the session was finished while the request
                // was in flight.
                if (pendingScannedTag == null)
                {
                    forwardRejection(VehicleTagLinker.this, TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED,tag.mac);
                    return;
                }
                CLog.i(sTag,"onTagsLinkStateResponse " + tagsLinkStateResponse);
                // canLink is checked before isLinked. If neither is set, the result is
                // SERVER_ERROR_UNKNOWN.
                if (tagsLinkStateResponse.tags.get(0).canLink) {
                    blinkSupported = tagsLinkStateResponse.tags.get(0).supportsBlink;
                    beepSupported = tagsLinkStateResponse.tags.get(0).supportsBeep;
                    forwardLinkingReason(VehicleTagLinker.this, TAG_REASON_FOR_LINKING.SERVER_VALIDATES_TAG_CAN_BE_LINKED, pendingScannedTag.mac);
                    // An inactive tag must be connected before it can be confirmed, so its confirm
                    // callback waits for service discovery. An active tag is confirmed at once
                    // with no beep or blink, since indicateLinkingTag needs a GATT session.
                    if (pendingScannedTag.isNewInactiveUUID) {
                        connectToTag();

                    } else {
                        forwardLinkingConfirm(VehicleTagLinker.this, false, false);
                    }

                } else if (tagsLinkStateResponse.tags.get(0).isLinked){
                    forwardRejection(VehicleTagLinker.this, TAG_REASON_FOR_REJECTION.SERVER_REJECTION_ALREADY_LINKED,tag.mac);
                    forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                }
                else {
                    forwardRejection(VehicleTagLinker.this, TAG_REASON_FOR_REJECTION.SERVER_REJECTION_UNKNOWN_ERROR,tag.mac);
                    forwardLinkingError(VehicleTagLinker.this,VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (pendingScannedTag == null)
                {
                    forwardRejection(VehicleTagLinker.this, TAG_REASON_FOR_REJECTION.TAG_LINKING_WAS_STOPPED,tag.mac);
                    return;
                }
                forwardRejection(VehicleTagLinker.this, TAG_REASON_FOR_REJECTION.ERROR_REACHING_BACKEND, pendingScannedTag.mac);
                CLog.w(sTag, "onTagsLinkStateResponse " + e);
                // handleNetworkError maps AppServerResponseException messages to specific errors
                // and anything else to SERVER_ERROR_UNKNOWN.
                forwardError(VehicleTagLinker.this, e);
            }

            @Override
            public void onComplete() {}
        });
    }

    // ---------------- RESPONSE METHODS -------------------

    /**
     * Inform the client about the inability to link, due to the given error.
     */
    private void sendLinkingFailed(final VehicleTagLinkingError vehicleTagLinkingError){
        // Calls the listener on the current thread; reportLinkingError makes sure that is the main
        // thread.
        if ((pendingVehicleId == null) || (listener == null))
            return;

        CLog.i(sTag, "Sending onTagLinkingFailed with error " + vehicleTagLinkingError.toString());
        // The MAC is reported as null when no tag was selected, as with the not-found errors.
        if (pendingScannedTag == null){
            listener.onTagLinkingFailed(pendingVehicleId, null, vehicleTagLinkingError);
        }
        else {
            listener.onTagLinkingFailed(pendingVehicleId, pendingScannedTag.mac, vehicleTagLinkingError);
        }
    }
    /**
     * Inform the client on the main thread that the given linking error has occurred
     */
    private void reportLinkingError(final VehicleTagLinkingError vehicleTagLinkingError)
    {
        if ((pendingVehicleId == null) || (listener == null))
            return;
        // Clearing linkConfirmed means finishLinkingTag will not put a tag that failed after being
        // offered under a scan timeout.
        linkConfirmed = false;
        // Delivers directly when already on the main thread. Otherwise it posts, and the runnable
        // checks again the session fields that finishLinkingTag may have cleared by then.
        if (Looper.myLooper() == Looper.getMainLooper())
            sendLinkingFailed(vehicleTagLinkingError);
        else
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (pendingVehicleId != null && listener != null) {
                        sendLinkingFailed(vehicleTagLinkingError);
                    }
                }
            });
        }
    }

    /**
     * Inform the client that the linking can continue and which
     * indications the tag supports
     */
    private void sendLinkingConfirm(final boolean beep, final boolean blink){
        if (listener == null || pendingScannedTag == null)
            return;
        CLog.i(sTag, String.format("Sending onTagLinkingConfirm for tag %s with beep=%s, blink=%s",pendingScannedTag,String.valueOf(beep),String.valueOf(blink)));
        // Set on the calling thread before delivery, so finishLinkingTag sees the offer even if
        // the posted callback has not run yet.
        this.linkConfirmed = true;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onTagLinkingConfirm(pendingScannedTag.mac, beep, blink);
        }
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null && pendingScannedTag != null) {
                        listener.onTagLinkingConfirm(pendingScannedTag.mac, beep, blink);
                    }
                }
            });
        }
    }

    private void handleNetworkError(final Throwable throwable) {
        // An error for a session with no selected tag is dropped without any callback.
        if (pendingScannedTag == null)
            return;
        if (throwable == null) {
            CLog.i(sTag, "Failing with unreachable network");
            reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
        } else {
            CLog.i(sTag, "Failing with network error " + throwable);
            if (throwable instanceof AppServerResponseException) {
                AppServerResponseException apiError = (AppServerResponseException) throwable;
                // Matches exact server error strings, so errorMessage must be non-null here. Any
                // unrecognised string becomes SERVER_ERROR_UNKNOWN.
                if (apiError.errorMessage.equals("TAG_ALREADY_IN_USE")) {
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_TAG_ALREADY_LINKED);
                } else if (apiError.errorMessage.equals("UNKNOWN_TAG")) {
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN_TAG);
                } else if (apiError.errorMessage.equals("NETWORK_ERROR")) {
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE);
                } else {
                    CLog.w(sTag, "Unhandled error message " + apiError.errorMessage);
                    reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
                }
            } else {
                reportLinkingError(VehicleTagLinkingError.SERVER_ERROR_UNKNOWN);
            }
        }
    }

    /**
     *  proxy access to the instance method "recordLinkingReason"
     */
    public static void forwardLinkingReason(VehicleTagLinker receiver, TAG_REASON_FOR_LINKING reason, String mac){
        // These static forwarders let the anonymous observers, the GATT callback and the scan
        // callback call private instance methods with an explicit receiver. Each one only
        // delegates.
        receiver.recordLinkingReason(reason,mac);
    }

    /**
     *  proxy access to the instance method "sendLinkingConfirm"
     */
    public static void forwardLinkingConfirm(VehicleTagLinker receiver, boolean beep, boolean blink){
        receiver.sendLinkingConfirm(beep,blink);
    }

    /**
     *  proxy access to the instance method "reportLinkingError"
     */
    public static void forwardLinkingError(VehicleTagLinker receiver, VehicleTagLinkingError vehicleTagLinkingError){
        receiver.reportLinkingError(vehicleTagLinkingError);
    }
    /**
     *  proxy access to the instance method "checkTagLinkState"
     */
    public static void forwardScannedTagToLink(VehicleTagLinker receiver, ScannedTag scannedTag){
        receiver.checkTagLinkState(scannedTag);
    }
    /**
     *  proxy access to the instance method "addScannedTag"
     */
    public static void forwardScanResult(VehicleTagLinker receiver, String macAddress, boolean activated, BluetoothDevice device, int rssi){
        // Called from onLeScan for each advertisement that passed the UUID filter.
        receiver.addScannedTag(macAddress,activated,device,rssi);
    }
    /**
     *  proxy access to the instance method "recordRejectionReason"
     */
    public static void forwardRejection(VehicleTagLinker receiver, TAG_REASON_FOR_REJECTION reason, String macAddress){
        receiver.recordRejectionReason(reason, macAddress);
    }
    /**
     *  proxy access to the instance method "handleNetworkError"
     */
    public static void forwardError(VehicleTagLinker receiver, Throwable throwable){
        // Also reached with a null throwable from the null-state checks in linkVehicleToTag.
        receiver.handleNetworkError(throwable);
    }
    // -------------- END: RESPONSE METHODS -------------------
    // -------------- END: intermediate methods -------------------

}
