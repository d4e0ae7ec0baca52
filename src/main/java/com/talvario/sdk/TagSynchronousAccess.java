/*
 * Turns Android's callback-based GATT operations on one tag into blocking calls. Read, write and
 * write-with-notify start an operation, record what is pending in shared fields, then wait on
 * responseSemaphore until the matching callback (readNotify, writeNotify, handleLogNotify) stores
 * a status and releases a permit. Log fetching waits on the same semaphore while handleLogNotify
 * feeds packets to the TagLogTransfer handler. The challenge and flags from setChallenge, together
 * with the session keys, decide whether outgoing values are wrapped or encrypted and whether
 * decryptPacket transforms incoming frames. init must supply the GATT before any operation, and
 * abort wakes any waiter and forgets all key state.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.util.StringUtils;

import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Basic gatt operations on a tag that block until the result arrives
 */
public class TagSynchronousAccess {
    /**
     * Wakes whatever operation is blocked and makes later operations fail until init or resume
     * clears the flag. The statuses are set to failure before the permits are released, so a
     * waiter that wakes sees a failed result rather than a stale success.
     */
    public void abort() {
        aborted = true;

        resultStatus = BluetoothGatt.GATT_FAILURE;
        notifyStatus = BluetoothGatt.GATT_FAILURE;
        pendingOp = OP_NONE;

        notifyState = NOTIFY_NONE;

        // Releasing permits lets a thread blocked in tryAcquire return at once instead of waiting
        // out its timeout; while aborted, the callbacks also release a permit each time they run.
        responseSemaphore.release();
        responseSemaphore.release();

        // Forget challenge
        tagAuthFlags = 0;
        challenge = null;

        // Forget session keys
        sessionKeys.reset();
        sessionKeys.clearSessionKey();
    }

    /**
     * Blocks for the value of one characteristic read; returns null on a null characteristic or
     * GATT, a refused request, a timeout or an abort.
     */
    public synchronized byte[] readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Stale permits from earlier callbacks are discarded so that only this read's callback can
        // end the wait; pendingOp and pendingCharacteristic are set before the request so
        // readNotify can match a callback that arrives immediately.
        responseSemaphore.drainPermits();
        pendingOp = OP_READ;
        pendingCharacteristic = characteristic;
        if (characteristic == null) {
            CLog.w(TAG, "Characteristic is null");
            pendingOp = OP_NONE;
            return null;
        }
        if (gatt == null) {
            CLog.w(TAG, "GATT is null");
            pendingOp = OP_NONE;
            return null;
        }
        if (!gatt.readCharacteristic(characteristic)) {
            CLog.w(TAG, "Unable to initiate read");
            pendingOp = OP_NONE;
            return null;
        }

        // Each wait lasts up to 10 seconds. A permit that arrives with a failed status does not
        // end the call; it waits again until success, a timeout or an abort. An interrupt is
        // logged and the wait retried.
        while (!aborted) {
            try {
                if (responseSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                    if (resultStatus == BluetoothGatt.GATT_SUCCESS) {
                        return characteristic.getValue();
                    }
                    continue;
                } else {
                    CLog.w(TAG, "Timed out in synchronous read");
                    break;
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted exception in synchronous read");
            }
        }
        pendingOp = OP_NONE;
        return null;
    }

    protected enum WriteMode {
        Unencrypted,
        Authenticated,
    }

    public void addSessionKey(TagSessionKey sessionKey) {
        sessionKeys.addSessionKey(sessionKey);
    }

    /**
     * Answers the tag's challenge with the key in the given slot (0 is primary, any other value
     * secondary) by writing a 20-byte command whose first byte is 1, followed by the 16-byte
     * AES-CMAC of the challenge. setChallenge must have stored the challenge first, and a failed
     * write clears the selected key.
     */
    public boolean authKey(int slot, BluetoothGattCharacteristic auth) {
        CLog.i(TAG, "Attempting auth with " + (slot == 0 ? "primary" : "secondary") + " session key");

        if (!sessionKeys.selectSessionKey(slot)) {
            CLog.i(TAG, "Null key");
            return false;
        }

        final byte[] response = sessionKeys.computeAesCmac(challenge);
        final byte[] command = new byte[20];
        TagCrypto.copyBytes(16, command, 1, response, 0);
        command[0] = 1;

        // Sent in Unencrypted mode, so the auth command itself is neither wrapped nor encrypted;
        // true means only that the write callback reported success.
        if (!write(auth, command, WriteMode.Unencrypted)) {
            CLog.w(TAG, "Failed to write authorization command or failed to authorize");
            sessionKeys.clearSessionKey();
            return false;
        }

        return true;
    }

    public synchronized void setLogTransferHandler(TagLogTransfer logTransfer) {
        logTransferHandler = logTransfer;
    }

    public void deauth() {
        sessionKeys.clearSessionKey();
    }

    public synchronized void init(String macAddress, BluetoothGatt gatt) {
        aborted = false;
        this.macAddress = macAddress;
        this.gatt = gatt;
    }

    /**
     * The test is inverted: the tag counts as activated when bit value 2 is clear, so flags of 0,
     * as after abort, read as activated.
     */
    public boolean isTagActivated() {
        return (this.tagAuthFlags & 2) != 2;
    }

    public boolean isTagAuthorizationRequired() {
        return (this.tagAuthFlags & 1) == 1;
    }

    public boolean isTagAuthorized() {
        return (this.tagAuthFlags & 4) == 4;
    }

    public void readNotify(BluetoothGattCharacteristic characteristic, int status) {
        if (aborted) {
            responseSemaphore.release();
            return;
        }
        // handle the result of the read we're blocked on
        if (pendingOp == OP_READ && pendingCharacteristic == characteristic) {
            resultStatus = status;
            pendingOp = OP_NONE;
            responseSemaphore.release();
        }
    }

    /**
     * Stores the challenge and flags from the tag and rekeys the CMAC from the challenge. A null
     * challenge is accepted as is only when bit 1 (authorization required) is clear; otherwise the
     * flags become 0x101, which keeps bit 1 set and bit 4 (authorized) clear. Example: flags 5
     * with a challenge give required and authorized; flags 1 with a null challenge give required
     * but not authorized.
     */
    public void setChallenge(byte[] challenge, int authFlags) {
        this.challenge = challenge;

        if (challenge == null) {
            if ((authFlags & 1) == 0) {
                // Treated as not authorized.
                this.tagAuthFlags = 0;
            } else {
                // Authorization is required but challenge was null.
                CLog.e(TAG,"setChallenge: null challenge but authFlags " + authFlags, null);
                this.tagAuthFlags = 0x101;
            }
        } else {
            this.tagAuthFlags = authFlags;
        }

        CLog.i(TAG, "Encryption flags " + authFlags
                + ": Tag auth " + (isTagAuthorizationRequired() ? "required" : "not required")
                + ": Connection " + (isTagAuthorized() ? "authorized" : "not authorized.")
                + " Challenge=" + (this.challenge==null ? "null" : StringUtils.getShortenedString(StringUtils.getHex(this.challenge))));
        sessionKeys.setCmacKey(this.challenge);
    }

    /**
     * Replaces all stored keys, adding them from the last list index down to the first.
     */
    public void setSessionKeys(List<TagSessionKey> sessionKeyArray) {
        sessionKeys.reset();
        for (int i = sessionKeyArray.size() - 1; i >= 0; i--) {
            sessionKeys.addSessionKey(sessionKeyArray.get(i));
        }
    }

    /**
     * Blocks until the write callback reports. In Authenticated mode the value is first wrapped as
     * a challenge response when the connection is authorized, then encrypted when the tag requires
     * authorization; Unencrypted sends the bytes as given. Returns true only for GATT_SUCCESS.
     */
    public synchronized boolean write(BluetoothGattCharacteristic characteristic, byte[] value, WriteMode mode) {
        responseSemaphore.drainPermits();
        pendingOp = OP_WRITE;
        pendingCharacteristic = characteristic;
        if (aborted) {
            return false;
        }

        byte[] encodedValue = value;
        // Example: with flags 5 (required and authorized) an Authenticated write gets both steps;
        // with flags 1 only encryption is applied, to the raw value.
        if (mode == WriteMode.Authenticated && isTagAuthorized()) {
            encodedValue = sessionKeys.makeChallengeResponse(macAddress, value);
        }

        if (mode != WriteMode.Unencrypted && isTagAuthorizationRequired()) {
            encodedValue = sessionKeys.encryptCharacteristic(characteristic, encodedValue);
            if (encodedValue == null) {
                CLog.w(TAG, "Failed to encrypt packet");
                return false;
            }
        }

        if (characteristic == null) {
            CLog.w(TAG, "Characteristic is null");
            pendingOp = OP_NONE;
            return false;
        }
        if (gatt == null) {
            CLog.w(TAG, "GATT is null");
            pendingOp = OP_NONE;
            return false;
        }
        // The bytes are staged on the characteristic object first, and writeCharacteristic then
        // sends that staged value.
        if (!characteristic.setValue(encodedValue)) {
            CLog.w(TAG, "Unable to write characteristic locally");
            pendingOp = OP_NONE;
            return false;
        }
        if (!gatt.writeCharacteristic(characteristic)) {
            CLog.w(TAG, "Unable to initiate write");
            pendingOp = OP_NONE;
            return false;
        }

        // Unlike a read, the first permit ends the wait whatever the status.
        while (!aborted) {
            try {
                if (responseSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                    return resultStatus == BluetoothGatt.GATT_SUCCESS;
                } else {
                    CLog.w(TAG, "Timed out in synchronous write");
                    break;
                }
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted exception in synchronous write");
            }
        }
        pendingOp = OP_NONE;
        return false;
    }

    /**
     * Callbacks are matched by object identity, so a write result for any other characteristic is
     * ignored.
     */
    public void writeNotify(BluetoothGattCharacteristic characteristic, int status) {
        if (aborted) {
            responseSemaphore.release();
            return;
        }
        // handle the result of the write we're blocked on
        if (pendingOp == OP_WRITE && pendingCharacteristic == characteristic) {
            resultStatus = status;
            pendingOp = OP_NONE;
            responseSemaphore.release();
        }
    }

    // null return value means failure
    public synchronized byte[] writeWithNotify(BluetoothGattCharacteristic characteristic, byte[] value, WriteMode mode) {
        responseSemaphore.drainPermits();
        // NOTIFY_ENABLE makes handleLogNotify treat the next notification on this characteristic
        // as the reply.
        notifyState = NOTIFY_ENABLE;
        notifyCharacteristic = characteristic;
        pendingOp = OP_WRITE;
        pendingCharacteristic = characteristic;
        if (aborted) {
            return null;
        }

        byte[] encodedValue = value;
        if (mode == WriteMode.Authenticated && isTagAuthorized()) {
            encodedValue = sessionKeys.makeChallengeResponse(macAddress, value);
        }

        if (mode != WriteMode.Unencrypted && isTagAuthorizationRequired()) {
            encodedValue = sessionKeys.encryptCharacteristic(characteristic, encodedValue);
            if (encodedValue == null) {
                CLog.w(TAG, "Failed to encrypt packet");
                return null;
            }
        }

        if (characteristic == null) {
            CLog.w(TAG, "Characteristic is null");
            pendingOp = OP_NONE;
            notifyState = NOTIFY_NONE;
            return null;
        }
        if (gatt == null) {
            CLog.w(TAG, "GATT is null");
            pendingOp = OP_NONE;
            notifyState = NOTIFY_NONE;
            return null;
        }
        if (!characteristic.setValue(encodedValue)) {
            CLog.w(TAG, "Unable to write characteristic locally");
            pendingOp = OP_NONE;
            notifyState = NOTIFY_NONE;
            return null;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            CLog.w(TAG, "Unable to subscribe to notifications");
            pendingOp = OP_NONE;
            notifyState = NOTIFY_NONE;
            return null;
        }
        if (!gatt.writeCharacteristic(characteristic)) {
            CLog.w(TAG, "Unable to initiate write notify")
            ;
            pendingOp = OP_NONE;
            notifyState = NOTIFY_NONE;
            return null;
        }

        while (!aborted) {
            try {
                // wait until both the write result and the notification have arrived
                while (responseSemaphore.tryAcquire(10, TimeUnit.SECONDS)) {
                    if (pendingOp == OP_NONE && notifyState == NOTIFY_NONE) {
                        return notifyStatus == BluetoothGatt.GATT_SUCCESS ? notifyCharacteristic.getValue() : null;
                    }
                }
                CLog.w(TAG, "Timed out in synchronous write notify");
                break;
            } catch (InterruptedException e) {
                CLog.w(TAG, "Interrupted exception in synchronous write notify");
            }
        }
        pendingOp = OP_NONE;
        notifyState = NOTIFY_NONE;
        return null;
    }

    /**
     * Clears only the abort flag; init also replaces the address and GATT.
     */
    public synchronized void resume() {
        aborted = false;
    }

    /**
     * Routes notifications for notifyCharacteristic. During a log transfer each packet goes to the
     * handler, and when onPacket returns true the CRC check sets the status and fetchLog is woken.
     * In NOTIFY_ENABLE the first notification completes writeWithNotify with success. Other states
     * and other characteristics are ignored.
     */
    public void handleLogNotify(BluetoothGattCharacteristic characteristic) {
        if (aborted) {
            responseSemaphore.release();
            return;
        }
        // for logTransfer
        if (notifyCharacteristic == characteristic) {
            if (notifyState == NOTIFY_IN_PROGRESS) {
                if (logTransferHandler.onPacket(characteristic, characteristic.getValue())) {
                    if (logTransferHandler.isCrcOk()) {
                        notifyStatus = BluetoothGatt.GATT_SUCCESS;
                    } else {
                        notifyStatus = BluetoothGatt.GATT_FAILURE;
                    }
                    notifyState = NOTIFY_NONE;
                    responseSemaphore.release();
                }
            } else if (notifyState == NOTIFY_ENABLE) {
                notifyStatus = BluetoothGatt.GATT_SUCCESS;
                notifyState = NOTIFY_NONE;
                responseSemaphore.release();
            }
        }
    }

    /**
     * Transforms an incoming frame in place only while the connection is authorized; when it is
     * not, the packet is left untouched.
     */
    public void decryptPacket(BluetoothGattCharacteristic characteristic) {
        if (aborted) {
            return;
        }
        final byte[] rxPacket = characteristic.getValue();
        final boolean encryptActive = isTagAuthorized();
        if (encryptActive) {
            if (rxPacket.length != 20) {
                CLog.e(TAG, "decryptPacket requires 20 bytes, received " + rxPacket.length, null);
                return;
            }
            // The decrypted frame replaces the characteristic value in place. Without a session
            // key it is logged and left unchanged, like a frame of another length.
            final byte[] frame = sessionKeys.encryptFrame(rxPacket);
            if (frame == null) {
                return;
            }
            characteristic.setValue(frame);
        }
        // Logs only when the state changes; packetDecryptionActive starts null, so the first
        // packet always logs.
        if (packetDecryptionActive == null || encryptActive != packetDecryptionActive) {
            CLog.i(TAG, "Packet decryption is " + (encryptActive ? "" : "not ") + "active");
            packetDecryptionActive = encryptActive;
        }
    }

    // can return null
    public synchronized LogChunk fetchLog(byte stream, long offset, int length, boolean includeDeleted) {
        responseSemaphore.drainPermits();
        if (aborted) {
            return null;
        }

        // No write is tracked here, so pendingOp stays clear and only notifications on the stream
        // characteristic drive the wait.
        pendingOp = OP_NONE;
        notifyState = NOTIFY_IN_PROGRESS;
        notifyCharacteristic = logTransferHandler.getStreamCharacteristic();
        if (!logTransferHandler.startTransfer(stream, offset, length, includeDeleted)) {
            CLog.w(TAG, "Failed to start log xfer");
            notifyState = NOTIFY_NONE;
            return null;
        }

        short sequenceLast = 0;
        try {
            while (true) {
                // Waits in 20-second windows. The loop does not test aborted, but abort releases a
                // permit with notifyStatus set to failure, which ends it with null.
                if (responseSemaphore.tryAcquire(20, TimeUnit.SECONDS)) {
                    if (notifyStatus == BluetoothGatt.GATT_SUCCESS) {
                        return logTransferHandler.getChunk();
                    }
                    break;
                } else {
                    // On a timeout the transfer continues only while the handler's sequence moves.
                    // Example: a sequence of 7 at the first timeout differs from the starting 0,
                    // so waiting continues; still 7 at the next timeout aborts. A sequence still 0
                    // after the first 20 seconds aborts at once.
                    final short sequence = logTransferHandler.getSequence();
                    if (sequence == sequenceLast) {
                        CLog.w(TAG, "Aborting transfer with no progress in 20 seconds. Challenge: " + StringUtils.getShortenedString(StringUtils.getHex(challenge)));
                        break;
                    }
                    sequenceLast = sequence;
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the transfer, unlike the retry in read and write.
            CLog.w(TAG, "Interrupted exception in synchronous read");
        }
        notifyState = NOTIFY_NONE;
        return null;
    }

    private final static String TAG = "TagSynchronousAccess";

    private final static int OP_NONE = 0;
    private final static int OP_READ = 1;
    private final static int OP_WRITE = 2;

    private final static int NOTIFY_NONE = 0;
    private final static int NOTIFY_ENABLE = 2;
    private final static int NOTIFY_IN_PROGRESS = 3;


    /**
     * Starts with no permits; callbacks and abort release them, and each blocking method drains
     * them before it starts and acquires to wait.
     */
    public final Semaphore responseSemaphore = new Semaphore(0);
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic pendingCharacteristic;
    /**
     * pendingOp and notifyState hold the OP_ and NOTIFY_ constants; writeWithNotify is complete
     * only when both are back at their NONE value.
     */
    public int pendingOp;
    public String macAddress;

    public BluetoothGattCharacteristic notifyCharacteristic;
    public int notifyState;
    public int notifyStatus;

    public int resultStatus;

    public boolean connectionFlag = false;
    public Boolean packetDecryptionActive = null;

    public byte[] challenge;
    public final TagCrypto sessionKeys = new TagCrypto();

    public TagLogTransfer logTransferHandler;
    /**
     * Bit 1 set means the tag requires authorization, bit 4 set means this connection is
     * authorized, and bit 2 set means not activated.
     */
    public int tagAuthFlags = 0;

    /**
     * Set by abort and cleared by init or resume; each callback checks it first.
     */
    public boolean aborted = false;
}
