/*
 * Runs an over-the-air firmware update to a Bluetooth LE tag over GATT. findCharacteristics must
 * succeed first, so that the control and data characteristics are set. performUpdate then drives a
 * fixed sequence: enable control notifications, reject an empty image, and split it into 20-byte
 * chunks. It sends a prepare command, checks the whole-image checksum against the caller's bytes,
 * sends the length, streams the chunks and finally sends a verification command. Commands go
 * through tagAccess.writeWithNotify, and handleResponse treats a first response byte of 0 as
 * success. The steps share the chunks, crc, progress and aborted fields, while status is read and
 * written through synchronized accessors.
 */
package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.talvario.sdk.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class OtaFuUpdater {

    /**
     * Set by findCharacteristics; it carries every command (prepare, length, chunk CRC,
     * verification) and is the only characteristic with notifications enabled.
     */
    public BluetoothGattCharacteristic controlCharacteristic;
    /**
     * Required; it receives every chunk when flow control is off, and one extra chunk per round
     * once per-chunk CRC has been turned off.
     */
    public BluetoothGattCharacteristic dataCharacteristic;

    /**
     * Optional; a non-null A switches sendData into batched mode, which writes up to three chunks
     * per round through A, B and C.
     */
    public BluetoothGattCharacteristic dataCharacteristicA;
    public BluetoothGattCharacteristic dataCharacteristicB;
    public BluetoothGattCharacteristic dataCharacteristicC;

    /**
     * Set by splitImage; sendLength transmits only its low 24 bits.
     */
    public long imageLength;

    /**
     * Holds the whole-image checksum. verifyCrc fills and finalizes it, and sendVerification later
     * reads the same finalized bytes, so verifyCrc must run before sendVerification.
     */
    public Crc16Calculator crc;

    /**
     * The image cut into 20-byte slices, with the last one shorter when the length is not a
     * multiple of 20.
     */
    public byte[][] chunks;

    public int chunkCount;
    /**
     * Counts chunk writes, including chunks resent after a chunk CRC failure.
     */
    public int progress;

    /**
     * Checked after writes to A and after single-chunk writes; cleared by findCharacteristics and
     * performUpdate.
     */
    public boolean aborted;

    public TagSynchronousAccess tagAccess;

    /**
     * Holds the latest readable step or error message, written by performUpdate and
     * handleResponse.
     */
    public String status;

    /**
     * Each updater owns a fresh checksum calculator, and all of its writes go through the given
     * TagSynchronousAccess.
     */
    public OtaFuUpdater(TagSynchronousAccess ta) {
        tagAccess = ta;
        imageLength = 0;
        crc = new Crc16Calculator();
    }

    /**
     * Uses controlCharacteristic, so findCharacteristics must already have set it.
     */
    private void enableNotifications(BluetoothGatt gatt) {
        gatt.setCharacteristicNotification(controlCharacteristic, true);
    }

    /**
     * The frame is opcode 0x02 followed by the length as three bytes, low byte first. For 70000
     * bytes (0x011170) it is 02 70 11 01, and lengths of 16 MiB or more lose their top bits.
     */
    private boolean sendLength() {
        try {
            CLog.i("OTAFUManager", "Sending Length");
            ByteBuffer bb = ByteBuffer.allocate(4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put((byte) 0x02);
            bb.put((byte) (imageLength & 0xff));
            bb.put((byte) (imageLength >> 8 & 0xff));
            bb.put((byte) (imageLength >> 16 & 0xff));
            byte[] result = tagAccess.writeWithNotify(controlCharacteristic, bb.array(), TagSynchronousAccess.WriteMode.Authenticated);
            return handleResponse(result);
        }
        catch (Exception ex) {
            CLog.e("OTAFUManager", "Error in sendLength: " + ex.getMessage(), null);
        }
        return false;
    }

    /**
     * Sends the one-byte opcode 0x01; the reply goes through handleResponse, so only a first byte
     * of 0 counts as success.
     */
    private boolean sendPrepare() {
        try {
            CLog.i("OTAFUManager", "Sending Prepare");
            byte[] prepare = new byte[1];
            prepare[0] = 0x01;
            byte[] result = tagAccess.writeWithNotify(controlCharacteristic, prepare, TagSynchronousAccess.WriteMode.Authenticated);
            return handleResponse(result);
        }
        catch (Exception ex) {
            CLog.e("OTAFUManager", "Error in sendPrepare: " + ex.getMessage(), null);
        }
        return false;
    }

    /**
     * The chunkCount check keeps the division from running on zero.
     */
    private synchronized void updateProgress() {
        if (chunkCount > 0) {
            int percentage = ((progress * 100) / chunkCount);
        }
    }

    /**
     * The frame is opcode 0x03, the four whole-image checksum bytes and, optionally, the
     * signature. The 13-byte buffer fits an 8-byte signature; a longer one throws
     * BufferOverflowException, which is caught and returns false.
     */
    private boolean sendVerification(byte[] cmacSig) {
        try {
            CLog.i("OTAFUManager", "Sending Verification, cmac " + ((cmacSig != null) ? "not null" : "null"));
            ByteBuffer bb = ByteBuffer.allocate(cmacSig != null ? 13 : 5);
            bb.put((byte) 0x03);
            byte[] crcb = crc.getChecksumBytes();
            bb.put(crcb);
            if (cmacSig != null) {
                bb.put(cmacSig);
            }
            byte[] result = tagAccess.writeWithNotify(controlCharacteristic, bb.array(), TagSynchronousAccess.WriteMode.Authenticated);
            if (!handleResponse(result)) {
                CLog.e("OTAFUManager", "CRC failure: " + StringUtils.getHex(bb.array()) + " cmac=" + StringUtils.getHex(cmacSig), null);
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            CLog.e("OTAFUManager", "Error in sendVerification: " + ex.getMessage(), null);
        }
        return false;
    }

    /**
     * The service, the control characteristic and the plain data characteristic are required, and
     * a missing one returns false; A, B and C may be null. The transfer counters are reset only on
     * success.
     */
    public boolean findCharacteristics(BluetoothGatt gatt) {
        BluetoothGattService gservice = gatt.getService(UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f"));

        if (gservice == null) {
            CLog.e("OTAFUManager", "Can't find OTAFU service", null);
            return false;
        }

        controlCharacteristic = gservice.getCharacteristic(UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b"));

        if (controlCharacteristic == null) {
            CLog.e("OTAFUManager", "Can't find OTAFU Control characteristic", null);
            return false;
        }

        dataCharacteristic = gservice.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36"));

        if (dataCharacteristic == null) {
            CLog.e("OTAFUManager", "Can't find OTAFU Data characteristic", null);
            return false;
        }

        dataCharacteristicA = gservice.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe37"));
        dataCharacteristicB = gservice.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe38"));
        dataCharacteristicC = gservice.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe39"));

        chunkCount = 0;
        progress = 0;
        aborted = false;

        return true;
    }

    /**
     * Recomputes the checksum over the chunks, which hold the same bytes in the same order as the
     * image. A null server value only logs and still passes, while a mismatch fails.
     */
    private boolean verifyCrc(byte[] compareCrc) {
        crc.reset();

        for (int i = 0; i < chunks.length; i++) {
            if (!crc.update(chunks[i])) {
                return false;
            }
        }

        if (compareCrc != null) {
            if (!Arrays.equals(crc.getChecksumBytes(), compareCrc)) {
                CLog.e("OTAFUManager", "Calculated CRC does not match server CRC: " + toHex(crc.getChecksumBytes()) + " " + toHex(compareCrc), null);
                return false;
            }
        } else {
            CLog.e("OTAFUManager", "No CRC from server.", null);
        }

        return true;
    }

    /**
     * chunkCount is the length divided by 20, rounded up, so a 45-byte image gives three chunks of
     * 20, 20 and 5 bytes. The image must be non-empty, which hasImage in performUpdate ensures
     * before this runs.
     */
    private boolean splitImage(byte[] fwImage) {
        imageLength = fwImage.length;
        chunkCount = (int) (imageLength / 20);

        if ((imageLength % 20) != 0) {
            chunkCount++;
        }

        if ((imageLength % 20) == 0) {
            chunks = new byte[chunkCount][20];
        } else {
            chunks = new byte[chunkCount][];

            for (int i = 0; i < chunkCount - 1; i++) {
                chunks[i] = new byte[20];
            }
            chunks[chunkCount - 1] = new byte[(int) (imageLength % 20)];
        }

        for (int i = 0; i < chunks.length; i++) {
            // Stops inside the last, shorter chunk once the source index reaches imageLength.
            for (int j = 0; j < 20; j++) {
                if (((i * 20) + j) >= imageLength) {
                    break;
                }
                chunks[i][j] = fwImage[(i * 20) + j];
            }
        }

        CLog.i("OTAFUManager", "Length=" + imageLength + " CCount=" + chunkCount + " last=" + chunks[chunkCount-1].length);
        return true;
    }

    /**
     * Null and empty responses fail, and empty ones are neither logged nor recorded. A first byte
     * of 0 succeeds. Any other code is written to status and logged; code 3 and codes outside 0 to
     * 11 map to Unknown.
     */
    private boolean handleResponse(byte[] responseBytes) {
        if (responseBytes == null)
            return false;

        if (responseBytes.length > 0) {
            String description;

            switch (responseBytes[0]) {
                case 0:
                    description = "OK";
                    break;
                case 1:
                    description = "Unsupported command";
                    break;
                case 2:
                    description = "Illegal state";
                    break;
                case 3:
                default:
                    description = "Unknown";
                    break;
                case 4:
                    description = "Invalid image";
                    break;
                case 5:
                    description = "Invalid image size";
                    break;
                case 6:
                    description = "More data";
                    break;
                case 7:
                    description = "CRC failure";
                    break;
                case 8:
                    description = "Missing version stamp";
                    break;
                case 9:
                    description = "Wrong hardware version";
                    break;
                case 10:
                    description = "Would downgrade";
                    break;
                case 11:
                    description = "Pending image";
                    break;
            }

            if (responseBytes[0] == 0) {
                CLog.i("OTAFUManager", "Response OK from tag OTA");
                return true;
            }

            String errorMsg = "Response from tag OTA: " + description;

            updateProgress();
            setStatus(errorMsg);

            CLog.e("OTAFUManager", errorMsg + " (" + responseBytes[0] + ")", null);
        }
        return false;
    }

    /**
     * Picks one of two modes by whether dataCharacteristicA exists. cc accumulates every chunk
     * written, resends included, and is only logged at the end.
     */
    private boolean sendData() {
        try {
            CLog.i("OTAFUManager", "Sending Data");
            setStatus("Sending");

            Crc16Calculator cc = new Crc16Calculator();
            boolean chunkCrcEnabled = true;
            boolean flowControlEnabled = (dataCharacteristicA != null);
            boolean firstChunkProcessed = false;
            int numConsecutiveCrcFailures = 0;

            // i advances inside the body: by up to three per round in batched mode, or four once
            // chunk CRC is off, and by one otherwise. It moves back on a CRC retry.
            for (int i = 0; i < chunks.length; ) {
                updateProgress();

                if (flowControlEnabled) {
                    int chunksThisTime = 0;
                    // Covers just this round's chunks and is the value the tag checks them
                    // against.
                    Crc16Calculator tempCrc = new Crc16Calculator();
                    boolean ok = true;

                    if (i < chunks.length) {
                        chunksThisTime++;
                        progress++;
                        tempCrc.update(chunks[i]);
                        cc.update(chunks[i]);
                        ok = tagAccess.write(dataCharacteristicA, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
                        CLog.i("OTAFUManager", "Sending chunk " + (i) + "/" + chunks.length + " got " + ok);
                        i++;
                        if (!ok || aborted) {
                            CLog.w("OTAFUManager", "Aborting OTA.");
                            return false;
                        }
                    }
                    if (i < chunks.length) {
                        chunksThisTime++;
                        progress++;
                        tempCrc.update(chunks[i]);
                        cc.update(chunks[i]);
                        // With chunk CRC on, a lost chunk fails the CRC exchange below and the batch is resent.
                        if (!tagAccess.write(dataCharacteristicB, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted) && !chunkCrcEnabled) {
                            CLog.w("OTAFUManager", "Aborting OTA.");
                            return false;
                        }
                        i++;
                    }
                    if (i < chunks.length) {
                        chunksThisTime++;
                        progress++;
                        tempCrc.update(chunks[i]);
                        cc.update(chunks[i]);
                        if (!tagAccess.write(dataCharacteristicC, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted) && !chunkCrcEnabled) {
                            CLog.w("OTAFUManager", "Aborting OTA.");
                            return false;
                        }
                        i++;
                    }

                    if (chunkCrcEnabled) {
                        // do chunk crc exchange
                        ByteBuffer bb = ByteBuffer.allocate(10);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        bb.put((byte) 0x08);
                        bb.put((byte) chunksThisTime);
                        bb.putInt(i - chunksThisTime);
                        bb.put(tempCrc.getChecksumBytes());
                        byte[] result = tagAccess.writeWithNotify(controlCharacteristic, bb.array(), TagSynchronousAccess.WriteMode.Authenticated);
                        if (result == null) {
                            return false;
                        }
                        // Code 0 confirms the batch. Code 7 rewinds i to resend it, and a fourth
                        // consecutive 7 aborts. An empty result throws, and the catch turns it
                        // into a failure.
                        if (result[0] == 0) {
                            numConsecutiveCrcFailures = 0;
                        } else if (result[0] == 7) {
                            numConsecutiveCrcFailures += 1;
                            if (numConsecutiveCrcFailures > 3) {
                                CLog.i("OTAFUManager", "3 CRC failures - aborting");
                                // The code is overwritten with 11, so handleResponse records that
                                // code's message as the status.
                                result[0] = 11;
                                handleResponse(result);
                                return false;
                            }
                            else {
                                CLog.i("OTAFUManager", "Chunk failed, retry");
                                i -= chunksThisTime;
                            }
                        } else {
                            // Only the first round may answer 2 to turn chunk CRC off; any other
                            // code, or a 2 in a later round, ends the transfer.
                            if (!firstChunkProcessed) {
                                if (result[0] == 2) {
                                    // tag has no per-chunk CRC: disable it and continue
                                    chunkCrcEnabled = false;
                                    CLog.i("OTAFUManager", "Detected fastmode without chunk crc");
                                }
                                else {
                                    handleResponse(result);
                                    return false;
                                }
                            }
                            else {
                                handleResponse(result);
                                return false;
                            }
                        }
                    }

                    // With chunk CRC off, each round also sends one more chunk on the plain data
                    // characteristic.
                    if ((!chunkCrcEnabled) && (i < chunks.length)) {
                        progress++;
                        if (!tagAccess.write(dataCharacteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted)) {
                            CLog.w("OTAFUManager", "Aborting OTA.");
                            return false;
                        }
                        i++;
                    }

                    firstChunkProcessed = true;

                } else {
                    // Unbatched path: one chunk per iteration, aborting on a failed write or when
                    // aborted is set.
                    progress++;

                    boolean onOk = tagAccess.write(dataCharacteristic, chunks[i], TagSynchronousAccess.WriteMode.Unencrypted);
                    CLog.i("OTAFUManager", "Sending chunk " + (i) + " got " + onOk);
                    if (!onOk || aborted) {
                        CLog.w("OTAFUManager", "Aborting OTA.");
                        return false;
                    }
                    i++;
                }

            }

            CLog.i("OTAFUManager", "final cksum = " + toHex(cc.getChecksumBytes()));

            return true;
        }
        catch (Exception ex) {

            CLog.e("OTAFUManager", "Error in sendData: " + ex.getMessage(), null);
        }
        return false;
    }

    /**
     * The steps run strictly in order, and each depends on the one before. splitImage builds the
     * chunks that verifyCrc and sendData read, and verifyCrc leaves the finalized checksum that
     * sendVerification sends. Returns true only when the verification is accepted. Every earlier
     * failure sets a status; after a rejected verification, any status comes from handleResponse.
     */
    public boolean performUpdate(byte[] fwImage, byte[] verifyCrc, byte[] cmacSig, BluetoothGatt gatt) {
        chunkCount = 0;
        progress = 0;
        aborted = false;

        try {
            setStatus("Connecting");

            enableNotifications(gatt);

            if (!hasImage(fwImage)) {
                setStatus("Invalid image");
                CLog.e("OTAFUManager", "firmware check failed", null);
            } else  {
                splitImage(fwImage);

                if (!sendPrepare()) {
                    setStatus("Unable to connect");
                    CLog.e("OTAFUManager", "failed to send prepare", null);
                } else {
                    if (!verifyCrc(verifyCrc)) {
                        setStatus("Invalid image");
                        CLog.e("OTAFUManager", "failed to calculate CRC", null);
                    }else {
                        if (!sendLength()) {
                            setStatus("Unable to connect");
                            CLog.e("OTAFUManager", "failed to send length", null);
                        } else {
                            if (!sendData()) {
                                setStatus("Send failed");
                                CLog.e("OTAFUManager", "failed to send data", null);
                            } else {
                                if (!sendVerification(cmacSig)) {
                                    CLog.e("OTAFUManager", "failed to send verification", null);
                                }else {
                                    setStatus("Success");
                                    CLog.i("OTAFUManager", "OTAFU Successful.");

                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Exceptions from any step end up here, and the method returns false.
            CLog.e("OTAFUManager", e.getMessage() + e.getStackTrace(), null);
        }
        return false;
    }

    /**
     * Synchronized so that a thread polling getStatus sees the latest message.
     */
    public synchronized void setStatus(String msg) {
        status = msg;
    }

    public synchronized String getStatus() {
        return status;
    }

    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking with 0xFF maps negative
     * bytes into 0 to 255, so {0x0A, (byte) 0xFF} becomes 0AFF.
     */
    public static String toHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Rejects only null and empty arrays; the contents are not inspected.
     */
    private boolean hasImage(byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length == 0) {
            return false;
        }
        return true;
    }

}
