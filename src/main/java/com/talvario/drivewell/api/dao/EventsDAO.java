package com.talvario.drivewell.api.dao;

import com.talvario.drivewell.api.pojo.EventV1;

import java.util.List;
import java.util.Set;

/**
 * Drive events in events_table, keyed by the drive id.
 */
public interface EventsDAO {

    void addEventList(List<EventV1> eventV1List);

    void addSingleEvent(EventV1 eventV1);

    void deleteEventsFor(String tripId);

    void deleteMultipleEvents(Set<String> eventIdSet);
}
