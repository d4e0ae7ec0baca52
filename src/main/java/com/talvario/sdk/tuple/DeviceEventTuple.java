/*
 * Carries one device event through the filter engine. Alongside the event it can hold an optional
 * key-value blob, an optional end time of the previous event, an optional count and a row id. The
 * event-only and blob constructors stamp the tuple with the filter-engine clock and set row id -1.
 * The six-argument constructor instead takes the timestamp and row id from its caller. The
 * single-entry constructors chain to the blob constructor so that the HashMap exists before the
 * put.
 */
package com.talvario.sdk.tuple;

import com.talvario.sdk.Clock;

import java.util.HashMap;
import java.util.Map;

public class DeviceEventTuple extends Tuple {
    public final DeviceEvent event;
    public final Map<String, Object> blob;
    public final Long lastEventEndTs;
    public final Integer count;
    /**
     * Marked transient, so Java serialization leaves it out; -1 is the value every constructor but
     * the six-argument one assigns.
     */
    transient public final long rowId;

    public DeviceEventTuple(DeviceEvent e) {
        super(Clock.getFilterEngineClock());
        event = e;
        lastEventEndTs = null;
        count = null;
        blob = null;
        rowId = -1;
    }

    public DeviceEventTuple(DeviceEvent e, Map<String, Object> b) {
        super(Clock.getFilterEngineClock());
        event = e;
        lastEventEndTs = null;
        count = null;
        blob = b;
        rowId = -1;
    }

    /**
     * Takes ts straight from the caller rather than the filter-engine clock, and applies no range
     * check to it.
     */
    public DeviceEventTuple(long rowId, long ts, DeviceEvent e, Long lastEventEndTs, Integer count, Map<String, Object> b) {
        super(ts);
        event = e;
        this.lastEventEndTs = lastEventEndTs;
        this.count = count;
        blob = b;
        this.rowId = rowId;
    }

    public DeviceEventTuple(DeviceEvent e, String k, String v) {
        this(e, new HashMap<String, Object>());
        blob.put(k, v);
    }
    public DeviceEventTuple(DeviceEvent e, String k, long v) {
        this(e, new HashMap<String, Object>());
        blob.put(k, v);
    }
    public DeviceEventTuple(DeviceEvent e, String k, int v) {
        this(e, new HashMap<String, Object>());
        blob.put(k, v);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceEventTuple)) return false;

        DeviceEventTuple that = (DeviceEventTuple) o;

        if (ts != that.ts) return false;
        if (rowId != that.rowId) return false;
        // The event is compared by reference, so two tuples match only when they hold the same
        // DeviceEvent instance.
        if (event != that.event) return false;
        if (lastEventEndTs != null ? !lastEventEndTs.equals(that.lastEventEndTs) : that.lastEventEndTs != null)
            return false;
        if (count != null ? !count.equals(that.count) : that.count != null) return false;
        return blob != null ? blob.equals(that.blob) : that.blob == null;
    }

    @Override
    public int hashCode() {
        // ts is checked in equals but left out of the hash, which still gives equal tuples equal
        // hashes; rowId is folded to an int by XORing its high and low 32 bits.
        int result = (int) (rowId ^ (rowId >>> 32));
        result = 31 * result + event.hashCode();
        result = 31 * result + (lastEventEndTs != null ? lastEventEndTs.hashCode() : 0);
        result = 31 * result + (count != null ? count.hashCode() : 0);
        result = 31 * result + (blob != null ? blob.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // rowId is not printed.
        return "DeviceEventTuple{" +
                "ts=" + ts +
                ", last_event_end_ts=" + lastEventEndTs +
                ", count=" + count +
                ", event=" + event +
                ", blob=" + blob +
                "} ";
    }
}
