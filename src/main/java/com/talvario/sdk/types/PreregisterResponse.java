package com.talvario.sdk.types;

/**
 * Answer of preregister: the profile as the server would register it and the suffix of the terms
 * handle ("TERMS_" + handleSuffix) the user has to accept. Does not sign the user in.
 */
public class PreregisterResponse<T extends CoreProfile> extends AppServerResponse {
    public T profile;
    public String handleSuffix;

    @Override
    public String toString() {
        return "PreregisterResponse [handleSuffix=" + handleSuffix + ", profile=" + profile + ", "
                + super.toString() + "]";
    }
}
