/*
 * Base for server responses; its transient httpCode and rawBody are skipped by Java serialization
 * and by Gson's default settings.
 */
package com.talvario.drivewell.types.v2;

public class AppServerResponseV2 {
	public transient int httpCode = 0;
	public transient String rawBody;

	@Override
	public String toString() {
		return "AppServerResponse [httpCode=" + httpCode + ", rawBody=" + rawBody + "]";
	}


}
