/*
 * A response with a mutable Streak list, null until it is assigned.
 */
package com.talvario.drivewell.types.v2;

import com.talvario.sdk.types.Streak;

import java.util.List;

public class GetStreaksResponse extends AppServerResponseV2 {
    public List<Streak> streaks;
}
