package com.talvario.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.sdk.internal.types.LogChunk;
import com.talvario.sdk.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Runs one log transfer at a time. A request goes out on the control characteristic, then a
 * header, data packets and a CRC trailer arrive as notifications on the stream characteristic. All
 * state is read and written under this object's lock.
 */
@TargetApi(18)
public class TagLogTransfer {

    private static final String TAG = "TagLogXfer";

    public final TagSynchronousAccess tagAccess;
    public BluetoothGattCharacteristic streamCharacteristic;
    public BluetoothGattCharacteristic controlCharacteristic;

    public boolean transferActive;
    public byte streamType;
    public long offset;
    public int remainTotal;
    public short sequence;
    public short nonce;
    public String tagAddress;
    public int transferLength;
    public int receivedBytes;
    public ByteArrayOutputStream chunkBuffer;
    public Crc16Calculator checksum;
    public LogChunk chunk;
    public boolean crcOk;
    public Random random;
    public boolean startOfLog;
    public int version;

    public TagLogTransfer(TagSynchronousAccess tagAccess) {
        this.tagAccess = tagAccess;
        this.checksum = new Crc16Calculator();
        this.random = new Random();
    }

    /**
     * Take gatt instance and find streaming service.
     * @param gatt Instance of gatt on connected device.
     * @return True if service was found.
     */
    public synchronized boolean attachToGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            CLog.e(TAG, "Gatt instance was null", null);
            return false;
        }
        BluetoothGattService streamService = gatt.getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (streamService == null) {
            CLog.e(TAG, "Can't find tag service", null);
            return false;
        }
        // Notifications are turned on here, before the control characteristic is looked up, so
        // they stay on even if that later lookup fails.
        this.streamCharacteristic = streamService.getCharacteristic(UUID.fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626"));
        if (this.streamCharacteristic == null) {
            CLog.e(TAG, "Can't find tag stream characteristic", null);
            return false;
        }
        gatt.setCharacteristicNotification(this.streamCharacteristic, true);
        this.controlCharacteristic = streamService.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if (this.controlCharacteristic == null) {
            CLog.e(TAG, "Can't find tag stream control characteristic", null);
            return false;
        }
        BluetoothDevice device = gatt.getDevice();
        if (device == null) {
            CLog.e(TAG, "Unable to get address of peer", null);
            return false;
        }
        // Lowercased with Locale.US so the address stored on each chunk does not depend on the
        // device locale.
        this.tagAddress = device.getAddress().toLowerCase(Locale.US);
        this.transferActive = false;
        return true;
    }

    public synchronized short getSequence() {
        return sequence;
    }

    /**
     * @return The read logchunk if transfer has completed, null otherwise.
     */
    public synchronized LogChunk getChunk() {
        return chunk;
    }

    /**
     *
     * @return Whether the received checksum is ok.
     */
    public synchronized boolean isCrcOk() {
        return crcOk;
    }

    /**
     * Translate stream type to name.
     */
    public static String streamTypeName(byte stream) {
        switch (stream) {
            case 1:
                return "TRIP_LOG";
            case 8:
                return "PICTURE_GRAB";
            case 2:
                return "TAG_STATUS";
            default:
                return "UNKNOWN(" + stream + ")";
        }
    }

    /**
     * Send a request message to the characteristic to prepare the transfer.
     * @param stream Stream id to transfer.
     * @param offset Start offset to read from.
     * @param requestedLength Amount to read, set 0 to request 4096.
     * @param sendLogAuth Whether to append the keep flag.
     * @return Whether the start transfer request was a success.
     */
    public synchronized boolean startTransfer(byte stream, long offset, int requestedLength, boolean sendLogAuth) {
        CLog.i(TAG, "Starting transfer on handle " + streamTypeName(stream) + " offset " + offset + " length " + requestedLength + " keep " + sendLogAuth);
        // Clearing the flag first means onPacket ignores notifications while the request is being
        // built.
        this.transferActive = false;
        this.crcOk = false;
        this.chunkBuffer = new ByteArrayOutputStream();
        this.streamType = stream;
        // 14 byte request, 4 byte auth field, plus 1 for the keep flag
        int baseLength = sendLogAuth ? 19 : 18;
        short clamped = (short)(requestedLength == 0 ? 4096 : requestedLength);
        // A fresh random nonce for each request. A header only counts if it echoes this value.
        this.nonce = (short) this.random.nextInt();
        ByteBuffer request = ByteBuffer.allocate(baseLength);
        request.order(ByteOrder.LITTLE_ENDIAN);
        // Layout, little-endian: opcode 1, stream id, 8-byte offset, 2-byte length, 2-byte nonce.
        // Bytes that are allocated but not written go out as zero.
        request.put((byte) 1);
        request.put(this.streamType);
        request.putLong(offset);
        request.putShort(clamped);
        request.putShort(this.nonce);
        if(!tagAccess.isTagAuthorized()) {
            request.putInt(0);
        }
        if (sendLogAuth) {
            request.put((byte) 1);
        }
        byte[] packet = request.array();
        this.tagAccess.write(this.controlCharacteristic, packet, TagSynchronousAccess.WriteMode.Authenticated);
        this.transferActive = true;
        // -1 means the next accepted packet must be a header, which itself carries sequence -1.
        this.sequence = -1;
        this.checksum.reset();
        // getChunk returns null until the CRC trailer of this transfer arrives.
        this.chunk = null;
        return true;
    }

    /**
     * Get the streaming characteristic for selecting the correct onPacket handler.
     * @return Streaming characteristic instance.
     */
    public synchronized BluetoothGattCharacteristic getStreamCharacteristic() {
        return streamCharacteristic;
    }

    /**
     * Handle a chunk notification for the streaming characteristic.
     * @param chr Instance of which characteristic provided the packet.
     * @param packet Content of message
     * @return Whether the chunk has finished transferring.
     */
    public synchronized boolean onPacket(BluetoothGattCharacteristic chr, byte[] packet) {

        // Packets from any other characteristic, or packets that arrive when no transfer is
        // running, are dropped.
        if (chr != streamCharacteristic || !this.transferActive) {
            return false;
        }

        ByteBuffer pkt = ByteBuffer.wrap(packet);
        pkt.order(ByteOrder.LITTLE_ENDIAN);

        if (packet.length < 2) {
            CLog.w(TAG, "Datagram packet too short: " + packet.length);
            return false;
        }
        short packetSequence = pkt.getShort();

        // A rejected header leaves sequence at -1, so the next header is still accepted.
        if (this.sequence == -1) {
            // expecting header
            if (packetSequence != -1) {
                CLog.w(TAG, "Expecting header, got some other packet.");
                return false;
            }

            // Header is 2 sequence + 1 stream + 8 offset + 2 length + 2 nonce + 4 remaining = 19
            // bytes. A 20th byte carries the start-of-log flag (version 2).
            if (packet.length < 19) {
                CLog.w(TAG, "Expecting header, wrong length packet: " + packet.length);
                return false;
            }

            byte checkStreamType = pkt.get();
            this.offset = pkt.getLong();
            this.transferLength = pkt.getShort();
            // The nonce must match the one sent in the transfer request
            short transferNonce = pkt.getShort();
            this.remainTotal = pkt.getInt();
            this.version = 1;
            this.startOfLog = false;

            // Some fields are added as new functionality is added, so do simple checks on size
            if (packet.length == 20) {
                this.startOfLog = pkt.get() != 0;
                this.version = 2;
            }

            if (checkStreamType != this.streamType) {
                CLog.w(TAG, "Expecting header for stream " + this.streamType + " got " + checkStreamType);
                return false;
            }

            if (transferNonce != this.nonce) {
                CLog.w(TAG, "Expecting header for nonce " + this.nonce + " got " + transferNonce);
                return false;
            }

            // Update the checksum for this packet.
            this.checksum.update(packet);
            // After this, sequence goes from -1 to 0, so the first data packet must carry sequence
            // 0.
            this.receivedBytes = 0;
        } else {
            if (packetSequence != this.sequence) {
                CLog.w(TAG, "Unexpected sequence: expected " + this.sequence + " got " + packetSequence);
                return false;
            }

            // Once transferLength payload bytes are in, the next in-order packet is read as the
            // trailer.
            if (this.receivedBytes >= this.transferLength) {
                // this must be our crc packet
                // get what we computed
                if (packet.length < Short.BYTES + Integer.BYTES) {
                    CLog.w(TAG, "Expecting CRC packet got wrong size " + packet.length);
                    return false;
                }

                // The first 4 computed checksum bytes are compared against packet bytes 2 to 5.
                byte[] cksum = checksum.getChecksumBytes();
                this.crcOk = true;
                for (int i = 0; i < 4; i++) {
                    // Ignore sequence number
                    if (cksum[i] != packet[i + Short.BYTES]) {
                        this.crcOk = false;
                    }
                }

                if (!this.crcOk) {
                    CLog.w(TAG, "Incorrect CRC " + StringUtils.bytesToString(packet) + " computed cksum " + StringUtils.bytesToString(cksum));
                }

                this.chunk = new LogChunk();
                this.chunk.setData(chunkBuffer.toByteArray());
                this.chunk.xferOffset = this.offset;
                this.chunk.xferRemainTotal = this.remainTotal;
                this.chunk.streamType = this.streamType;
                this.chunk.xferNonce = this.nonce;
                this.chunk.startOfLog = this.startOfLog;
                this.chunk.version = this.version;
                this.chunk.tagMacAddress = this.tagAddress;
                // The buffer position is 2 after the sequence was read, so this reads the same 4
                // bytes that were just compared.
                this.chunk.crc = pkt.getInt();
                this.chunk.crcOk = this.crcOk;
                // 20-byte trailer: 2 sequence + 4 CRC + 4 connection nonce + 10 CMAC.
                if (packet.length == 20) {
                    this.chunk.connectionNonce = pkt.getInt();
                    byte[] cmac = new byte[10];
                    pkt.get(cmac, 0, 10);
                    this.chunk.setAesCmac(cmac);
                }
                // The transfer ends whatever the CRC result, and callers check isCrcOk.
                this.transferActive = false;
                if (this.transferLength != 1024 && this.transferLength != 2048) {
                    CLog.i(TAG, "end of xfer " + this.transferLength);
                }
                return true;
            }
            int writeLength = packet.length;
            // Cap the chunk if it's larger than the requested chunk length.
            if (writeLength + this.receivedBytes - Short.BYTES > this.transferLength) {
                writeLength = this.transferLength - this.receivedBytes + Short.BYTES;
            }
            this.chunkBuffer.write(packet, Short.BYTES, writeLength - Short.BYTES);
            this.receivedBytes += writeLength - Short.BYTES;
            // The checksum covers the sequence bytes plus only the payload bytes that were kept.
            this.checksum.updateLength(packet, writeLength);
        }

        this.sequence += 1;
        return false;
    }
}
