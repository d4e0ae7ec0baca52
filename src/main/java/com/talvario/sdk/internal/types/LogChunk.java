/*
 * Mutable record of one chunk of a tag log transfer. It holds the stream type, offset, remaining
 * total, two nonces, a start flag, a version, a computed CRC and its match flag, plus the payload
 * and an AES-CMAC stored as Base64 strings. Setters encode byte arrays and getters decode them, so
 * those two fields are held only as strings. equals and hashCode cover every field, so two chunks
 * are equal only when all values match, including the computed CRC.
 */
package com.talvario.sdk.internal.types;

import android.util.Base64;

public class LogChunk {
    public String tagMacAddress;
    public byte streamType;
    public long xferOffset;
    public int xferRemainTotal;
    public int xferNonce;
    public int connectionNonce;

    public boolean startOfLog;
    public int version;
    public int crc; // calculated crc
    public boolean crcOk; // crc matches

    // Base64-encoded
    public String data;
    /**
     * Base64 text written by setAesCmac.
     */
    public String aesCmac;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogChunk)) return false;

        LogChunk logChunk = (LogChunk) o;

        // Primitives are compared first, then the three strings, with null treated as equal only
        // to null.
        if (streamType != logChunk.streamType) return false;
        if (xferOffset != logChunk.xferOffset) return false;
        if (xferRemainTotal != logChunk.xferRemainTotal) return false;
        if (xferNonce != logChunk.xferNonce) return false;
        if (connectionNonce != logChunk.connectionNonce) return false;
        if (startOfLog != logChunk.startOfLog) return false;
        if (version != logChunk.version) return false;
        if (crc != logChunk.crc) return false;
        if (crcOk != logChunk.crcOk) return false;
        if (tagMacAddress != null ? !tagMacAddress.equals(logChunk.tagMacAddress) : logChunk.tagMacAddress != null)
            return false;
        if (data != null ? !data.equals(logChunk.data) : logChunk.data != null) return false;
        return aesCmac != null ? aesCmac.equals(logChunk.aesCmac) : logChunk.aesCmac == null;

    }

    public long getOffset() {
        return xferOffset;
    }

    public byte[] getData() {
        // Flag 0 is Base64.DEFAULT, the same flag setData uses to encode. Malformed text makes
        // decode throw IllegalArgumentException.
        return Base64.decode(data, 0);
    }

    public void setData(byte[] data) {
        // DEFAULT encoding inserts line breaks in long output; decoding with the same flag accepts
        // them.
        this.data = Base64.encodeToString(data, 0);
    }

    public void setAesCmac(byte[] aesCmac) {
        this.aesCmac = Base64.encodeToString(aesCmac, 0);
    }

    public byte[] getAesCmac() {
        return Base64.decode(aesCmac, 0);
    }

    @Override
    public String toString() {
        // Includes the whole Base64 payload, so the string grows with chunk size.
        return "Offset=" + xferOffset + ",remain=" + xferRemainTotal + "," + data;
    }

    @Override
    public int hashCode() {
        // Folds the long offset by XOR-ing its halves: xferOffset 0x100000002 gives 1 ^ 2 = 3. The
        // byte streamType is widened to int before the multiply.
        int result = streamType * 31 + (int) (xferOffset ^ (xferOffset >>> 32));
        result = 31 * result + xferRemainTotal;
        result = 31 * result + xferNonce;
        result = 31 * result + connectionNonce;
        result = 31 * result + (startOfLog ? 1 : 0);
        result = 31 * result + version;
        result = 31 * result + (tagMacAddress != null ? tagMacAddress.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (aesCmac != null ? aesCmac.hashCode() : 0);
        result = 31 * result + crc;
        result = 31 * result + (crcOk ? 1 : 0);
        return result;
    }
}
