package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;

import com.talvario.sdk.internal.types.TagSessionKey;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class can be used to:
 *
 * - Decrypt characteristic reads from crypto tags
 * - Encrypt characteristic writes to crypto tags
 * - Respond to a challenge given by a crypto tag
 */
public class TagCrypto {

    public final IvParameterSpec zeroIv = new IvParameterSpec(new byte[16]);

    public final UUID keyUuid = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
    public final UUID dataUuid = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
    public final byte[] keyUuidBytes = uuidToBytes(keyUuid);
    public final byte[] dataUuidBytes = uuidToBytes(dataUuid);

    /**
     * Rolling counters, one per characteristic kind; reset whenever the cmacKey changes.
     */
    public int[] counters = new int[2];

    /**
     * The phone has a primary session key and also a back-up key.
     */
    public byte[] cmacKey;
    public TagSessionKey primarySessionKey;
    public TagSessionKey secondarySessionKey;
    public Key aesKey;
    public byte[] aesKeyBytes;

    public final Cipher cipher;


    public TagCrypto() {
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException e) {
            CLog.e("TagCrypto", "Cipher.getInstance error " + e.toString(), null);
        } catch (NoSuchPaddingException e) {
            CLog.e("TagCrypto", "Cipher.getInstance error " + e.toString(), null);
        }
        this.cipher = cipher;
    }


    public void reset() {
        this.primarySessionKey = null;
        this.secondarySessionKey = null;
        this.cmacKey = null;

        counters = new int[2];
    }


    /**
     * Processes a 20-byte status frame which has been received from a tag.
     */
    public byte[] encryptFrame(byte[] frame) {
        if (aesKey == null) {
            CLog.e("TagCrypto", "encryptFrame null session key", null);
            return null;
        }
        byte[] reply = new byte[20];
        byte[] counter = Arrays.copyOfRange(frame, 4, 20);

        // the last 16 bytes of the frame
        byte[] rnd = aesDecrypt(counter);
        xorBlocks(rnd, rnd, cmacKey);
        copyBytes(16, reply, 4, rnd, 0);
        copyBytes(4, counter, 0, frame, 0);

        // the first 16 bytes: the first 4 of the frame followed by 12 already processed bytes
        copyBytes(12, counter, 4, reply, 4);
        rnd = aesDecrypt(counter);
        xorBlocks(rnd, rnd, cmacKey);
        copyBytes(16, reply, 0, rnd, 0);

        return reply;
    }


    /**
     * setCmacKey initializes the rolling counter for a control session of challenge-response reads/writes.
     */
    public void setCmacKey(byte[] data) {
        if (cmacKey == null || Arrays.equals(cmacKey, data) == false) {
            cmacKey = data;
            counters = new int[2];
        }
    }


    /**
     * Computes the AES-CMAC of the given data with the selected session key.
     *
     * @param  a an array of bytes
     * @return the CMAC, or null if no session key is selected
     */
    public byte[] computeAesCmac(byte[] a) {
        if (aesKey == null) {
            CLog.e("TagCrypto", "computeAesCmac null session key", null);
            return null;
        }
        final int AES_BLOCK_SIZE = 16;
        byte[] aesState = new byte[AES_BLOCK_SIZE];
        byte[] cmac;
        int remainingLength = a.length % AES_BLOCK_SIZE;
        int blockAlignedLength = a.length - remainingLength;

        for (int i = 0; i < blockAlignedLength; i += AES_BLOCK_SIZE) {
            // block cipher chaining
            if (i != 0) aesState = aesEncrypt(aesState);
            // xor in a block
            xorBlocks(AES_BLOCK_SIZE, aesState, 0, aesState, 0, a, i);
        }

        byte[] aesResult = aesState;

        if (remainingLength > 0 && a.length >= AES_BLOCK_SIZE) {
            aesResult = aesEncrypt(aesResult);
        }

        // the subkey is computed by encrypting a zero block with the key
        byte[] frame = new byte[AES_BLOCK_SIZE];
        frame = aesEncrypt(frame);
        leftShiftBlock(frame);

        if (a.length == 0 || remainingLength > 0) {
            // pad the final unaligned bytes with a 1 bit and then zeroes (implicit)
            xorBlocks(remainingLength, aesResult, 0, aesResult, 0, a, blockAlignedLength);
            aesResult[remainingLength] ^= 0x80;
            leftShiftBlock(frame);
        }

        xorBlocks(frame, frame, aesResult);
        cmac = aesEncrypt(frame);

        return cmac;
    }


    public static int unsignedByteAt(byte[] a, int index) {
        return a[index] & 0xff;
    }

    public static void reverseInPlace(byte[] a) {
        int len = a.length;
        byte t;
        for (int i = 0; i < len / 2; i++) {
            t = a[i];
            a[i] = a[a.length - i - 1];
            a[a.length - i - 1] = t;
        }
    }

    /**
     * @param  a an array of bytes (left-shifted by one bit in-place)
     */
    public static void leftShiftBlock(byte[] a) {
        int carry = a[0] & 0x80;
        for (int i = 0; i < a.length - 1; i++) {
            int b = ((unsignedByteAt(a, i) << 1) | (unsignedByteAt(a, i + 1) >> 7));
            a[i] = (byte) b;
        }
        // special case for the last byte
        a[a.length - 1] <<= 1;
        // if the top bit was shifted out, fold in the constant 0x87
        if (carry != 0) {
            a[a.length - 1] ^= 0x87;
        }
    }


    /**
     * XOR byte arrays with byte-array parameters
     *
     * @param  r result array, whose length is the number of bytes
     * @param  a an array of bytes
     * @param  b an array of bytes
     */
    public static void xorBlocks(byte[] r, byte[] a, byte[] b) {
        xorBlocks(r.length, r, 0, a, 0, b, 0);
    }

    /**
     * XOR byte arrays with byte-array parameters
     *
     * @param  numBytes number bytes
     * @param  r  result array
     * @param  rO starting offset of r that is being written
     * @param  a  first byte array input
     * @param  aO starting offset of a that is being read
     * @param  b  second byte array input
     * @param  bO starting offset of b that is being read
     */
    public static void xorBlocks(int numBytes, byte[] r, int rO, byte[] a, int aO, byte[] b, int bO) {
        for (int i = 0; i < numBytes; i++) {
            r[i + rO] = (byte) (a[i + aO] ^ b[i + bO]);
        }
    }

    /**
     * Copy / shift byte arrays with byte-array parameters
     *
     * @param  numBytes number bytes
     * @param  r  result array
     * @param  rO starting offset of r that is being written
     * @param  a  byte array input
     * @param  aO starting offset of a that is being read
     */
    public static void copyBytes(int numBytes, byte[] r, int rO, byte[] a, int aO) {
        for (int i = 0; i < numBytes; i++) {
            r[i + rO] = a[i + aO];
        }
    }
    /**
     * Copy / shift byte arrays with byte-array parameters
     *
     * @param  numBytes number bytes
     * @param  r  result array
     * @param  a  byte array input
     */
    public static void copyBytes(int numBytes, byte[] r, byte[] a) {
        copyBytes(numBytes, r, 0, a, 0);
    }

    /**
     * Converts a BLE UUID to an array of bytes in reversed byte order.
     *
     * @param  uuid the UUID to convert
     * @return an array of bytes
     */
    public static byte[] uuidToBytes(UUID uuid) {
        byte[] buffer = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(buffer);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        reverseInPlace(buffer);
        return buffer;
    }

    /**
     * Convert a bluetooth MAC address string into a byte array
     */
    public static byte[] macToBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[6];

        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte)(Integer.parseInt(parts[i], 16));
        }
        return bytes;
    }

    public boolean addSessionKey(TagSessionKey sessionKey) {
        CLog.i("TagCrypto", "addSessionKey " + sessionKey);
        if (primarySessionKey != null && Arrays.equals(primarySessionKey.key, sessionKey.key)) {
            return false;
        }
        secondarySessionKey = primarySessionKey;
        primarySessionKey = sessionKey;
        CLog.i("TagCrypto", "  primary " + primarySessionKey + " secondary " + secondarySessionKey);
        return true;
    }


    public boolean selectSessionKey(int i) {
        TagSessionKey sessionKey = getSessionKey(i);

        if (sessionKey == null || sessionKey.key == null) {
            clearSessionKey();
            return false;
        } else if (!Arrays.equals(aesKeyBytes, sessionKey.key)) {
            CLog.i("TagCrypto", "Selected session key " + i + ", hash=" + sessionKey.hash_b64);
            aesKeyBytes = sessionKey.key;
            aesKey = new SecretKeySpec(aesKeyBytes, "AES");
        }
        return true;
    }


    public void clearSessionKey() {
        CLog.i("TagCrypto", "Clear session key ");
        aesKeyBytes = null;
        aesKey = null;
    }


    public TagSessionKey getSessionKey(int index) {
        if (index == 0) {
            return primarySessionKey;
        }
        return secondarySessionKey;
    }


    /**
     * AES decrypt using AES/CBC/NoPadding with 16 bytes of zeros chained
     *
     * @param  srcBytes array of bytes to decrypt
     * @return the decrypted array of bytes
     */
    public synchronized byte[] aesDecrypt(byte[] srcBytes){
        byte[] result = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, aesKey, zeroIv);
            result = cipher.doFinal(srcBytes);
        } catch (BadPaddingException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString(), null);
        } catch (InvalidKeyException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString(), null);
        } catch (IllegalBlockSizeException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString(), null);
        } catch (InvalidAlgorithmParameterException e) {
            CLog.e("TagCrypto", "aesDecrypt error " + e.toString(), null);
        }
        return result;
    }


    public synchronized byte[] aesEncrypt(byte[] srcBytes){
        byte[] result = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, zeroIv);
            result = cipher.doFinal(srcBytes);
        } catch (BadPaddingException e) {
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString(), null);
        } catch (InvalidKeyException e) {
            CLog.e("TagCrypto", "aseEncrypt error " + e.toString(), null);
        } catch (IllegalBlockSizeException e) {
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString(), null);
        } catch (InvalidAlgorithmParameterException e) {
            CLog.e("TagCrypto", "aesEncrypt error " + e.toString(), null);
        }
        return result;
    }


    /**
     * Encrypts the contents of a characteristic for the tag.
     *
     * The tag and the phone use synchronized rolling counters to encrypt pairs
     * of blocks of data.  A single call to this function will bump the counter
     * twice.
     *
     * @param characteristic the characteristic being written
     * @param data the contents to encrypt
     */
    public byte[] encryptCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (aesKey == null || cmacKey == null) {
            return null;
        }

        // the key characteristic is not encrypted
        byte[] UUIDBytes = uuidToBytes(characteristic.getUuid());

        if (Arrays.equals(UUIDBytes, keyUuidBytes)) {
            return data;
        }

        if (data.length < 20) {
            data = Arrays.copyOf(data, 20);
        }
        byte[] reply = new byte[20];

        // create two CTR blocks based on the CMAC key and the counter
        // clone the cmac key due to in-place xors
        byte[] cmacKeyClone = Arrays.copyOf(cmacKey, 16);

        int uuidIndex = Arrays.equals(UUIDBytes, dataUuidBytes) ? 0 : 1;

        byte[] ctrA = new byte[16];
        byte[] ctrB = new byte[16];
        int counter = this.counters[uuidIndex];
        int bumpedCounter = counter + 1;
        for (int i = 0; i < 4; i++) {
            ctrA[i] = (byte) ((counter >> i * 8) & 0xFF);
            ctrB[i] = (byte) ((bumpedCounter >> i * 8) & 0xFF);
        }

        // the UUID is XORed into the key clone
        xorBlocks(cmacKeyClone, cmacKeyClone, UUIDBytes);
        xorBlocks(ctrA, cmacKeyClone, ctrA);
        xorBlocks(ctrB, cmacKeyClone, ctrB);

        // encrypt the first and second counters
        ctrA = aesEncrypt(ctrA);
        ctrB = aesEncrypt(ctrB);

        // the first block of 16 is the entire block of A
        xorBlocks(16, reply, 0, ctrA, 0, data, 0);
        // the final partial block of 4 comes from the first 4 bytes of B
        xorBlocks(4, reply, 16, ctrB, 0, data, 16);

        // data is encrypted, bump the counter
        // the counters are reset when setCmacKey is called
        this.counters[uuidIndex] += 2;
        return reply;
    }


    /**
     * makeChallengeResponse makes a challenge response given a challenge from the tag.
     */
    public byte[] makeChallengeResponse(String macString, byte[] challenge) {
        if (cmacKey == null || aesKey == null) {
            CLog.w("TagCrypto", "challenge or session key is null");
            return challenge;
        }

        final int CMAC_NONCE_LENGTH = 4;
        final int AES_BLOCK_SIZE = 16;
        byte[] cmacData = new byte[AES_BLOCK_SIZE * 1 + CMAC_NONCE_LENGTH + 6];
        byte[] reply = new byte[20];

        // the first 16 bytes are the start of the challenge from the tag
        int len = Math.min(AES_BLOCK_SIZE, challenge.length);
        copyBytes(len,
                cmacData, 0,
                challenge, 0);

        // copy in the first 4 bytes of the CMAC key as a nonce
        copyBytes(CMAC_NONCE_LENGTH,
                cmacData, AES_BLOCK_SIZE,
                cmacKey, 0);

        // followed by the 6 byte MAC address
        copyBytes(6,
                cmacData, AES_BLOCK_SIZE + CMAC_NONCE_LENGTH,
                macToBytes(macString), 0);

        // calculate the CMAC across the entire block
        byte[] cmac = computeAesCmac(cmacData);
        copyBytes(len,
                reply, 0,
                challenge, 0);

        // the first 4 bytes of the CMAC follow the challenge
        copyBytes(CMAC_NONCE_LENGTH,
                reply, AES_BLOCK_SIZE,
                cmac, 0);

        return reply;
    }
}
