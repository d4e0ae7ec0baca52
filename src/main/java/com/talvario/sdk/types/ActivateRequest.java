/*
 * Immutable pair of enrollment code and birth date for an activation request; toString prints both
 * values as they are.
 */
package com.talvario.sdk.types;

public class ActivateRequest {
    public final String enrollmentCode;
    public final String birthDate;

    public ActivateRequest(String enrollmentCode, String birthDate) {
        this.enrollmentCode = enrollmentCode;
        this.birthDate = birthDate;
    }

    @Override
    public String toString() {
        return "ActivateRequest{" +
                "enrollmentCode='" + enrollmentCode + '\'' +
                ", birthDate='" + birthDate + '\'' +
                '}';
    }
}
