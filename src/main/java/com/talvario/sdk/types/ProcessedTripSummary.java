package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.TimeZone;

/**
 * A trip with the server's results: star ratings per category, score, labels and how it ended.
 * {@link #vehicle} is not sent by the server; the trip manager looks it up by the tag address.
 * Parcelable, because the trip detail screen gets the trip as an intent extra; the parcel carries
 * every field, in the order of writeToParcel.
 */
public class ProcessedTripSummary extends TripSummary implements Parcelable {
    public float starRating;
    public float starRatingAccel;
    public float starRatingBrake;
    public float starRatingTurn;
    public float starRatingSpeeding;
    public float starRatingPhoneMotion;
    public float starRatingNight;
    public float starRatingSmoothness;
    public float starRatingAwareness;
    public float starRatingRoads;
    public boolean night;
    public boolean primaryDriver;
    public float passengerStarRating;
    public boolean tagOnly;
    public UserTransportationMode classificationLabel;
    public float score;
    public float passengerScore;
    public DriveStartStopMethod stopReason;
    public transient Vehicle vehicle;

    public ProcessedTripSummary() {
    }

    public ProcessedTripSummary(String driveId, long processingSequence, boolean hide, TimeZone tz,
                                DateTimePosition start, DateTimePosition end, float distanceMapmatchedKm,
                                TripState tripState, float starRating, float starRatingAccel,
                                float starRatingBrake, float starRatingTurn, float starRatingSpeeding,
                                float starRatingPhoneMotion, float starRatingNight, float starRatingSmoothness,
                                float starRatingAwareness, float starRatingRoads, boolean night,
                                String tagMacAddress, boolean primaryDriver, float passengerStarRating,
                                boolean tagOnly, UserTransportationMode classificationLabel, float score,
                                float passengerScore, DriveStartStopMethod stopReason, Vehicle vehicle) {
        super(driveId, processingSequence, hide, tz, start, end, distanceMapmatchedKm, tripState, tagMacAddress);
        this.starRating = starRating;
        this.starRatingAccel = starRatingAccel;
        this.starRatingBrake = starRatingBrake;
        this.starRatingTurn = starRatingTurn;
        this.starRatingSpeeding = starRatingSpeeding;
        this.starRatingPhoneMotion = starRatingPhoneMotion;
        this.starRatingNight = starRatingNight;
        this.starRatingSmoothness = starRatingSmoothness;
        this.starRatingAwareness = starRatingAwareness;
        this.starRatingRoads = starRatingRoads;
        this.night = night;
        this.primaryDriver = primaryDriver;
        this.passengerStarRating = passengerStarRating;
        this.tagOnly = tagOnly;
        this.classificationLabel = classificationLabel;
        this.score = score;
        this.passengerScore = passengerScore;
        this.stopReason = stopReason;
        this.vehicle = vehicle;
    }

    protected ProcessedTripSummary(Parcel in) {
        driveId = in.readString();
        processingSequence = in.readLong();
        hide = in.readInt() != 0;
        String tzId = in.readString();
        tz = tzId != null ? TimeZone.getTimeZone(tzId) : null;
        start = readPosition(in);
        end = readPosition(in);
        distanceMapmatchedKm = in.readFloat();
        tripState = readEnum(in, TripState.values());
        tagMacAddress = in.readString();
        starRating = in.readFloat();
        starRatingAccel = in.readFloat();
        starRatingBrake = in.readFloat();
        starRatingTurn = in.readFloat();
        starRatingSpeeding = in.readFloat();
        starRatingPhoneMotion = in.readFloat();
        starRatingNight = in.readFloat();
        starRatingSmoothness = in.readFloat();
        starRatingAwareness = in.readFloat();
        starRatingRoads = in.readFloat();
        night = in.readInt() != 0;
        primaryDriver = in.readInt() != 0;
        passengerStarRating = in.readFloat();
        tagOnly = in.readInt() != 0;
        classificationLabel = readEnum(in, UserTransportationMode.values());
        score = in.readFloat();
        passengerScore = in.readFloat();
        stopReason = readEnum(in, DriveStartStopMethod.values());
        vehicle = in.readParcelable(Vehicle.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driveId);
        dest.writeLong(processingSequence);
        dest.writeInt(hide ? 1 : 0);
        dest.writeString(tz != null ? tz.getID() : null);
        writePosition(dest, start);
        writePosition(dest, end);
        dest.writeFloat(distanceMapmatchedKm);
        writeEnum(dest, tripState);
        dest.writeString(tagMacAddress);
        dest.writeFloat(starRating);
        dest.writeFloat(starRatingAccel);
        dest.writeFloat(starRatingBrake);
        dest.writeFloat(starRatingTurn);
        dest.writeFloat(starRatingSpeeding);
        dest.writeFloat(starRatingPhoneMotion);
        dest.writeFloat(starRatingNight);
        dest.writeFloat(starRatingSmoothness);
        dest.writeFloat(starRatingAwareness);
        dest.writeFloat(starRatingRoads);
        dest.writeInt(night ? 1 : 0);
        dest.writeInt(primaryDriver ? 1 : 0);
        dest.writeFloat(passengerStarRating);
        dest.writeInt(tagOnly ? 1 : 0);
        writeEnum(dest, classificationLabel);
        dest.writeFloat(score);
        dest.writeFloat(passengerScore);
        writeEnum(dest, stopReason);
        dest.writeParcelable(vehicle, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessedTripSummary> CREATOR = new Creator<ProcessedTripSummary>() {
        @Override
        public ProcessedTripSummary createFromParcel(Parcel in) {
            return new ProcessedTripSummary(in);
        }

        @Override
        public ProcessedTripSummary[] newArray(int size) {
            return new ProcessedTripSummary[size];
        }
    };

    /**
     * A null position is written as a 0 flag alone; a null time as -1.
     */
    private static void writePosition(Parcel dest, DateTimePosition position) {
        if (position == null) {
            dest.writeInt(0);
            return;
        }
        dest.writeInt(1);
        dest.writeLong(position.ts != null ? position.ts.getTime() : -1);
        dest.writeFloat(position.lat);
        dest.writeFloat(position.lon);
        dest.writeString(position.locality);
        dest.writeString(position.adminArea);
        dest.writeString(position.countryCode);
    }

    private static DateTimePosition readPosition(Parcel in) {
        if (in.readInt() == 0) {
            return null;
        }
        long ts = in.readLong();
        return new DateTimePosition(ts != -1 ? new Date(ts) : null, in.readFloat(), in.readFloat(),
                in.readString(), in.readString(), in.readString());
    }

    /**
     * Enums go by ordinal, -1 for null.
     */
    private static void writeEnum(Parcel dest, Enum<?> value) {
        dest.writeInt(value != null ? value.ordinal() : -1);
    }

    private static <E extends Enum<E>> E readEnum(Parcel in, E[] values) {
        int ordinal = in.readInt();
        return ordinal >= 0 ? values[ordinal] : null;
    }

    /**
     * The time from start to end, 0 when either is missing.
     */
    public long getDurationMillis() {
        Date startTs = start != null ? start.ts : null;
        Date endTs = end != null ? end.ts : null;
        if (startTs == null || endTs == null) {
            return 0;
        }
        return endTs.getTime() - startTs.getTime();
    }

    @Override
    public String toString() {
        return "ProcessedTripSummary [" + super.toString() + ", starRating=" + starRating
                + ", score=" + score + ", passengerScore=" + passengerScore + ", night=" + night
                + ", primaryDriver=" + primaryDriver + ", tagOnly=" + tagOnly
                + ", classificationLabel=" + classificationLabel + ", stopReason=" + stopReason + "]";
    }
}
