package com.talvario.drivewell.types.groups;

import java.lang.reflect.Type;

/**
 * A data object of the app server's group/driving-plan API that can be written as JSON and read
 * back with Gson, alone or as a page of results.
 */
public interface SerializableToJSON {

    // Gson type of a ResultSegment (one page of results) of this object type
    Type getResultSegmentType();

    // Gson type of this object
    Type getSerializableType();

    String toJSONString();
}
