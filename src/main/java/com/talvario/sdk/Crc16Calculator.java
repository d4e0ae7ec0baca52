package com.talvario.sdk;

/**
 * Computes a 32-bit CRC with polynomial 0x04C11DB7, kept as two 16-bit halves in longs. Both
 * halves start at 0xFFFF, input bytes are bit-reversed, and finish() bit-reverses the result and
 * inverts it.
 */
public class Crc16Calculator {
    public long crcLow = 0xffff;
    public long crcHigh = 0xffff;
    public boolean finalized = false;

    /**
     * Feeds all bytes of data into the checksum.
     *
     * @param data
     * @return True if the checksum was updated, false once the checksum has been finalized by
     * getChecksumBytes().
     */
    public boolean update(byte[] data) {
        // A null array throws on data.length.
        return updateLength(data, data.length);
    }

    /**
     * Finalizes the checksum on first use and returns it as four bytes, low half first, each half
     * low byte first.
     */
    public byte[] getChecksumBytes() {
        // Once finalized, further update calls return false until reset(), and repeated calls
        // return the same bytes.
        if (!finalized)
            finish();
        return new byte[]{(byte) (this.crcLow & 0xFF),
                (byte) (this.crcLow >>> 8),
                (byte) (this.crcHigh & 0xFF),
                (byte) (this.crcHigh >>> 8)};
    }

    /**
     * Restores the starting state so a new checksum can be computed.
     */
    public void reset() {
        this.crcLow = 0xFFFF;
        this.crcHigh = 0xFFFF;
        this.finalized = false;
    }

    public boolean updateLength(byte[] data, int length) {
        if (this.finalized) {
            CLog.e("OTAFUCRC", "Can't update CRC after pulling the result - it has been finalized.", null);
            return false;
        }

        // 32-bit register kept as two 16-bit halves, polynomial 0x04C11DB7
        for (int i = 0; i < length; i++) {
            this.crcLow = this.crcLow ^ ((reflectByte(data[i]) << 24) & 0xffff);
            // The reflected byte goes into the top 8 bits of the high half. For example, 0x80 <<
            // 24 = 0x80000000, and >>> 16 gives 0x8000.
            this.crcHigh = this.crcHigh ^ ((reflectByte(data[i]) << 24) >>> 16);
            this.crcLow = this.crcLow & 0xffff;
            this.crcHigh = this.crcHigh & 0xffff;
            for (int j = 8; j > 0; j--) {
                if (((this.crcHigh >>> 15) & 0x1) == 1) {
                    this.crcLow = (this.crcLow << 1);
                    // The carry out of the low half (bit 16) has to be read before the low half is
                    // masked back to 16 bits.
                    this.crcHigh = (this.crcHigh << 1) | ((1 & (this.crcLow >>> 16)));
                    this.crcLow = this.crcLow & 0xffff;
                    this.crcHigh = this.crcHigh & 0xffff;
                    // The polynomial is split into its halves: 0x04C1 high and 0x1DB7 low.
                    this.crcLow = this.crcLow ^ 0x1DB7;
                    this.crcHigh = this.crcHigh ^ 0x4C1;
                } else {
                    this.crcLow = (this.crcLow << 1);
                    this.crcHigh = (this.crcHigh << 1) | ((1 & (this.crcLow >>> 16)));
                    this.crcLow = this.crcLow & 0xffff;
                    this.crcHigh = this.crcHigh & 0xffff;
                }
            }
        }
        return true;
    }

    private void finish() {
        long crc = this.crcHigh << 16 | this.crcLow;
        crc = reflectInt(crc);
        this.crcHigh = (crc >>> 16) ^ 0xffff;
        this.crcLow = (crc & 0xffff) ^ 0xffff;
        this.finalized = true;
    }

    private long reflectByte(byte data) {
        long target = 0;
        // A byte widens with sign extension, so -1 becomes all ones until the next line keeps only
        // the low 8 bits (0xFF).
        long b0i = data | 0;
        b0i = b0i & 0xff;
        for (int i = 0; i < 8; i++) {
            if ((b0i & 0x01) > 0)
                target = target | (1 << (7 - i));
            b0i = b0i >>> 1;
        }
        return target;
    }

    private long reflectInt(long d) {
        long target = 0;
        for (int i = 0; i < 32; i++) {
            if ((d & 0x01) > 0)
                target = target | (1L << (31 - i));
            d = d >>> 1;
        }
        return target;
    }
}
