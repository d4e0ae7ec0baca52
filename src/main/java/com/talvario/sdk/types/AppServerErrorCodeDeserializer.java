/*
 * Gson deserializer that reads a JSON number and maps it to the error code with that key, yielding
 * null for unknown keys.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public class AppServerErrorCodeDeserializer implements JsonDeserializer<AppServerErrorCode> {
	@Override
	public AppServerErrorCode deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
		return AppServerErrorCode.fromKey(json.getAsInt());
	}
}
