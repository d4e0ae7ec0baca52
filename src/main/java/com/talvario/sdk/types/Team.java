package com.talvario.sdk.types;

/**
 * The team (fleet) part of the user summary.
 */
public class Team {
    public double score;
    public TripMetrics tripMetrics;

    @Override
    public String toString() {
        return "Team{score=" + score + ", tripMetrics=" + tripMetrics + '}';
    }
}
