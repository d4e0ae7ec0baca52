package com.talvario.sdk.types;

import java.util.Date;

/**
 * A user's feedback on one event shown on the trip map. It is sent as the JSON message of a
 * support email (email_support).
 */
public class MapFeedbackRequest {
    public final String driveId;
    public final MapEventType eventType;
    public final Date eventTime;
    public final String comment;
    /**
     * As typed by the user in the unit the map shows; empty when the speed field was not shown.
     */
    public final String expectedSpeedLimit;

    public MapFeedbackRequest(String driveId, MapEventType eventType, Date eventTime, String comment,
                              String expectedSpeedLimit) {
        this.driveId = driveId;
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.comment = comment;
        this.expectedSpeedLimit = expectedSpeedLimit;
    }

    @Override
    public String toString() {
        return "MapFeedbackRequest{" +
                "driveId='" + driveId + '\'' +
                ", eventType=" + eventType +
                ", eventTime=" + eventTime +
                ", comment='" + comment + '\'' +
                ", expectedSpeedLimit='" + expectedSpeedLimit + '\'' +
                '}';
    }
}
