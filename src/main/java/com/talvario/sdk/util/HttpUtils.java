/*
 * Turns OkHttp requests and responses into JSON log strings while masking credential-like values.
 * prettyPrint builds a JsonObject through getJsonForRequest or getJsonForResponse and serializes
 * it with getStringFromJson. Request headers pass through getSafeJsonFromHeaders, and bodies
 * through addSafeBodyToJson, which parses the text, sends sensitive top-level values through
 * StringUtils.getShortenedString, then caps the serialized length at MAX_HTTP_BODY_LENGTH. The key
 * sets are unmodifiable static fields, and no method keeps state between calls.
 */
package com.talvario.sdk.util;

import com.talvario.sdk.CLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HttpUtils {

    public static final String CMT_API_HEADER_KEY = "X-Cmt-Api-Key";
    public static final String CMT_VERSION_HEADER_KEY = "X-Cmt-Version";
    public static final String CMT_DEVICE_ID_HEADER_KEY = "X-Cmt-Deviceid";
    public static final String CMT_USER_ID_HEADER_KEY = "X-Cmt-Userid";
    public static final String CMT_TIMESTAMP_HEADER_KEY = "X-Cmt-Timestamp";

    public static final String CMT_LOCALE_HEADER_KEY = "X-Cmt-Locale";

    public static final String CMT_SESSION_ID_HEADER_KEY = "X-Cmt-Session-id";
    public static final String CMT_AWS_ACCESS_KEY_HEADER_KEY = "X-Cmt-Aws-Access-Key";
    public static final String CMT_AWS_SECRET_KEY_HEADER_KEY = "X-Cmt-Aws-Secret-Key";
    public static final String CMT_AWS_SESSION_TOKEN_HEADER_KEY = "X-Cmt-Aws-Session-Token";

    public static final String CMT_AWS_ACCESS_BODY_KEY = "access_key";
    public static final String CMT_AWS_SECRET_KEY_BODY_KEY = "secret_key";
    public static final String CMT_AWS_EXPIRATION_BODY_KEY = "expiration";
    public static final String CMT_AWS_SESSION_TOKEN_BODY_KEY = "session_token";

    public static final String CMT_SESSION_ID_BODY_KEY = "session_id";
    public static final String CMT_FACEBOOK_TOKEN_BODY_KEY = "facebook_token";
    public static final String CMT_PUSH_TOKEN_BODY_KEY = "push_token";

    public static final String CMT_PRETTY_PRINT_METHOD_KEY = "method";
    public static final String CMT_PRETTY_PRINT_CODE_KEY = "code";
    public static final String CMT_PRETTY_PRINT_URL_KEY = "url";
    public static final String CMT_PRETTY_PRINT_HEADERS_KEY = "headers";
    public static final String CMT_PRETTY_PRINT_BODY_KEY = "body";
    public static final String CMT_PRETTY_PRINT_TRUNCATED_KEY = "truncated";

    public static final String CONTENT_TYPE_HEADER_KEY = "Content-Type";
    public static final String CONTENT_RANGE_HEADER_KEY = "Content-Range";
    public static final String CONTENT_SIZE_HEADER_KEY = "Content-Size";
    public static final String CONTENT_ENCODING_HEADER_KEY = "Content-Encoding";

    /**
     * Character cap on a body after masking and serializing; a longer body is cut to exactly this
     * many characters before "...}" is appended.
     */
    public static final Integer MAX_HTTP_BODY_LENGTH = 2500;
    public static final String TAG = "HttpUtils";

    public static final Set<String> WHITELISTED_HEADER_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(){{
                add(CONTENT_ENCODING_HEADER_KEY);
                add(CONTENT_TYPE_HEADER_KEY);
                add(CMT_DEVICE_ID_HEADER_KEY);
                add(CMT_LOCALE_HEADER_KEY);
                add(CMT_TIMESTAMP_HEADER_KEY);
                add(CMT_VERSION_HEADER_KEY);
            }});

    /**
     * Header names whose values are replaced with getShortenedString output in
     * getSafeJsonFromHeaders; the check is an exact, case-sensitive HashSet lookup on the name as
     * OkHttp reports it.
     */
    public static final Set<String> SENSITIVE_HEADER_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(){{
                add(CMT_API_HEADER_KEY);
                add(CMT_AWS_ACCESS_KEY_HEADER_KEY);
                add(CMT_AWS_SECRET_KEY_HEADER_KEY);
                add(CMT_AWS_SESSION_TOKEN_HEADER_KEY);
                add(CMT_SESSION_ID_HEADER_KEY);
            }});

    /**
     * Top-level body keys whose primitive values getSafeJsonFromBodyJson shortens; the same names
     * nested inside objects or arrays are not visited.
     */
    public static final Set<String> SENSITIVE_BODY_KEYS =
            Collections.unmodifiableSet(new HashSet<String>(){{
                add(CMT_SESSION_ID_BODY_KEY);
                add(CMT_AWS_ACCESS_BODY_KEY);
                add(CMT_AWS_SECRET_KEY_BODY_KEY);
                add(CMT_AWS_SESSION_TOKEN_BODY_KEY);
                add(CMT_FACEBOOK_TOKEN_BODY_KEY);
                add(CMT_PUSH_TOKEN_BODY_KEY);
            }});

    public static String prettyPrint(Request request, String body,
                                     Boolean truncateReqWithoutContentLength) {
        return "Request JSON: " + getStringFromJson(getJsonForRequest(
                request, body, truncateReqWithoutContentLength));
    }

    public static String prettyPrint(Response response, String body) {
        return "Response JSON: " + getStringFromJson(getJsonForResponse(response, body));
    }



    public static String getStringFromJson(JsonObject json) {
        // An empty object is returned as the literal "{}" without going through Gson, so an empty
        // header map or body prints the same whatever the Gson configuration.
        if (json.size() == 0) {
            return "{}";
        }
        return GsonHelper.getGson().toJson(json);
    }

    public static JsonObject getJsonForRequest(Request request, String body,
                                         Boolean truncateReqWithoutContentLength) {
        JsonObject json = new JsonObject();
        json.addProperty(CMT_PRETTY_PRINT_METHOD_KEY, request.method());
        json.addProperty(CMT_PRETTY_PRINT_URL_KEY, request.url().toString());
        json.add(CMT_PRETTY_PRINT_HEADERS_KEY, getSafeJsonFromHeaders(request.headers()));
        // The body, and with it the truncated flag, is added only when
        // truncateReqWithoutContentLength is true; otherwise the request JSON carries method, url
        // and headers alone.
        if (truncateReqWithoutContentLength) {
            addSafeBodyToJson(json, body);
        }

        return json;
    }

    /**
     * Response output has code, url and body but no headers; the url comes from the request this
     * response answers.
     */
    public static JsonObject getJsonForResponse(Response response, String body) {
        JsonObject json = new JsonObject();
        json.addProperty(CMT_PRETTY_PRINT_CODE_KEY, response.code());
        json.addProperty(CMT_PRETTY_PRINT_URL_KEY, response.request().url().toString());
        addSafeBodyToJson(json, body);
        return json;
    }

    public static void addSafeBodyToJson(JsonObject json, String body) {
        // Null and empty bodies both become an empty object with truncated false, so every result
        // carries both the body and truncated keys.
        if (body == null || body.isEmpty()) {
            json.add(CMT_PRETTY_PRINT_BODY_KEY, new JsonObject());
            json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, false);
        } else {
            // Masking happens before the length is measured, so the cap applies to the masked text
            // rather than the raw body.
            JsonObject bodyJson = getJsonFromString(body);
            bodyJson = getSafeJsonFromBodyJson(bodyJson);
            String cleanBody = getStringFromJson(bodyJson);
            // Example: a masked body that serializes to 3000 characters keeps its first 2500,
            // gains "...}" and is stored as a 2504-character string with truncated true. A body of
            // 2500 characters or fewer is stored as a JSON object, so the body field's type
            // differs between the two cases.
            if (cleanBody.length() > MAX_HTTP_BODY_LENGTH) {
                cleanBody = cleanBody.substring(0, MAX_HTTP_BODY_LENGTH);
                json.addProperty(CMT_PRETTY_PRINT_BODY_KEY, cleanBody + "...}");
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, true);
            } else {
                json.add(CMT_PRETTY_PRINT_BODY_KEY, bodyJson);
                json.addProperty(CMT_PRETTY_PRINT_TRUNCATED_KEY, false);
            }
        }
    }

    public static JsonObject getJsonFromString(String body) {
        return GsonHelper.getGson().fromJson(body, JsonObject.class);
    }

    public static JsonObject getSafeJsonFromBodyJson(JsonObject bodyJson) {
        JsonObject result = new JsonObject();
        // Builds a new object instead of editing bodyJson. Only primitive values under a sensitive
        // key are replaced; objects, arrays and JSON nulls are copied unchanged, even under a
        // sensitive key.
        for (String key : bodyJson.keySet()) {
            JsonElement value = bodyJson.get(key);
            if (value.isJsonPrimitive()) {
                if (SENSITIVE_BODY_KEYS.contains(key)) {
                    result.addProperty(key, StringUtils.getShortenedString(value.getAsString()));
                } else {
                    result.add(key, value);
                }
            } else {
                result.add(key, value);
            }
        }
        return result;
    }

    public static JsonObject getSafeJsonFromHeaders(Headers headers) {
        JsonObject result = new JsonObject();

        // names() yields each name once, and addProperty overwrites, so when a header repeats only
        // its last value remains in the result. For sensitive names with several values, a warning
        // is logged as well.
        for (String key : headers.names()) {
            if (SENSITIVE_HEADER_KEYS.contains(key)) {
                if (headers.values(key).size() > 1) {
                    CLog.w(TAG,
                            String.format("Header %s includes more than one value", key));
                }
                for (String value : headers.values(key)) {
                    result.addProperty(key, StringUtils.getShortenedString(value));
                }
            } else {
                for (String value : headers.values(key)) {
                    result.addProperty(key, value);
                }
            }
        }
        return result;
    }

    public static boolean checkHttpRequestHasHeader(Request request, String key) {
        // True only when a value is present and non-empty; the first header() call guards the
        // second against null.
        return request.header(key) != null && !request.header(key).isEmpty();
    }
}
