/*
 * Holds a currency code and a locale string, which Gson maps from the JSON keys currency_code and
 * locale. Both fields are mutable and may be null.
 */
package com.talvario.drivewell.types;

import com.google.gson.annotations.SerializedName;

public class CurrencyConfig {
    @SerializedName("currency_code")
    public String currencyCode;
    @SerializedName("locale")
    public String locale;

    public CurrencyConfig(String currencyCode, String locale) {
        this.currencyCode = currencyCode;
        this.locale = locale;
    }
}
