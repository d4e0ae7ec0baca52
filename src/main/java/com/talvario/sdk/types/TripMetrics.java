package com.talvario.sdk.types;

/**
 * Trip counts and scored distance of a user or a team.
 */
public class TripMetrics {
    public int totalTrips;
    public int carfreeTrips;
    public int userScoreTrips;
    public float userScoreKm;

    @Override
    public String toString() {
        return "TripMetrics{" +
                "totalTrips=" + totalTrips +
                ", carfreeTrips=" + carfreeTrips +
                ", userScoreTrips=" + userScoreTrips +
                ", userScoreKm=" + userScoreKm +
                '}';
    }
}
