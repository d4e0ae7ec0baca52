/*
 * Records a drive start or stop event: each factory picks the recording level (HIGH for the
 * starts, LOW for the stops), the start/stop method, and an optional trigger string, then calls
 * the public constructor. The constructor stamps systemBootTime from SystemClock.elapsedRealtime,
 * while the private Parcel constructor restores the value that was written, so a tuple sent across
 * a Parcel keeps its original time. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order. batteryDrainRate and driveId are mutable so other code can fill them
 * in after creation.
 */
package com.talvario.sdk.tuple;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import com.talvario.sdk.internal.types.PhoneOnlyStartReason;
import com.talvario.sdk.internal.types.PhoneOnlyStopReason;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;

public class StartStopTuple extends Tuple implements Parcelable {

    public final RecordingLevel level;
    public final DriveStartStopMethod method;
    public final String trigger;
    public final boolean phantom;
    public final String cannedTripIdentifier;

    /**
     * Only this factory and getInterruptedStop take a drive id from the caller; every other
     * factory leaves driveId null for later assignment.
     */
    public static StartStopTuple getExternalTripStart(String driveId) {
        return new StartStopTuple(driveId, RecordingLevel.HIGH, DriveStartStopMethod.MANUAL, null, false, null, 0);
    }

    public static StartStopTuple getInterruptedStop(String driveId) {
        return new StartStopTuple(driveId, RecordingLevel.LOW, DriveStartStopMethod.FORCED, null, false, null, 0);
    }

    /**
     * The reason's toString text becomes the trigger, so a null reason throws NullPointerException
     * here.
     */
    public static StartStopTuple getAutomaticStart(PhoneOnlyStartReason reason) {
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.AUTOMATIC, reason.toString(),
                false, null, 0);
    }

    public static StartStopTuple getAutomaticStop(boolean phantom, PhoneOnlyStopReason reason) {
        DriveStartStopMethod ssMethod;
        // Only the LOW_BATTERY reason gets its own method; every other reason maps to AUTOMATIC,
        // and in both cases the reason text is still kept as the trigger.
        if (reason == PhoneOnlyStopReason.LOW_BATTERY)
            ssMethod = DriveStartStopMethod.LOW_BATTERY;
        else
            ssMethod = DriveStartStopMethod.AUTOMATIC;
        return new StartStopTuple(null, RecordingLevel.LOW, ssMethod, reason.toString(), phantom, null, 0);
    }

    public static StartStopTuple getStart(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, null, 0);
    }

    public static StartStopTuple getStop(DriveStartStopMethod method) {
        return new StartStopTuple(null, RecordingLevel.LOW, method, null, false, null, 0);
    }

    public static StartStopTuple getTagStart() {
        return new StartStopTuple(null, RecordingLevel.HIGH, DriveStartStopMethod.TAG, null, false, null, 0);
    }

    public static StartStopTuple getTagStop() {
        return new StartStopTuple(null, RecordingLevel.LOW, DriveStartStopMethod.TAG, null, false, null, 0);
    }

    @Deprecated
    public static StartStopTuple getCannedStart(DriveStartStopMethod method, String tripIdentifier) {
        return new StartStopTuple(null, RecordingLevel.HIGH, method, null, false, tripIdentifier, 0);
    }

    // the following value can be set later, after the first creation of this object
    public String driveId;
    /**
     * Milliseconds since boot as given by SystemClock.elapsedRealtime, which is not affected by
     * wall-clock changes.
     */
    public final long systemBootTime;
    /**
     * Stays null until other code assigns it, because the constructor always clears it.
     */
    public Double batteryDrainRate;
    public int sessionTripCount;

    public StartStopTuple(String driveId, RecordingLevel level, DriveStartStopMethod method,
                           String trigger, boolean phantom, String cannedTripIdentifier, int sessionTripCount) {
        this.driveId = driveId;
        this.level = level;
        this.method = method;
        this.phantom = phantom;
        this.cannedTripIdentifier = cannedTripIdentifier;
        this.trigger = trigger;
        this.batteryDrainRate = null;
        // Captured once, when the object is first built; parceling preserves this value rather
        // than taking a new reading.
        this.systemBootTime = SystemClock.elapsedRealtime();
        this.sessionTripCount = sessionTripCount;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel destination, int flags) {
        // The write order here must exactly match the read order in the Parcel constructor, or
        // fields would be read into the wrong slots.
        destination.writeString(driveId);
        destination.writeParcelable(level, flags);
        destination.writeParcelable(method, flags);
        destination.writeString(cannedTripIdentifier);
        destination.writeString(trigger);
        destination.writeInt(phantom ? 1 : 0);
        destination.writeLong(systemBootTime);
        // A null rate is written as -1, so a real rate of exactly -1.0 would come back as null
        // after unparceling.
        destination.writeDouble(batteryDrainRate == null ? -1 : batteryDrainRate);
        destination.writeInt(sessionTripCount);
    }

    /**
     * Returns the shared static CREATOR instance.
     */
    public final static Parcelable.Creator<StartStopTuple> getCreator() {
        return CREATOR;
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances, and arrays of
     * instances, from a Parcel.
     */
    public static final Creator<StartStopTuple> CREATOR = new Creator<StartStopTuple>() {

        @Override
        public StartStopTuple createFromParcel(final Parcel source) {
            return new StartStopTuple(source);
        }

        @Override
        public StartStopTuple[] newArray(int size) {
            return new StartStopTuple[size];
        }
    };

    private StartStopTuple(Parcel source) {
        driveId = source.readString();
        level = source.readParcelable(RecordingLevel.class.getClassLoader());
        method = source.readParcelable(DriveStartStopMethod.class.getClassLoader());
        cannedTripIdentifier = source.readString();
        trigger = source.readString();
        // Any stored int other than 1 reads back as false.
        phantom = (source.readInt() == 1);
        systemBootTime = source.readLong();
        // -1 marks a missing drain rate
        double drainRate = source.readDouble();
        batteryDrainRate = drainRate == -1.0 ? null : drainRate;
        sessionTripCount = source.readInt();
    }

    @Override
    public String toString() {
        return "StartStopTuple{" +
                "driveId='" + driveId + '\'' +
                ", level=" + level +
                ", method=" + method +
                ", trigger=" + trigger +
                ", phantom=" + phantom +
                ", cannedTripIdentifier=" + cannedTripIdentifier +
                ", systemBootTime=" + systemBootTime +
                ", batteryDrainRate=" + batteryDrainRate +
                ", sessionTripCount=" + sessionTripCount +
                '}';
    }

}
