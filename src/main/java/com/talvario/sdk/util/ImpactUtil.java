/*
 * Decodes one fixed-layout impact record into TagImpactData, returning null and logging through
 * CLog when the length, the type byte or a read fails. The bytes are read little-endian in this
 * order: one type byte, a 4-byte planar value, a 3-byte signed value, a 1-byte duration, three
 * skipped 2-byte fields and two unsigned 2-byte angles, 19 bytes in all. A 20th byte is accepted
 * but never read.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;
import com.talvario.sdk.internal.types.TagImpactData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class ImpactUtil {
    public static final int IMPACT_TYPE = 2;
    public static final String TAG = "ImpactUtil";
    public static final int UNENCRYPTED_IMPACT_BYTE_LENGTH = 19;
    // one extra byte for encrypted data
    public static final int ENCRYPTED_IMPACT_DATA_LENGTH = UNENCRYPTED_IMPACT_BYTE_LENGTH + 1;
    public static final double PLANAR_MAGNITUDE_CONSTANT = 1024.0;

    public static TagImpactData parseImpact(byte[] data) {
        // Lengths outside 19 to 20 are rejected before any read, so the 19 bytes consumed below
        // are always present.
        if (data.length < UNENCRYPTED_IMPACT_BYTE_LENGTH) {
            CLog.e(TAG,
                    new StringBuilder("Impact data received with too few bytes: ")
                            .append(Arrays.toString(data)).toString(), null);
            return null;
        }
        if (data.length > ENCRYPTED_IMPACT_DATA_LENGTH) {
            CLog.e(TAG,
                    new StringBuilder("Impact data received with too many bytes: ")
                            .append(Arrays.toString(data)).toString(), null);
            return null;
        }
        try {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            int length = data.length;
            byte type = buffer.get();
            if (type != IMPACT_TYPE) {
                CLog.e(TAG,
                        String.format("Trying to parse data of type %s as impact data", type), null);
                return null;
            }

            int planarmagint = buffer.getInt();
            // Example: a raw value of 4096 gives 4096 / 1024.0 = 4.0, whose square root is 2.0; a
            // negative raw value is made positive before the root is taken.
            double planarmag = planarmagint / PLANAR_MAGNITUDE_CONSTANT;
            double planarMagnitude = Math.sqrt(Math.abs(planarmag));

            // 24-bit signed int, little endian
            int ms3 = buffer.get() & 0xFF;
            int ms2 = buffer.get() & 0xFF;
            int ms1 = buffer.get() & 0xFF;
            int mSign = ms1 << 16 | ms2 << 8 | ms3;
            // Example: bytes FF FF FF assemble to 0xFFFFFF, which is at least 0x800000, so
            // subtracting 0x1000000 gives -1.
            if (mSign >= 0x800000)
                mSign -= 0x1000000;

            // x 10ms -> ms
            int impactDurationMillis = 10 * (buffer.get() & 0xFF);

            // three fields that are skipped
            buffer.getShort();
            buffer.getShort();
            buffer.getShort();

            // The mask maps the signed short into 0 to 65535, so a raw -1 becomes 65535; the
            // impact angle below is read the same way.
            int rejectionAngle = buffer.getShort() & 0xFFFF;

            int impactAngle = buffer.getShort() & 0xFFFF;

            return new TagImpactData(planarMagnitude,
                    impactDurationMillis, mSign,
                    rejectionAngle, impactAngle);

        } catch (Exception e) {
            CLog.e(TAG, "Failure parsing tag impact data", e);
            return null;
        }
    }
}
