package com.talvario.sdk.types;

/**
 * The dashboard figures of get_user_summary: score, trip metrics, tickets, the team (fleet)
 * figures, the latest badge and a note to show on the dashboard.
 */
public class UserSummary extends AppServerResponse {
    public float score;
    public int tickets;
    public boolean competitionMode;
    public TripMetrics tripMetrics;
    public Team team;
    public Badge latestBadge;
    public DashboardNote dashboardNote;

    /**
     * A note the server wants shown on the dashboard; contents is HTML.
     */
    public static class DashboardNote {
        public String contents;

        @Override
        public String toString() {
            return "DashboardNote{contents='" + contents + "'}";
        }
    }

    /**
     * True when the other summary shows the same figures (the response fields of
     * AppServerResponse are not compared, nor the extra fields of a subclass).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserSummary)) return false;
        UserSummary that = (UserSummary) o;
        return Float.compare(score, that.score) == 0
                && tickets == that.tickets
                && competitionMode == that.competitionMode
                && sameMetrics(tripMetrics, that.tripMetrics)
                && sameTeam(team, that.team)
                && (latestBadge == null ? that.latestBadge == null : latestBadge.equals(that.latestBadge))
                && sameNote(dashboardNote, that.dashboardNote);
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(score);
        result = 31 * result + tickets;
        result = 31 * result + (competitionMode ? 1 : 0);
        return result;
    }

    private static boolean sameMetrics(TripMetrics a, TripMetrics b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.totalTrips == b.totalTrips
                && a.carfreeTrips == b.carfreeTrips
                && a.userScoreTrips == b.userScoreTrips
                && Float.compare(a.userScoreKm, b.userScoreKm) == 0;
    }

    private static boolean sameTeam(Team a, Team b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Double.compare(a.score, b.score) == 0 && sameMetrics(a.tripMetrics, b.tripMetrics);
    }

    private static boolean sameNote(DashboardNote a, DashboardNote b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.contents == null ? b.contents == null : a.contents.equals(b.contents);
    }

    @Override
    public String toString() {
        return "UserSummary{score=" + score + ", tickets=" + tickets + ", competitionMode=" + competitionMode
                + ", tripMetrics=" + tripMetrics + ", team=" + team + ", latestBadge=" + latestBadge
                + ", dashboardNote=" + dashboardNote + "} " + super.toString();
    }
}
