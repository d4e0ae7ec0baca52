/*
 * A response with a mutable list of ScoreHistory entries, null until it is assigned.
 */
package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.ScoreHistory;

import java.util.ArrayList;

public class GetScoreHistoryResponse extends AppServerResponseV2 {
    public ArrayList<ScoreHistory> scores;
}
