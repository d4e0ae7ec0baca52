package com.talvario.drivewell.adapters;

import com.talvario.sdk.types.Team;
import com.talvario.sdk.types.UserSummary;

/**
 * Fills the dashboard's score area from the user's summary and team.
 */
public interface DashScoreAdapterIF {

    // null clears the score area
    void set(UserSummary us);

    void setTeam(Team team);
}
