package com.talvario.sdk.types;

/**
 * Body of login_step1: asks the server to send a sign-in PIN to the given email address or mobile
 * number. Only one of the two is set; the other is left out of the JSON.
 */
public class RequestPinRequest {
    public String email;
    public String mobile;

    public RequestPinRequest() {
    }

    public static RequestPinRequest withEmail(String email) {
        RequestPinRequest request = new RequestPinRequest();
        request.email = email;
        return request;
    }

    public static RequestPinRequest withMobile(String mobile) {
        RequestPinRequest request = new RequestPinRequest();
        request.mobile = mobile;
        return request;
    }

    @Override
    public String toString() {
        return "RequestPinRequest{email='" + email + "', mobile='" + mobile + "'}";
    }
}
