/*
 * Keeps the state of the currently connected tag and the rules for whether a tag may be connected.
 * The connected-tag summary is held in memory, loaded lazily from TagDb once, and written back
 * through TagDb on each update or clear. The whitelist lives in shared preferences with a
 * lower-cased in-memory cache. Pending connection registrations are sent to the server and each
 * success is published on a subject. Connection delays depend on the vehicle status from VehicleDb
 * and on device conditions. A single shared instance is made by get or installed by setInstance,
 * and it clears all of its state whenever the user id becomes zero or negative.
 */
package com.talvario.sdk;

import android.content.Context;

import com.talvario.sdk.internal.types.LogChunkDesc;
import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.RegisterTagConnection;
import com.talvario.sdk.internal.types.TagCompanyIdResponse;
import com.talvario.sdk.internal.types.TagConnectionRequest;
import com.talvario.sdk.internal.types.TagConnectionResponse;
import com.talvario.sdk.internal.types.TagStatus;
import com.talvario.sdk.tuple.TagScanTuple;
import com.talvario.sdk.types.CmtRuntimeException;
import com.talvario.sdk.types.TagStatusSummary;
import com.talvario.sdk.types.TagSummary;
import com.talvario.sdk.types.Vehicle;
import com.talvario.sdk.types.VehicleConnectionStatus;
import com.talvario.sdk.util.BatteryOptimizationUtils;
import com.talvario.sdk.util.DebugUtils;
import com.talvario.sdk.util.GsonHelper;
import com.talvario.sdk.util.PermissionUtils;
import com.talvario.sdk.util.Sp;

import io.reactivex.Observer;
import io.reactivex.Scheduler;

import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

// responsible for maintaining state about the current connected tag
public class TagStatusManager {

    public final CoreEnv env;
    public final TagDb tagDb;
    public final VehicleDb vehicleDb;
    /**
     * Process-wide singleton, created lazily by either get overload or replaced outright by
     * setInstance.
     */
    public static TagStatusManager instance;

    /**
     * Null means no tag is connected; filled once from tagDb by loadConnectedTagSummary, then kept
     * current by updateTagStatus and clearConnectedTag.
     */
    public TagStatusSummary connectedTagSummary; // if we're connected
    public TagStatus tagStatus;
    /**
     * Guards the one-time load; clearConnectedTag leaves it true, so after a clear the database is
     * not read again and the summary stays null.
     */
    public boolean initialized = false;
    /**
     * Lower-cased cache of the stored whitelist; null makes the next isInWhiteList reload it from
     * env preferences.
     */
    public Set<String> whitelist = null;
    /**
     * MACs already checked by isInWhiteList, so each MAC's result is logged only on its first
     * check.
     */
    public final Set<String> loggedMacs = new HashSet<>();
    public final PublishSubject<RegisterTagConnection> registerConnectionSubject = PublishSubject.create();

    /**
     * Elapsed value last written to the log by shouldDelayConnection; it is shared by all MACs,
     * not kept per MAC.
     */
    public long lastLoggedElapsedMillis = 0;
    /**
     * MAC to the elapsed-realtime start of that tag's current delay window; read and written by
     * shouldDelayConnection without locking.
     */
    public Map<String, Long> lastSeenTimes = new HashMap<>();
    private VehicleConnectionStatus getConnectionStatusForMac(String mac) {
        Vehicle vehicle = vehicleDb.getVehicle(mac);
        return getConnectionStatus(vehicle);
    }

    /**
     * Callers hold the lock already; the flag makes every call after the first a no-op, even when
     * no tag was found in the database.
     */
    private synchronized void loadConnectedTagSummary() {
        if (initialized) {
            return;
        }
        initialized = true;
        TagSummary tagSummary = tagDb.getConnectedTag();
        if (tagSummary != null) {
            connectedTagSummary = new TagStatusSummary(tagSummary);
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls build only one instance; an instance
     * set earlier by setInstance is returned unchanged.
     */
    public static synchronized TagStatusManager get(CoreEnv env) {
        if (instance == null) {
            setInstance(new TagStatusManager(env, TagDb.get(env.getContext()), VehicleDb.get(env.getContext())));
        }
        return instance;
    }

    @Deprecated
    public static synchronized TagStatusManager get(Context ctx) {
        if (instance == null) {
            // Wraps the plain Context in a DefaultCoreEnv so the rest of the class can use the
            // same env accessors as the CoreEnv overload.
            setInstance(new TagStatusManager(new DefaultCoreEnv(ctx), TagDb.get(ctx), VehicleDb.get(ctx)));
        }
        return instance;
    }

    public static synchronized void setInstance(TagStatusManager manager) {
        instance = manager;
    }

    public TagStatusManager(CoreEnv env, TagDb tagDb, VehicleDb vehicleDb) {
        this.env = env;
        this.tagDb = tagDb;
        this.vehicleDb = vehicleDb;

        // Only a warning: an enabled but empty whitelist makes isInWhiteList return false for
        // every MAC.
        if (isWhiteListEnabled() && getTagWhitelist().size() == 0) {
            CLog.w("TagStatusManager", "Whitelist is enabled but empty");
        }
        this.env.getUserManager().subscribe(new OnNextObserver<Long>() {
            @Override
            public void onNext(Long userId) {
                // A user id of zero or below wipes the whitelist cache, logged MACs, connected
                // tag, tag tables and vehicles.
                if (userId <= 0) {
                    clearAll();
                }
            }
        });
    }

    private void clearAll() {
        // Only the in-memory fields are reset under the lock; the database clears run after it is
        // released.
        synchronized (this) {
            whitelist = null;
            loggedMacs.clear();
        }
        clearConnectedTag();
        tagDb.clearTables();
        vehicleDb.deleteAll();
    }

    /**
     * Restarts the delay window for every tag, so each tag's next sighting in
     * shouldDelayConnection begins a new delay.
     */
    public void clearLastSeenTimes() {
        lastSeenTimes.clear();
    }

    public void clearConnectedTag() {
        synchronized (this) {
            connectedTagSummary = null;
            tagStatus = null;
        }
        // Runs outside the lock, after the in-memory state is already null.
        tagDb.markAllDisconnected();
    }

    public void updateTagStatus(TagStatus s) {
        synchronized (this) {
            connectedTagSummary = new TagStatusSummary(s);
            tagStatus = s;
        }
        // Stamped with Clock.now(); the in-memory summary is replaced first so readers see the new
        // tag even before the database write ends.
        tagDb.recordTagConnection(s, Clock.now());
    }

    public synchronized TagStatusSummary getConnectedTag() {
        loadConnectedTagSummary();
        return connectedTagSummary;
    }

    public String getConnectedTagMacAddress() {
        synchronized (this) {
            loadConnectedTagSummary();
            return (connectedTagSummary != null) ? connectedTagSummary.tagMacAddress : null;
        }
    }

    /**
     * Reads the database on every call instead of the cached connectedTagSummary.
     */
    public TagSummary getConnectedTagSummary() {
        return tagDb.getConnectedTag();
    }

    public synchronized TagStatus getTagStatus() {
        return tagStatus;
    }

    public TagSummary getTagSummary(String mac) {
        return tagDb.getTagSummary(mac);
    }

    public List<TagSummary> getTagSummaryList() {
        return tagDb.getTagSummaryList();
    }

    public synchronized Set<String> getTagWhitelist() {

        // Reads through Sp.get(), not env.getSp(); an absent key yields an empty set.
        return Sp.get().getStringSet("TAG_WHITELIST_KEY", new HashSet<String>());
    }

    public synchronized boolean isConnected() {
        loadConnectedTagSummary();
        return connectedTagSummary != null;
    }

    // check if the MAC address given is on the whitelist of allowed tags
    public synchronized boolean isInWhiteList(String mac) {
        // The MAC is lower-cased before lookup, so "AA:BB" and "aa:bb" match the same stored
        // entry. The enabled flag is not checked here; callers decide whether the result applies.
        if (mac == null) {
            throw new CmtRuntimeException("isInWhiteList: tagMacAddress cannot be null");
        }

        if (whitelist == null) {
            whitelist = env.getSp().getStringSet("TAG_WHITELIST_KEY", new HashSet<String>());
        }

        mac = mac.toLowerCase(Locale.US);

        boolean firstTime = !loggedMacs.contains(mac);
        if (firstTime) {
            loggedMacs.add(mac);
        }

        // An empty whitelist rejects everything, and the MAC is still marked as seen, so its later
        // non-empty result is not logged.
        if (whitelist.size() == 0) {
            return false;
        }

        boolean contains = whitelist.contains(mac);
        if (firstTime) {
            CLog.i("TagStatusManager", "isInWhiteList " + contains + " mac=" + mac);
        }

        return contains;
    }

    public synchronized boolean isWhiteListEnabled() {
        return env.getSp().getBoolean("IS_TAG_WHITELIST_ENABLED_KEY", false);
    }

    // Replace the whitelist of tags that the SDK can connect to with the given Set of MAC
    // addresses.
    public synchronized void setTagWhitelist(Set<String> mapServerResponse) {
        // Lower-cases each entry, then returns early when the result equals the stored set. For
        // example, storing {"AA:01"} saves {"aa:01"}, and a later call with {"Aa:01"} changes
        // nothing.
        if (mapServerResponse == null) {
            throw new CmtRuntimeException("setTagWhitelist: whitelist cannot be null");
        }

        // store lower-cased copies of the addresses
        Set<String> remoteMap = new HashSet<>();
        for (String mac : mapServerResponse) {
            mac = mac.toLowerCase(Locale.US);
            remoteMap.add(mac);
        }

        if (remoteMap.equals(getTagWhitelist()))
            return;

        boolean isEnabled = isWhiteListEnabled();
        CLog.i("TagStatusManager", "setTagWhitelist " + remoteMap + " isEnabled=" + isEnabled);

        // Refreshes the cache and the stored set together, so isInWhiteList sees the change
        // without a reload.
        whitelist = remoteMap;
        Sp.get().edit().putStringSet("TAG_WHITELIST_KEY", whitelist).apply();
    }

    /**
     * Writes only when the value actually changes, so repeated calls with the same flag neither
     * log nor touch preferences.
     */
    public synchronized void setWhiteListEnabled(boolean isEnabled) {
        boolean oldSetting = isWhiteListEnabled();
        if (oldSetting == isEnabled) {
            return; // no change
        }
        CLog.i("TagStatusManager", "setWhiteListEnabled: change " + oldSetting + "->" + isEnabled);
        env.getSp().edit().putBoolean("IS_TAG_WHITELIST_ENABLED_KEY", isEnabled).apply();
    }

    // true if some registration requests are still pending
    public boolean registerTags() {
        // A null list means nothing to send; an empty list also returns false, since 0 < 0 is
        // false.
        List<String> macs = tagDb.getPendingRegisterMacs();
        if (macs == null) {
            return false;
        }
        int attemptCount = 0;
        int successCount = 0;
        int failedCount = 0;
        int code = 0;
        for (String mac : macs) {

            TagConnectionRequest request = tagDb.getServerRequest(mac);
            AppServerTask<TagConnectionRequest, TagConnectionResponse> task = new AppServerTagConnectionTask(env, request);
            // Blocking request; code keeps only the last attempt's status for the summary log
            // line.
            NetworkResultStatus status = task.makeRequest();
            code = task.getCode();
            if (status == NetworkResultStatus.SUCCESS) {
                TagConnectionResponse response = task.getResponse();
                tagDb.saveServerResponse(mac, true, response);
                registerConnectionSubject.onNext(new RegisterTagConnection(request, response));
                successCount++;
            } else if (task.getCode() >= 400 && task.getCode() < 500) {
                CLog.w("TagStatusManager", "registerTags: server rejected request " + mac);
                // server is rejecting us, so just clear out the pending state
                tagDb.clearPendingRegister(mac);
                failedCount++;
            }
            attemptCount++;
        }
        if (attemptCount > 0) {
            CLog.i("TagStatusManager", "registerTags " + successCount + "/" + failedCount + "/" + attemptCount +" " + code);
        }
        // True when some attempt neither succeeded nor was rejected. Example: 3 pending, 1
        // success, 1 404, 1 timeout gives 1 + 1 < 3, so true.
        return successCount + failedCount < attemptCount;
    }

    // blocking network call
    // return true if we can connect, false if not
    public boolean queryIfConnectable(String macAddress) {
        // With no network the tag is allowed at once, without a request.
        if (!env.getConnectionManager().isNetworkAvailable()) {
            return true;
        }
        AppServerTask<Void, TagCompanyIdResponse> task = new AppServerGetTagCompanyIdTask(env, macAddress);
        NetworkResultStatus status = task.makeRequest();
        if (status != NetworkResultStatus.SUCCESS) {
            // failed to get company id. check if we have a cached value before giving up
            short cachedCompanyId = tagDb.getCompanyId(macAddress);
            // A negative cached id means nothing is stored; 0 is saved so isTagCompanyAllowed
            // later treats this tag as allowed.
            if (cachedCompanyId < 0) {
                CLog.w("TagStatusManager", "queryIfConnectable returnCode=" + task.getCode() + " mac=" + macAddress);
                // no cached value, so store 0
                tagDb.setCompanyId(macAddress, (short)0);
            }
            return true;
        }
        TagCompanyIdResponse response = task.getResponse();

        // The fresh id is cached before it is checked, so canResumeConnection and
        // isTagCompanyAllowed can use it offline.
        short companyId = response.tagCompanyId;
        tagDb.setCompanyId(macAddress, companyId);

        List<Short> knownCompanyIds = env.getConfiguration().getTagCompanyIds();
        if (knownCompanyIds != null) {
            for (Short value : knownCompanyIds) {
                // Compares short values after unboxing each Short from the configured list.
                if (companyId == value) {
                    CLog.i("TagStatusManager", "queryIfConnectable match=" + companyId);
                    return true;
                }
            }
            CLog.i("TagStatusManager", "queryIfConnectable: no match, companyId=" + companyId + " mac=" + macAddress);
            DebugUtils.toast(env.getContext(), "TagStatusManager", "Not connecting to tag " + macAddress + " (" + companyId + "), not in " + knownCompanyIds.toString(), false);
            return false;
        }

        // A null list of known company ids means no company filter is configured, so every tag
        // passes.
        return true;
    }

    public boolean canResumeConnection(String mac) {
        // Passes when the cached company id is in the configured list, or else when the vehicle's
        // status is PRIMARY_DRIVER or SECONDARY_DRIVER.
        short cachedCompanyId = tagDb.getCompanyId(mac);
        List<Short> knownCompanyIds = env.getConfiguration().getTagCompanyIds();
        if (knownCompanyIds != null) {
            for (Short value : knownCompanyIds) {
                if (cachedCompanyId == value) {
                    CLog.di("TagStatusManager", "canResumeConnection", "mac= " + mac + " companyId=" + cachedCompanyId);
                    return true;
                }
            }
        }

        VehicleConnectionStatus status = getConnectionStatusForMac(mac);
        if (status == VehicleConnectionStatus.PRIMARY_DRIVER ||
                status == VehicleConnectionStatus.SECONDARY_DRIVER) {
            return true;
        }
        CLog.di("TagStatusManager", "canResumeConnection", "status=" + status);
        return false;
    }

    // returns 0 if we should not delay, 1 if we should, -1 if the tag is not to be connected
    public int shouldDelayConnection(String mac, int rssi) {

        long tagConnectionDelayResetMillis = env.getInternalConfiguration().getTagConnectionDelayResetMillis();
        Vehicle vehicle = vehicleDb.getVehicle(mac);

        VehicleConnectionStatus connectionStatus = getConnectionStatus(vehicle);

        long delayTagConnectionMillis; // less than 0 == no connection
        switch (connectionStatus) {
            case UNKNOWN_VEHICLE:
                delayTagConnectionMillis = env.getInternalConfiguration().getTagConnectionDelayNotOnPolicy();
                break;
            case PRIMARY_DRIVER:
                delayTagConnectionMillis = env.getInternalConfiguration().getTagConnectionDelayPrimaryDriver();
                break;
            case BEFORE_START_RECORDING_DATE:
            case AFTER_EXPIRATION_DATE:
                delayTagConnectionMillis = -1;
                break;
            // Any status not listed, and SECONDARY_DRIVER, use the secondary-driver delay.
            default: // fall through
            case SECONDARY_DRIVER:
                delayTagConnectionMillis = env.getInternalConfiguration().getTagConnectionDelaySecondaryDriver();
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(mac).append(" ").append(connectionStatus);
        sb.append(" shortVehicleId=").append(vehicle != null ? vehicle.shortVehicleId : "-1").append(" ");

        // Only reachable connections are adjusted; a negative delay stays negative and the tag is
        // refused.
        if (delayTagConnectionMillis >= 0) {

            BatteryMonitor batteryMonitor = BatteryMonitor.get(env.getContext());
            boolean batteryOk = batteryMonitor.evaluateBatteryOk(true);
            boolean locationEnabled = PermissionUtils.isLocationEnabled(env.getContext());
            boolean inStandby = StandbyModeManager.get(env.getContext()).isInStandby();

            boolean isPowerSaveMode = BatteryOptimizationUtils.isInPowerSave(env.getContext());
            if (!batteryOk || !locationEnabled || inStandby || isPowerSaveMode) {
                // Raises the delay to at least the low-battery or no-location value and never
                // shortens a longer configured delay.
                delayTagConnectionMillis = Math.max(env.getInternalConfiguration().getTagConnectionDelayLowBatteryOrNoLocation(), delayTagConnectionMillis);
            }

            // add in more info about what's wrong if we're not able to transmit
            sb.append("issues=[");
            if (!batteryOk) {
                sb.append(" BATTERY ");
            }
            if (!locationEnabled) {
                sb.append(" LOCATION ");
            }
            if (inStandby) {
                sb.append(" STANDBY ");
            }
            if (isPowerSaveMode) {
                sb.append(" POWERSAVE ");
            }
            sb.append("] ");
        }

        {
            // A tag_scan entry is pushed on every call, refused tags included, recording the final
            // delay and the RSSI.
            TagScanTuple tagScanTuple = new TagScanTuple(mac, delayTagConnectionMillis, rssi);
            String jsonStr = GsonHelper.getGson().toJson(tagScanTuple, new com.google.gson.reflect.TypeToken<TagScanTuple>() {
            }.getType());
            env.getFilterEngine().pushJSONListEntry("tag_scan", jsonStr);
        }

        int delay = 0;
        if (delayTagConnectionMillis == 0) {
            // immediate detection
        } else if (delayTagConnectionMillis > 0) {
            // if >= delayTagConnectionSec have passed since the first time we saw this device,
            // then we should go ahead and connect. if < delayTagConnectionSec have passed
            // since we saw this device the first time, skip this advertisement

            long currentTime = Clock.elapsedRealtime();
            // An unseen MAC counts as seen at time 0, so elapsed equals the current elapsed
            // realtime, which normally exceeds the reset and starts a window.
            Long lastSeenTime = lastSeenTimes.containsKey(mac) ? lastSeenTimes.get(mac) : 0;
            long elapsed = currentTime - lastSeenTime;
            if (elapsed > tagConnectionDelayResetMillis) {
                // starting over
                lastSeenTimes.put(mac, currentTime);
                delay = 1;
                sb.append("SettingLastSeenTime ");
            } else if (elapsed >= delayTagConnectionMillis) {
                // at least n seconds have elapsed, so immediately connect?
                delay = 0;
                sb.append("FinishedDelay ");
            } else {
                // otherwise, delay
                delay = 1;
                sb.append("ContinuingDelay ");
            }
            // Logs elapsed only when it differs by over 10 s from the last logged value, which
            // limits log volume across repeated scans.
            long delta = elapsed - lastLoggedElapsedMillis;
            if (Math.abs(delta) > TimeUnit.SECONDS.toMillis(10)) {
                lastLoggedElapsedMillis = elapsed;
                sb.append("elapsed=").append(elapsed).append(" ");
            }
        } else {
            delay = -1;
        }
        CLog.di("TagStatusManager", "shouldDelayConnection", sb.toString() + "delay=" + delayTagConnectionMillis);
        return delay;
    }

    /**
     * Checks in order: no vehicle, then before the start-recording date, then after the expiration
     * date, then primary versus secondary driver. A null date skips its check.
     */
    private VehicleConnectionStatus getConnectionStatus(Vehicle vehicle) {
        VehicleConnectionStatus connectionStatus;
        if (vehicle == null) {
            // not associated with a vehicle
            connectionStatus = VehicleConnectionStatus.UNKNOWN_VEHICLE;
        } else {
            Date now = new Date();
            if (vehicle.startRecordingDate != null && now.getTime() < vehicle.startRecordingDate.getTime()) {
                connectionStatus = VehicleConnectionStatus.BEFORE_START_RECORDING_DATE;
            } else if (vehicle.expirationDate != null && now.getTime() > vehicle.expirationDate.getTime()) {
                connectionStatus = VehicleConnectionStatus.AFTER_EXPIRATION_DATE;
            } else {
                long userId = env.getUserManager().getUserID();
                connectionStatus = vehicle.primaryDriverShortUserId == userId
                        ? VehicleConnectionStatus.PRIMARY_DRIVER : VehicleConnectionStatus.SECONDARY_DRIVER;
            }
        }
        return connectionStatus;
    }

    /**
     * Returns the first missing chunk in the stored server response without removing it; null when
     * there is no stored response or no missing chunks.
     */
    public LogChunkDesc getNextMissingChunk(String mac) {
        TagConnectionResponse response = tagDb.loadServerResponse(mac);
        if (response == null) {
            CLog.di("TagStatusManager", "getNextMissingChunk", "no existing server response");
            return null;
        }
        List<LogChunkDesc> missingLogChunks = response.missingLogChunks;
        if (missingLogChunks == null || missingLogChunks.size() == 0) {
            CLog.di("TagStatusManager", "getNextMissingChunk", "no missing chunks");
            return null;
        }
        LogChunkDesc chunk = response.missingLogChunks.get(0);
        CLog.di("TagStatusManager", "getNextMissingChunk", "found missing chunk");
        return chunk;
    }

    public void saveLogChunk(String mac, LogChunkDesc chunk) {
        tagDb.recordPulledLogChunk(mac, chunk);
    }

    public void setTagCompanyId(String mac, short companyId) {
        tagDb.setCompanyId(mac, companyId);
    }

    public void saveConnectionRequest(TagConnectionRequest request) {
        tagDb.saveServerRequest(request);
    }

    /**
     * Saves and publishes the same way as a successful registerTags attempt, for a registration
     * answer obtained elsewhere.
     */
    public void onRegisterConnection(String mac, RegisterTagConnection object) {
        tagDb.saveServerResponse(mac, true, object.response);
        registerConnectionSubject.onNext(object);
    }

    public TagConnectionResponse getServerResponse(String mac) {
        return tagDb.loadServerResponse(mac);
    }

    public void subscribeToRegisterTagConnections(Observer<RegisterTagConnection> observer,
                                                  Scheduler scheduler) {
        // The subject sends only events emitted after subscription, delivered on the given
        // scheduler.
        registerConnectionSubject.observeOn(scheduler).subscribe(observer);
    }

    public boolean isTagCompanyAllowed(String mac) {
        // Missing (-1) and 0 are allowed; queryIfConnectable stores 0 when the server lookup
        // fails.
        short companyId = tagDb.getCompanyId(mac);
        // treat missing or 0 values as allowed by default
        if (companyId == -1 || companyId == 0) {
            return true;
        }
        List<Short> knownCompanyIds = env.getConfiguration().getTagCompanyIds();
        if (knownCompanyIds != null) {
            for (Short value : knownCompanyIds) {
                if (companyId == value) {
                    return true;
                }
            }
            return false;
        }
        // A null list of known company ids means no company filter is configured, so the tag
        // passes.
        return true;
    }
}
