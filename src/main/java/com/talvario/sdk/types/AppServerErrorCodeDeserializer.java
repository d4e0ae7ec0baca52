package com.talvario.sdk.types;

import d.e.d.g_2;
import d.e.d.h_2;
import d.e.d.i_2;

import java.lang.reflect.Type;

public class AppServerErrorCodeDeserializer implements h_2<AppServerErrorCode> {
	@Override
	public AppServerErrorCode deserialize(i_2 json, Type type, g_2 context) {
		// Unknown keys deserialize to null instead of throwing.
		return AppServerErrorCode.fromKey(json.d());
	}
}
