package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Reads an event of a trip results file: the numeric "event_type" becomes a {@link MapEventType}
 * (1 and 6 phone moved, 2 hard brake, 3 hard turn, 4 hard acceleration, 5 speeding, 7 calling,
 * 8 tapping, any other or a missing id unknown), "duration_sec" the duration (0 when missing).
 */
public class MapEventDeserializer implements JsonDeserializer<MapEvent> {

    @Override
    public MapEvent deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonObject()) {
            throw new JsonParseException("MapEvent expected but was " + json);
        }
        JsonObject event = json.getAsJsonObject();

        MapEventType eventType = MapEventType.UNKNOWN;
        JsonElement type = event.get("event_type");
        if (type != null && !type.isJsonNull()) {
            eventType = toMapEventType(type.getAsInt());
        }

        double durationSec = 0;
        JsonElement duration = event.get("duration_sec");
        if (duration != null && !duration.isJsonNull()) {
            durationSec = duration.getAsDouble();
        }
        return new MapEvent(eventType, durationSec);
    }

    private static MapEventType toMapEventType(int eventId) {
        switch (eventId) {
            case 1:
            case 6:
                return MapEventType.PHONE_MOVED;
            case 2:
                return MapEventType.HARD_BRAKE;
            case 3:
                return MapEventType.HARD_TURN;
            case 4:
                return MapEventType.HARD_ACCEL;
            case 5:
                return MapEventType.SPEEDING;
            case 7:
                return MapEventType.CALLING;
            case 8:
                return MapEventType.TAPPING;
            default:
                return MapEventType.UNKNOWN;
        }
    }
}
