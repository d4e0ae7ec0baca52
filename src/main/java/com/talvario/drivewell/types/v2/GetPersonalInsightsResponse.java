package com.talvario.drivewell.types.v2;

import com.google.gson.JsonElement;

/**
 * Data of the personal insights charts. The app passes events and drives on unchanged, as JSON, to
 * the chart page's script.
 */
public class GetPersonalInsightsResponse extends AppServerResponseV2 {
    public JsonElement events;
    public JsonElement drives;
}
