package com.talvario.sdk.types;

public class RequestQuoteResponse extends AppServerResponse {
}
