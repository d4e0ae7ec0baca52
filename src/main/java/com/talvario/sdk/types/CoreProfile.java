package com.talvario.sdk.types;

import java.util.Date;

/**
 * The part of the user profile that the SDK itself needs (identity, the dates that allow
 * recording, tag and fleet flags). {@link Profile} adds the rest. Sent and received as JSON by
 * register, preregister, get_profile and update_profile.
 */
public class CoreProfile extends AppServerResponse {
    public String username;
    public String firstName;
    public String email;
    public String regToken;
    public String accountId;
    public long shortUserId;

    public Date registrationDate;
    public Date effectiveDate;
    public Date expirationDate;
    /**
     * Trips are recorded only from this date on.
     */
    public Date startRecordingDate;
    public Date freezeScoreDate;

    /**
     * True when the user drives with a tag, false for phone only, null when not known.
     */
    public Boolean tagUser;
    /**
     * True for a fleet user, whose trip recording follows a drive recording schedule.
     */
    public Boolean getDriveRecordingSchedule;

    public CoreProfile() {
    }

    @Override
    public String toString() {
        return "CoreProfile [username=" + username + ", firstName=" + firstName + ", email=" + email
                + ", accountId=" + accountId + ", shortUserId=" + shortUserId
                + ", registrationDate=" + registrationDate + ", effectiveDate=" + effectiveDate
                + ", expirationDate=" + expirationDate + ", startRecordingDate=" + startRecordingDate
                + ", freezeScoreDate=" + freezeScoreDate + ", tagUser=" + tagUser
                + ", getDriveRecordingSchedule=" + getDriveRecordingSchedule + ", " + super.toString() + "]";
    }
}
