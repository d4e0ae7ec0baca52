/*
 * Panic notification from a tag, decoded from a little-endian byte record into type, source,
 * seconds-ago, counter, nonce and two device IDs. A no-argument constructor builds a default with
 * a fixed type and every other field zeroed.
 */
package com.talvario.sdk.internal.types;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TagPanicNotification {
    public final byte type;
    public final byte source;
    public final short secondsAgo;
    public final int counter;
    public final int nonce;
    public final int driverDeviceId;
    public final int riderDeviceId;

    /**
     * Reads 20 bytes in order: two single bytes, a 16-bit short, then four 32-bit ints. An array
     * shorter than 20 bytes throws BufferUnderflowException, and bytes past the twentieth are
     * ignored.
     */
    public TagPanicNotification(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        type = byteBuffer.get();
        source = byteBuffer.get();
        secondsAgo = byteBuffer.getShort();
        counter = byteBuffer.getInt();
        nonce = byteBuffer.getInt();
        driverDeviceId = byteBuffer.getInt();
        riderDeviceId = byteBuffer.getInt();
    }

    @Override
    public String toString() {
        return "TagPanicNotification{" +
                "type=" + type +
                ", source=" + source +
                ", secondsAgo=" + secondsAgo +
                ", counter=" + counter +
                ", nonce=" + nonce +
                ", driverDeviceId=" + driverDeviceId +
                ", riderDeviceId=" + riderDeviceId +
                '}';
    }

    public TagPanicNotification() {
        type = 0x9;
        source = 0x0;
        secondsAgo = 0;
        counter = 0;
        nonce = 0;
        driverDeviceId = 0;
        riderDeviceId = 0;
    }
}
