package com.talvario.sdk;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponseException;
import com.talvario.sdk.types.AuthPinRequest;
import com.talvario.sdk.types.AuthPinResponse;
import com.talvario.sdk.types.DeauthorizeDeviceRequest;
import com.talvario.sdk.types.PreregisterResponse;
import com.talvario.sdk.types.Profile;
import com.talvario.sdk.types.RequestPinRequest;
import com.talvario.sdk.util.GsonHelper;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The JSON names of the SDK's requests and responses through its own Gson (GsonHelper). */
public class GsonHelperTest {
    private final Gson gson = GsonHelper.getGson();

    /** Requests are written under the names the server reads (snake case), and unset fields are left out. */
    @Test
    public void requestsCarryTheServersNames() {
        assertEquals("{\"mobile\":\"15552000200\"}", gson.toJson(RequestPinRequest.withMobile("15552000200")));
        assertEquals("{\"auth_code\":\"1234\",\"email\":\"driver@example.com\"}",
                gson.toJson(new AuthPinRequest("1234").withEmail("driver@example.com")));
        assertEquals("{\"device_id\":\"d-1\"}", gson.toJson(new DeauthorizeDeviceRequest("d-1")));
    }

    /**
     * A sign-in answer is read from the server's names (dates in ISO 8601 UTC) and written back under the same
     * names; the transient response state (http code, success) stays off the wire.
     */
    @Test
    public void responsesRoundTripUnderTheServersNames() {
        String answer = "{\"user_id\":\"secret-1\",\"session_id\":\"s-1\",\"profile\":{\"short_user_id\":7,"
                + "\"mobile\":\"15552000200\",\"registration_date\":\"2020-03-01T17:05:09Z\"}}";
        AuthPinResponse<Profile> signedIn = gson.fromJson(answer, new TypeToken<AuthPinResponse<Profile>>() {}.getType());
        assertEquals("secret-1", signedIn.userID);
        assertEquals("s-1", signedIn.sessionId);
        assertEquals(7, signedIn.profile.shortUserId);
        assertEquals(1583082309000L, signedIn.profile.registrationDate.getTime());

        signedIn.isSuccess = true;
        signedIn.httpCode = 200;
        JsonObject back = gson.toJsonTree(signedIn).getAsJsonObject();
        assertEquals("secret-1", back.get("user_id").getAsString());
        assertEquals("s-1", back.get("session_id").getAsString());
        assertEquals("2020-03-01T17:05:09Z", back.getAsJsonObject("profile").get("registration_date").getAsString());
        assertFalse(back.has("http_code") || back.has("is_success"));

        PreregisterResponse<Profile> preregistered = gson.fromJson("{\"handle_suffix\":\"TRIAL\",\"profile\":{}}",
                new TypeToken<PreregisterResponse<Profile>>() {}.getType());
        assertEquals("TRIAL", preregistered.handleSuffix);
    }

    /** An error body gives its code from the number, and the conflicting fields; an unknown number no code. */
    @Test
    public void errorBodiesGiveTheCodeAndTheConflictingFields() {
        AppServerResponseException taken = gson.fromJson("{\"error_code\":1,\"error_message\":\"Already registered\","
                + "\"error_details\":\"ALREADY_REGISTERED\",\"error_info\":{\"conflict_fields\":[\"mobile\"]}}",
                AppServerResponseException.class);
        assertEquals(AppServerErrorCode.ALREADY_REGISTERED, taken.errorCode);
        assertEquals("Already registered", taken.errorMessage);
        assertEquals(Collections.singletonList("mobile"), taken.errorInfo.conflictFields);

        assertNull(gson.fromJson("{\"error_code\":999}", AppServerResponseException.class).errorCode);
    }
}
