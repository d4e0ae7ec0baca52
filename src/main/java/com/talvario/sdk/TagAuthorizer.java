/*
 * Brings a BLE tag's auth characteristic to an authorized state. authorize() reads a 16-byte
 * challenge and a flag byte, and returns early if the tag is already authorized or needs no
 * authorization. Otherwise it tries the session keys stored for this MAC address in TagDb. If none
 * works, it sends the challenge to the app server, writes the two returned instructions to the
 * tag, stores the new key and tries the keys again. TagSynchronousAccess holds the shared state:
 * readChallenge hands it each challenge, and it performs the reads, writes and key checks.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagAuthorizationResponse;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Class to handle all the steps in tag authorization.
 */
public class TagAuthorizer {
    /**
     * Outcome of authorize(): a challenge still missing after its retry, an explicit server
     * refusal and running out of attempts are reported as separate failures.
     */
    enum AuthorizeResult {
        SUCCESS,
        FAIL_MISSING_CHALLENGE,
        FAIL_SERVER_REJECTION,
        FAIL_MISC
    }

    private final Context context;
    private final String macAddress;
    private final BluetoothGattCharacteristic authCharacteristic;
    private final TagSynchronousAccess synchronousAccess;
    private final String logTag;
    /**
     * Counts constructions across all instances, so log tags for the same MAC stay distinct.
     */
    private static int instanceCount = 0;

    public TagAuthorizer(Context context, String macAddress,
                         BluetoothGattCharacteristic authCharacteristic,
                         TagSynchronousAccess synchronousAccess) {
        this.context = context;
        this.macAddress = macAddress;
        this.authCharacteristic = authCharacteristic;
        this.synchronousAccess = synchronousAccess;
        // The tag uses the last five characters of the MAC: AA:BB:CC:DD:EE:FF as instance 0 gives
        // TagAuth-EE:FF-0. A MAC shorter than five characters throws here.
        this.logTag = "TagAuth-" + macAddress.substring(macAddress.length()-5,
                macAddress.length()) + "-" + instanceCount;
        instanceCount++;
    }

    private void storeSessionKey(TagSessionKey sessionKey) {
        TagDb db = TagDb.get(this.context);
        List<TagSessionKey> oldKeyList = db.getSessionKeys(this.macAddress);
        TagSessionKey oldKey = null;
        // An old key is kept only when more than one is stored, and then it is the first in the
        // list; with zero or one stored key, oldKey stays null.
        if (oldKeyList.size() > 1) {
            oldKey = oldKeyList.get(0);
        }
        db.saveSessionKeys(this.macAddress, sessionKey, oldKey);
        // The new key is also added to synchronousAccess, so it is available there without
        // reloading TagDb.
        this.synchronousAccess.addSessionKey(sessionKey);
    }

    private boolean authorizeWithKeys() {
        CLog.i(logTag, "Authorize tag: try each key");
        // Only key indices 0 and 1 are tried.
        for (int i = 0; i < 2; i++) {
            this.synchronousAccess.authKey(i, this.authCharacteristic);
            // re-read the challenge after trying the key
            readChallenge();
            if (this.synchronousAccess.isTagAuthorized()) {
                CLog.i(logTag, "Tag authorized with key " + i);
                return true;
            } else {
                CLog.i(logTag, "Failed to authorize tag with key " + i);
            }
        }
        // fallthrough if failed
        CLog.i(logTag, "Tag not authorized");
        // After both keys fail, deauth is called before returning false.
        this.synchronousAccess.deauth();

        return false;
    }

    public List<TagSessionKey> getStoredSessionKeys() {
        return TagDb.get(this.context).getSessionKeys(this.macAddress);
    }

    // TODO: observability
    // read the challenge
    public byte[] readChallenge() {
        if (this.authCharacteristic == null) {
            CLog.i(logTag, "No auth characteristic - older firmware?");
            return null;
        }
        // Flags stay 0 and the challenge stays null when both reads fail; both values are still
        // passed to setChallenge.
        byte conAuthFlags = 0;
        byte[] challenge = null;
        for (int i=0; i<2; i++) {
            byte[] con = this.synchronousAccess.readCharacteristic(this.authCharacteristic);
            if (null != con) {
                // Byte 16 holds the auth flags and bytes 0 to 15 the challenge, so a read shorter
                // than 17 bytes throws here.
                conAuthFlags = con[16];
                CLog.i(logTag, "read auth flags " + conAuthFlags + " on attempt " + i);
                challenge = Arrays.copyOfRange(con, 0, 16);
                break;
            }
            else {
                CLog.e(logTag, "Failed to read challenge from tag on attempt " + i, null);
            }
        }
        // Bit 0 of the flags marks encryption as required. For example, flags 0x03 has it set,
        // while 0x02 does not and is logged.
        if ((conAuthFlags & 0x01) == 0) {
            CLog.di(logTag, "readTagChallenge", "Encryption not required: flags " + conAuthFlags);
        }

        // TODO: if challenge is too short then force a disconnection (TODO: pick another random delay?)
        this.synchronousAccess.setChallenge(challenge, conAuthFlags);
        return challenge;
    }

    public boolean installSessionKey(TagSessionKey sessionKey, List<TagInstruction> instructions) {

        if (this.authCharacteristic == null) {
            // older firmware without an auth characteristic
            CLog.e(logTag, "Cannot install key if no auth characteristic exists.", null);
            return false;
        }

        boolean okay;
        // Exactly two instructions are required. Each is Base64-decoded and written unencrypted,
        // and a failed write does not stop the other from being written before the method gives
        // up.
        if (instructions != null && instructions.size() == 2) {
            okay = true;
            for (TagInstruction instruction : instructions) {
                byte[] byteInstruction = Base64.decode(instruction.data, Base64.DEFAULT);
                CLog.i(logTag, "Writing auth instruction " + StringUtils.getHex(byteInstruction));
                if (!this.synchronousAccess.write(this.authCharacteristic, byteInstruction,
                        TagSynchronousAccess.WriteMode.Unencrypted)) {
                    CLog.w(logTag, "Auth instruction failed");
                    okay = false;
                }
            }
        }
        else {
            CLog.w(logTag, "No instructions or wrong size in installSessionKey");
            okay = false;
        }

        if (!okay) {
            // the session key was not accepted
            CLog.w(logTag, "Unable to install new key.");
            return false;
        }

        // A null session key still counts as installed once both writes succeed; nothing is
        // stored.
        if (sessionKey != null) {
            this.storeSessionKey(sessionKey);
            CLog.i(logTag, "Finished installing session key " + sessionKey.hash_b64);
        }
        else {
            CLog.w(logTag, "Finished installSessionKey. SessionKey is null");
        }

        // When the tag demands authorization, the result depends on the stored keys now
        // authorizing it; otherwise a successful install returns true directly.
        if (this.synchronousAccess.isTagAuthorizationRequired()) {
            CLog.i(logTag, "Tag requires authorization. Reauthorizing tag after key install.");
            return this.authorizeWithKeys();
        } else {
            CLog.i(logTag, "Tag does not require authorization. Not reauthorizing tag after key install.");
        }

        return true; // success
    }

    public AuthorizeResult authorize() {
        // This first read also gives synchronousAccess the current flags before the authorized and
        // required checks.
        byte[] challenge = readChallenge();
        CLog.i(logTag, "Tag challenge read");

        if (this.synchronousAccess.isTagAuthorized()) {
            CLog.i(logTag, "Tag already authorized");
            return AuthorizeResult.SUCCESS;
        }

        if (!this.synchronousAccess.isTagAuthorizationRequired()) {
            CLog.i(logTag, "Auth not required");
            return AuthorizeResult.SUCCESS;
        }

        // A missing challenge gets one retry after a one-second sleep; an interrupted sleep is
        // only logged.
        if (challenge == null) {
            CLog.w(logTag, "Failed to read challenge - retry");
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                CLog.i(logTag, "Exception in sleep");
            }
            challenge = readChallenge();
            if (null == challenge) {
                CLog.i(logTag, "Authorize tag: Missing challenge");
                return AuthorizeResult.FAIL_MISSING_CHALLENGE;
            }
        }

        List<TagSessionKey> sessionKeys = this.getStoredSessionKeys();
        // Stored keys for this MAC are loaded into synchronousAccess before authorizeWithKeys
        // tries them by index.
        if (sessionKeys != null) {
            this.synchronousAccess.setSessionKeys(sessionKeys);
        }

        if (this.authorizeWithKeys()) {
            return AuthorizeResult.SUCCESS;
        }

        // Tag does not authenticate. Obtain a session key from server.
        for (int i=0; i<2; i++) {
            challenge = readChallenge();
            if (null == challenge) {
                // I/O failed. Retry
                CLog.w(logTag, "Unable to read challenge on attempt " + i);
                continue; // retry
            }
            AppServerTagAuthorizeTask authorizeTask = new AppServerTagAuthorizeTask(this.context,
                    new TagAuthorizationRequest(this.macAddress, challenge));
            NetworkResultStatus status = authorizeTask.makeRequest();
            TagAuthorizationResponse response = authorizeTask.getResponse();
            // A response whose key cannot be installed falls through to the next attempt, while a
            // null response with a non-network status returns at once and skips any remaining
            // attempt.
            if (response != null) {
                // we succeeded. Install session key or start over?
                if (installSessionKey(response.getSessionKey(), response.instructions)) {
                    return AuthorizeResult.SUCCESS;
                }

            } else if (status != NetworkResultStatus.NETWORK_FAILURE) {
                // network failures are retried, anything else is a rejection
                CLog.e(logTag, "Tag refused by server during authorize_tag call.", null);
                return AuthorizeResult.FAIL_SERVER_REJECTION; // give up
            }
        }


        // Reached when both attempts end without success, whether from unreadable challenges,
        // network failures or failed key installs.
        return AuthorizeResult.FAIL_MISC; // give up
    }
}
