package com.talvario.sdk.types;

public class PreactivateResponse extends AppServerResponse {
}
