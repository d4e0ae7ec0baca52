/*
 * Decodes and holds the status record that one Bluetooth tag reports, together with the tag
 * protocol's constants: service and characteristic UUIDs, command and notify codes, image states
 * and power-model costs. updateStats walks a little-endian binary payload from a LogChunk in fixed
 * field order, fills the counter fields, then estimates charge used in mAh from those counters. A
 * server reply given to setServerResponse supplies the desired firmware, Base64-encoded image,
 * CMAC, CRC, instructions and session key. firmwareUpdateReady compares the desired firmware
 * version against the one parsed from the tag. Most accessors lock the instance, so they do not
 * interleave with updateStats or setServerResponse.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Version;
import com.talvario.sdk.util.StringUtils;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;

/**
 * Status counters are public and mutable; the synchronized accessors hold the instance lock while
 * reading or writing them.
 */
public class TagStatus {
    public static final String TAG = "TagStatus";
    public static final String TAG_SERVICE_UUID = "333e15dd-3535-4076-9f89-25d62271ad95";
    public static final String TAG_AUTH_UUID = "9736cbd5-3f0c-476b-8a39-ed0c72885bce";
    public static final String TAG_RDNOTIFY_UUID = "8AC32D3F-5CB9-4D44-BEC2-EE689169F626";
    public static final String TAG_ACCEL_NOTIFY_UUID = "A5BC4B30-0D1E-4AB7-9C66-7C6E76398972";
    public static final String TAG_STREAM_CTRL_UUID = "EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C";
    public static final String TAG_AUDIO_NOTIFY_UUID = "B7374B79-12EF-4B6D-A717-EF1194B10729";

    /**
     * Bluetooth SIG base-UUID forms of the 16-bit Device Information service 0x180A and
     * characteristic 0x2A23.
     */
    public static final String TAG_INFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String TAG_INFO_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";

    public static final byte TAG_IMAGE_OK             = 0;
    public static final byte TAG_IMAGE_PENDING        = 1;
    public static final byte TAG_IMAGE_CORRUPT        = 2;
    public static final byte TAG_IMAGE_VERIFYING      = 3;
    public static final byte TAG_IMAGE_VERIFYING_2    = 4;
    public static final byte TAG_IMAGE_PENDING_FORCE  = 5;
    public static final byte TAG_IMAGE_TRANSFERRING   = 6;

    public static final byte TAG_COMMAND_STARTSEND       = 1;
    public static final byte TAG_COMMAND_SETTIME         = 2;
    public static final byte TAG_COMMAND_SELF_TEST       = 3;
    public static final byte TAG_COMMAND_SETDEVICE       = 4;
    public static final byte TAG_COMMAND_ACTIVATE        = 5;
    public static final byte TAG_COMMAND_DEACTIVATE      = 6;
    public static final byte TAG_COMMAND_RUN_BIT         = 7;
    public static final byte TAG_COMMAND_KEEPALIVE       = 16;
    public static final byte TAG_COMMAND_NOTE_VERSION    = 18;
    public static final byte TAG_COMMAND_INDICATE_LED    = 19;
    public static final byte TAG_COMMAND_INDICATE_BEEP   = 20;
    public static final byte TAG_COMMAND_POST_LOCATION   = 22;
    public static final byte TAG_COMMAND_PANIC           = 30;
    public static final byte TAG_COMMAND_ENABLE_AP       = 31;
    public static final byte TAG_COMMAND_ENABLE_AUDIO_STREAM = 32;
    public static final byte TAG_COMMAND_WIFI_MODE       = 34;
    public static final byte TAG_COMMAND_NEGOTIATION_CONTROL = 46;

    public static final byte TAG_NOTIFY_DATA       = 0;
    public static final byte TAG_NOTIFY_SYNC       = 1;
    public static final byte TAG_NOTIFY_IMPACT     = 2;
    public static final byte TAG_NOTIFY_VIBE       = 3;
    public static final byte TAG_NOTIFY_CLOSENOW   = 5;
    public static final byte TAG_NOTIFY_VIBEFINE   = 6;
    public static final byte TAG_NOTIFY_STATUS     = 7;
    public static final byte TAG_NOTIFY_PANIC      = 9;
    /**
     * As a mask this keeps the low two bits, so a masked code falls in 0..3.
     */
    public static final byte TAG_NOTIFY_MASK       = 3;

    /**
     * Bluetooth SIG Battery service 0x180F and Battery Level characteristic 0x2A19.
     */
    public static final String Battery_Service_UUID = "0000180F-0000-1000-8000-00805f9b34fb";
    public static final String Battery_Level_UUID = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * Powers of two, so several flags can be ORed into one byte and tested with AND.
     */
    public static final byte AUTH_FLAG_AUTH_REQUIRED   = 1;
    public static final byte AUTH_FLAG_INACTIVE_TAG    = 2;
    public static final byte AUTH_FLAG_AUTHENTICATED   = 4;

    public static final byte TAG_ACTIVATION_NOT_ACTIVATED = 0;
    public static final byte TAG_ACTIVATION_ACTIVATED     = 1;
    public static final byte TAG_ACTIVATION_TEST_MODE_1   = 2;
    public static final byte TAG_ACTIVATION_TEST_MODE_2   = 3;

    public static final byte STREAM_TRIP_LOG = 1;
    public static final byte OBJECT_USAGE_COUNTS = 2;
    public static final byte PICTURE_GRAB = 8;

    // Power model costs for hardware version 1
    public static final int ADVERTISE_COST = 130;
    /**
     * Hardware version 1 costs are integer charge units per counted event or second. The final sum
     * is divided by 1000 and 3600 to give mAh, so each unit reads as microamp-seconds.
     */
    public static final int BT_RESYNC_COST = 63;
    public static final int CONN_INTERVAL_COST = 25;
    public static final int FAST_ADVERTISE_DELTA = 70;
    public static final int FLASH_ERASE_SECTOR_COST = 600;
    public static final int FLASH_WRITE_PAGE_COST = 14;
    public static final int NV_WRITE_COST = 560;
    public static final int QUIESCENT_COST = 7;
    public static final int SENT_PACKET_COST = 24;
    public static final int SLEEP_COST = 45;
    public static final int SLOW_MODE_COST = 55;
    public static final int STARTUP_COST = 8630;

    // Power model costs for hardware version 2
    public static final double V2_ADVERTISE_FAST_DELTA = 78.0;
    /**
     * Hardware version 2 costs use doubles. The flash erase and page-write costs are taken from
     * the version 1 set.
     */
    public static final double V2_ADVERTISE_SLOW_DELTA = 90.0;
    public static final double V2_BASE_COST = 52.0;
    public static final double V2_BOOT_COST = 9500.0;
    public static final double V2_CONN_INTERVAL_COST = 31.0;
    public static final double V2_NV_WRITE_COST = 560.0;
    public static final double V2_QUIESCENT_COST = 6.5;
    public static final double V2_SENT_PACKET_COST = 37.0;

    /**
     * The last chunk given to updateStats, stored even when its version is rejected.
     */
    public LogChunk rawStatus;
    public long startOfLastTrip;
    public long nextByteIndex;
    public int countConnections;
    public int countBtResync;
    public int countFastMode;
    public int countFastAdv;
    public int countStartup;
    public int countNvramWrite;
    public int countUserResets;
    public int countEvents;
    public int countImpacts;
    public int countEventSeconds;
    public int countTrips;
    public int countPacketOta;
    public int countXferRetx;
    public long countFlashWriteBytes;
    public int countFlashErase4;
    public int countConnIntervals;
    public int countPacketsSent;
    public int inceptDate;
    /**
     * Recomputed by updateStats only for hardware major 1 or 2; otherwise it keeps its previous
     * value.
     */
    public double modeledMilliampHours;
    /**
     * Not filled by updateStats; it changes only through setBatteryLevel.
     */
    public int  batteryLevel;
    public int gravX, gravY, gravZ;
    public int sessionKeyHash0;
    public int sessionKeyHash1;

    // For v3
    public int v3InstalledFlashDensity;
    public int v3DebugMode;

    /**
     * Java serialization skips this field.
     */
    public transient int connectionNonce;

    public int countHighAccel;
    public int tagConnectTime;
    public int v3AccelBootFailed;

    public int v3BlLogBtlrCycles;
    public int v3CurrentTime;

    public byte imageState;
    public int imageCrc;
    public int imageLen;

    public int countAccelSmNotActivated;
    public int countAccelSmSleep;
    public int countAccelSmPoweringDown;
    public int countAccelSmAborting;
    public int countAccelSmVerify;
    public int countAccelSmAdvertise;
    public int countAccelSmConnected;
    public byte lastAbortReason;
    public double temperature;

    public int countErrorNVRamFailure;
    public int countErrorBoot;
    public int countErrorStackOverflow;
    public int countErrorTimerFail;
    public int countErrorAccelFifoOverrun;
    public int countErrorAccelDataStopped;
    public int countErrorFlashTimeout;
    public int countErrorFlashQueue;
    public int countErrorFlashBusyTime;
    public int countErrorFlashLog;

    public int v3NvFaultGenerationCounter;
    public int v3NvFaultFlashSyncTimeouts;
    public int v3NvFaultFlashWriteError;
    public int v3NvFaultSeqnoCorrupt;
    public int v3NvFaultSeqnoTooLarge;
    public int v3NvFaultFailureCorrected;
    public int v3NvFaultFailure;
    
    public int v3BitReport;
    public int v3BlLogResetCause;
    public int v3BlLogImageNumber;

    // connection control
    public int serverActivationCode;
    public byte activationState;
    public int serverConfigData;

    public byte debugMode;

    public int bootloaderVersionMajor;
    public int bootloaderVersionMinor;
    public int v3BlLogAppStartAddr;
    public int v3BlParamLvdVLimit;
    public int v3BlParamResumeSafeT, v3BlParamUpgradeSafeT, v3BlParamOpSafeT;
    public int v3BlParamSleeptime;
    public int v3BlLogUpgradeRequest;
    public int v3BlLogExtFlashErrors;
    public int v3BlLogExtFlashInitErrors;
    public int v3BlLogInternalImageErrors;
    public int v3BlLogVAndTSFlashReadError;
    public int v3BlLogLvd;
    public int v3BlLogUpgradeSuccess;
    public int v3BlLogBootForced;
    public int v3StartupSamplingSecs;

    public int lpwanDeviceType;

    /**
     * Null until updateStats parses a record or the five-argument constructor supplies them.
     */
    public Version hardwareVersion = null;
    public Version currentFirmwareVersion = null;

    public TagConnectionResponse mServerResponse;
    public final String tagMacAddress;

    /**
     * Starts with null versions, so firmwareUpdateReady returns false until updateStats runs.
     */
    public TagStatus(String tagMacAddress) {
        this.tagMacAddress = tagMacAddress;
    }

    /**
     * Seeds the fields a caller already knows, such as stored values, before any status record is
     * parsed.
     */
    public TagStatus(String tagMacAddress, Version hardwareVersion, Version currentFirmwareVersion, int countConnections, int countTrips) {
        this.tagMacAddress = tagMacAddress;
        this.hardwareVersion = hardwareVersion;
        this.currentFirmwareVersion = currentFirmwareVersion;
        this.countConnections = countConnections;
        this.countTrips = countTrips;
    }

    /** Formats bytes 6..11 as a lowercase colon-separated MAC address, or "" if there are too few bytes. */
    public static String parseMac(byte[] bs) {
        if (bs.length < 12) {
            return "";
        }
        // Capacity is only a hint; the result is 17 characters, six hex pairs and five colons.
        StringBuilder sb = new StringBuilder(bs.length * 2);
        for (int i = 6; i < 12; i++) {
            sb.append(String.format(Locale.US, "%02x", bs[i] & 0xff));
            // Puts colons only between pairs. For example, bytes 6..11 of 0A 1B 2C 3D 4E 5F give
            // "0a:1b:2c:3d:4e:5f".
            if (i < 11) {
                sb.append(":");
            }
        }
        return sb.toString().toLowerCase(Locale.US);
    }

    /**
     * Returns false when the leading version field is not 1, leaving all fields but rawStatus
     * untouched. Each optional block is read only when the payload extends past the offset where
     * that block begins. Fields in blocks that are absent keep their earlier values, except
     * imageState and lpwanDeviceType, which are reset.
     */
    public synchronized boolean updateStats(LogChunk rawStatus) {
        byte[] data = rawStatus.getData();
        this.rawStatus = rawStatus;

        // All reads share one cursor, so the order of the get calls is the wire layout; moving or
        // removing a read shifts every later field.
        ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // The first two bytes select the layout; only layout 1 is understood.
        short version = bb.getShort();
        int elapsedSeconds = 0;

        if (version != 1) {
            CLog.e(TAG, "Got tag status version " + version + " which I can't parse");
            return false;
        }

        short firmwareMajor = bb.getShort();
        short firmwareMinor = bb.getShort();

        // MAC address, not used here
        bb.get(new byte[6]);

        // The seven state counters start at byte 12 and run through byte 39.
        countAccelSmNotActivated = bb.getInt();
        countAccelSmSleep = bb.getInt();
        countAccelSmPoweringDown = bb.getInt();
        countAccelSmAborting = bb.getInt();
        countAccelSmVerify = bb.getInt();
        countAccelSmAdvertise = bb.getInt();
        countAccelSmConnected = bb.getInt();
        countStartup = bb.getInt();
        countFastMode = bb.getInt();
        // getShort is signed, so raw values above 32767 arrive here as negative ints. The same
        // holds for every short read below.
        serverConfigData = bb.getShort();
        serverActivationCode = bb.getShort();
        countNvramWrite = bb.getInt();
        countConnections = bb.getInt();
        gravX = bb.getShort();
        gravY = bb.getShort();
        gravZ = bb.getShort();
        countErrorBoot = bb.getShort();
        bb.get(); // padding
        activationState = bb.get();
        countErrorStackOverflow = bb.getShort();
        // Single bytes are signed too, so 0xFF becomes -1.
        countErrorAccelFifoOverrun = bb.get();
        countErrorAccelDataStopped = bb.get();
        countErrorFlashTimeout = bb.getShort();
        countErrorFlashQueue = bb.getShort();
        countErrorFlashBusyTime = bb.getShort();
        countErrorFlashLog = bb.getShort();
        short hardwareMajor = bb.getShort();
        short hardwareMinor = bb.getShort();
        // Patch and build parts are fixed at zero; only major and minor come from the record.
        hardwareVersion = new Version(hardwareMajor, hardwareMinor, (short)0, (short)0);
        // The beta number is held until the app id is known, when currentFirmwareVersion is built.
        short firmwareBeta = bb.getShort();
        // Bytes 88..95 end the mandatory 96-byte part of every record.
        connectionNonce = bb.getInt();
        tagConnectTime = bb.getInt();

        // Bytes 96..111: impacts, events, event seconds and trips.
        if (data.length > 96)
        {
            countImpacts = bb.getInt();
            countEvents = bb.getInt();
            countEventSeconds = bb.getInt();
            countTrips = bb.getInt();
        }

        // Bytes 112..119. A 120-byte payload stops after this field.
        if (data.length > 112)  {
            nextByteIndex = bb.getLong();
        }
        // Bytes 120..143: flash bytes written, sector erases, incept date, resyncs and connection
        // intervals.
        if (data.length > 120)
        {
            countFlashWriteBytes = bb.getLong();
            countFlashErase4 = bb.getInt();
            inceptDate = bb.getInt();
            countBtResync = bb.getInt();
            countConnIntervals = bb.getInt();
        }
        // Bytes 144..147. If this is absent or zero, it is estimated further down.
        if (data.length > 144) {
            countPacketsSent = bb.getInt();
        }

        if (data.length > 148) {
            lastAbortReason = bb.get();
            // A signed byte, so the temperature ranges from -128 to 127 and has no fraction.
            temperature = bb.get();
            debugMode = bb.get();
            bb.get(); // spare
        }
        if (data.length > 152) {
            startOfLastTrip = bb.getLong();
        }
        if (data.length > 160) {
            countPacketOta = bb.getInt();
            countXferRetx = bb.getInt();
        }
        // older status layouts lack this field; fall back to a fixed value
        short firmwareAppId = data.length > 168 ? bb.getShort() : (short) 15677;
        // Combines parts read at bytes 2, 4, 86 and, when present, 168.
        currentFirmwareVersion = new Version(firmwareMajor, firmwareMinor, firmwareBeta, firmwareAppId);
        if (data.length > 170) {
            bb.get(); // padding
            imageState = bb.get();
            countFastAdv = bb.getInt();
        }
        // Bytes 176 to 181. A payload of 170 bytes or less clears imageState here.
        if (data.length > 176) {
            imageCrc = bb.getInt();
            imageLen = bb.getShort();
        } else if (data.length <= 170) {
            imageState = 0;
        }
        // Bytes 182..191. This guard uses >= because the block ends exactly at 192.
        if (data.length >= 192) {
            countErrorNVRamFailure = bb.getShort();
            countUserResets = bb.getShort();
            countErrorTimerFail = bb.getShort();
            countHighAccel = bb.getInt();
        }

        // For v3
        if (data.length >= 300) {
            try {
                v3NvFaultGenerationCounter = bb.getShort();
                v3NvFaultFlashSyncTimeouts = bb.getShort();
                v3NvFaultFlashWriteError = bb.getShort();
                v3NvFaultSeqnoCorrupt = bb.getShort();
                v3NvFaultSeqnoTooLarge = bb.getShort();
                v3NvFaultFailureCorrected = bb.getShort();
                v3NvFaultFailure = bb.getShort();
                // The short at bytes 206..207 is skipped.
                bb.getShort();
                v3CurrentTime = bb.getInt();
                v3BitReport = bb.getInt();
                v3DebugMode = bb.getInt();
                bootloaderVersionMajor = bb.get();
                bootloaderVersionMinor = bb.get();
                v3InstalledFlashDensity = bb.get();
                bb.get();
                v3StartupSamplingSecs = bb.getInt();
                v3AccelBootFailed = bb.getShort();
                v3BlParamLvdVLimit = bb.getShort();
                v3BlParamResumeSafeT = bb.getShort();
                v3BlParamUpgradeSafeT = bb.getShort();
                v3BlParamOpSafeT = bb.getShort();
                v3BlParamSleeptime = bb.getShort();
                v3BlLogAppStartAddr = bb.getShort();
                v3BlLogBtlrCycles = bb.get();
                v3BlLogResetCause = bb.get();
                v3BlLogUpgradeRequest = bb.get();
                v3BlLogExtFlashErrors = bb.get();
                v3BlLogExtFlashInitErrors = bb.get();
                v3BlLogImageNumber = bb.get();
                v3BlLogInternalImageErrors = bb.get();
                v3BlLogVAndTSFlashReadError = bb.get();
                v3BlLogLvd = bb.get();
                v3BlLogUpgradeSuccess = bb.get();
                v3BlLogBootForced = bb.get();
            } catch (Exception e) {
                CLog.w(TAG, "Status shorter than expected");
            }
        }

        // Session key hashes sit at the fixed offset 392, so the cursor jumps there. The cast
        // calls Buffer.position(int), whose signature is the same on older Java runtimes.
        if (data.length > 392) {
            ((Buffer) bb).position(392);
            sessionKeyHash0 = bb.getInt();
            sessionKeyHash1 = bb.getInt();
            // BigInteger.toByteArray gives minimal two's-complement bytes, so a hash of 0x1234
            // logs as two bytes, 12 34, rather than four.
            CLog.i(TAG, "session key hash " + StringUtils.getHex(BigInteger.valueOf(sessionKeyHash0).toByteArray())
                    + " secondary session key hash "
                    + StringUtils.getHex(BigInteger.valueOf(sessionKeyHash1).toByteArray()));
        }
        // Payloads over 744 bytes read the device type again from byte 460, replacing the value
        // read at 420. For example, an 800-byte payload ends with the byte at 460.
        if (data.length > 420) {
            ((Buffer) bb).position(420);
            lpwanDeviceType = bb.get();
        } else {
            lpwanDeviceType = 0;
        }
        if (data.length > 744) {
            ((Buffer) bb).position(460);
            lpwanDeviceType = bb.get();
        }
        CLog.i(TAG, "lpwan device type " + String.valueOf(lpwanDeviceType));

        // seconds since the tag's incept date, or 0 if unknown or in the future
        int now = (int) (System.currentTimeMillis() / 1000L);
        if (inceptDate > 0) {
            int sinceIncept = now - inceptDate;
            if (sinceIncept >= 0) {
                elapsedSeconds = sinceIncept;
            }
        }

        // estimate packets from connection intervals when the tag doesn't report them
        if (countPacketsSent == 0) {
            countPacketsSent = (int) (countConnIntervals * 0.82);
        }

        short hardwareVersionMajor = hardwareVersion.major;
        // Hardware majors other than 1 and 2 leave modeledMilliampHours unchanged.
        if (hardwareVersionMajor == 1) {
            // The first operand is widened to long, so each product and sum is computed in long
            // and a large counter times a cost does not overflow int. Flash writes are charged per
            // full 256-byte page.
            long cost = ((long) countAccelSmNotActivated + countAccelSmSleep + countAccelSmPoweringDown + countAccelSmAborting
                    + countAccelSmVerify) * SLEEP_COST
                    + (long) countAccelSmConnected * SLOW_MODE_COST
                    + (long) countBtResync * BT_RESYNC_COST
                    + (long) countConnIntervals * CONN_INTERVAL_COST
                    + (long) countPacketsSent * SENT_PACKET_COST
                    + (long) countStartup * STARTUP_COST
                    + (long) countAccelSmAdvertise * ADVERTISE_COST
                    + (long) countFastAdv * FAST_ADVERTISE_DELTA
                    + (long) countFlashErase4 * FLASH_ERASE_SECTOR_COST
                    + (countFlashWriteBytes / 256L) * FLASH_WRITE_PAGE_COST;
            // Quiescent cost covers every second since incept. For example, 3600 elapsed seconds
            // with all counters at zero give 3600 × 7 / 1000 / 3600 = 0.007 mAh.
            modeledMilliampHours = ((long) elapsedSeconds * QUIESCENT_COST + ((long) countNvramWrite * NV_WRITE_COST + cost)) / 1000.0 / 3600.0;
        } else if (hardwareVersionMajor == 2) {
            // All seven state counters count as active time, and the quiescent cost applies only
            // to the remaining seconds.
            int activeSeconds = countAccelSmNotActivated + countAccelSmSleep + countAccelSmPoweringDown
                    + countAccelSmAborting + countAccelSmVerify + countAccelSmConnected + countAccelSmAdvertise;
            double cost = countConnIntervals * V2_CONN_INTERVAL_COST + activeSeconds * V2_BASE_COST;
            cost = countPacketsSent * V2_SENT_PACKET_COST + cost;
            cost = countAccelSmAdvertise * V2_ADVERTISE_SLOW_DELTA + (countStartup * V2_BOOT_COST + cost);
            cost = countFastAdv * V2_ADVERTISE_FAST_DELTA + cost + countFlashErase4 * FLASH_ERASE_SECTOR_COST
                    + (int) (countFlashWriteBytes / 256L) * FLASH_WRITE_PAGE_COST;
            // For example, 7200 elapsed and 3600 active seconds with other counters at zero give
            // (3600 × 6.5 + 3600 × 52) / 3.6e6 = 0.0585 mAh.
            modeledMilliampHours = ((elapsedSeconds - activeSeconds) * V2_QUIESCENT_COST
                    + (countNvramWrite * V2_NV_WRITE_COST + cost)) / 1000.0 / 3600.0;
        }

        return true;
    }

    /**
     * Codes 1 to 5 have names. Any other value is shown raw; for example, 0 gives "Other[0]" and a
     * byte of 0xFF gives "Other[-1]".
     */
    public synchronized String getLastAbortReasonMessage() {
        switch (lastAbortReason) {
            case 1: return "Still";
            case 2: return "StackBusy";
            case 3: return "KeepAlive";
            case 4: return "NoAuth";
            case 5: return "ResetRequested";
        }
        return "Other["+(int)lastAbortReason+"]";
    }

    /** A negative result means v1 is older than v2, zero means they are equal, a positive result means v1 is newer.
     * Versions of different apps always compare as positive. A beta of 0 is the final release and is newer than any beta. */
    public int versionCompare(Version v1, Version v2) {
        if (v1.appId != v2.appId) return 1; // different app!
        if (v1.major < v2.major) return -1;
        if (v1.major > v2.major) return 1;
        if (v1.minor < v2.minor) return -1;
        if (v1.minor > v2.minor) return 1;
        if (v1.beta == v2.beta) return 0;
        // For example, 1.2 beta 3 compared with 1.2 beta 0 returns -1, because the final release
        // counts as newer than any beta.
        if (v2.beta == 0) return -1;
        if (v1.beta == 0) return 1;
        if (v1.beta < v2.beta) return -1;
        return 1;
    }

    /** Returns true if the server's desired firmware version is newer than the current firmware version.
     */
    public synchronized boolean firmwareUpdateReady()
    {
        if (currentFirmwareVersion == null) {
            return false;
        }

        if (mServerResponse == null) {
            return false;
        }

        Version desiredFirmwareVersion = mServerResponse.desiredFirmwareVersion;
        if (desiredFirmwareVersion == null) {
            return false;
        }

        // Because versionCompare returns 1 whenever the app ids differ, a desired version for
        // another app also counts as ready.
        return versionCompare(desiredFirmwareVersion, currentFirmwareVersion) > 0;
    }

    /**
     * The address is final and set in the constructor, so this getter needs no lock.
     */
    public String getTagMacAddress() {
        return tagMacAddress;
    }

    public synchronized Version getHardwareVersion() {
        return hardwareVersion;
    }

    public synchronized Version getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public synchronized Version getDesiredFirmwareVersion() {
        if (mServerResponse != null)
            return mServerResponse.desiredFirmwareVersion;
        return null;
    }

    /**
     * Decodes the server's Base64 image on each call, returning a new array. It returns null with
     * no response or no image.
     */
    public synchronized byte[] getFirmwareImage() {
        if (mServerResponse != null) {
            String encoded =  mServerResponse.desiredFirmwareImage;
            if (encoded != null) {
                return Base64.decode(encoded, Base64.DEFAULT);
            }
        }
        return null;
    }

    /**
     * Same pattern as getFirmwareImage, for the CMAC string.
     */
    public synchronized byte[] getCmac() {
        if (mServerResponse != null) {
            String encoded =  mServerResponse.desiredFirmwareCmac;
            if (encoded != null) {
                return Base64.decode(encoded, Base64.DEFAULT);
            }
        }
        return null;
    }

    /**
     * Same pattern as getFirmwareImage, for the CRC string.
     */
    public synchronized byte[] getCRC() {
        if (mServerResponse != null) {
            String encoded =  mServerResponse.desiredFirmwareCrc;
            if (encoded != null) {
                return Base64.decode(encoded, Base64.DEFAULT);
            }
        }
        return null;
    }

    public synchronized int getCountConnections() {
        return countConnections;
    }

    public synchronized long getStartOfLastTrip() {
        return startOfLastTrip;
    }

    public synchronized int getTripCount() {
        return countTrips;
    }

    public synchronized double getMilliAmpHours() {
        return modeledMilliampHours;
    }

    public synchronized int getBatteryLevel() {
        return batteryLevel;
    }

    public synchronized void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * Replaces any earlier response. Passing null makes the firmware, instruction and key getters
     * return null again; reason is used only in the log line.
     */
    public synchronized void setServerResponse(TagConnectionResponse response, String reason) {
        CLog.i(TAG, "updateWithServerResponse response="+response + " source="+reason);
        mServerResponse = response;
    }

    /**
     * Returns the response's own list object, or null when no response is set.
     */
    public synchronized List<TagInstruction> getInstructions() {
        return (mServerResponse != null) ? mServerResponse.instructions: null;
    }

    /**
     * Builds a new TagSessionKey on each call, and only when the response carries a session key
     * string; the hash is passed through as received.
     */
    public synchronized TagSessionKey getSessionKey() {
        if (mServerResponse != null) {
            String encoded =  mServerResponse.sessionKey;
            if (encoded != null) {
                return new TagSessionKey(encoded, mServerResponse.sessionKeyHash);
            }
        }
        return null;
    }

    /**
     * Zero when the last parsed payload was 420 bytes or shorter.
     */
    public synchronized int getLpwanDeviceType() {
        return lpwanDeviceType;
    }
}
