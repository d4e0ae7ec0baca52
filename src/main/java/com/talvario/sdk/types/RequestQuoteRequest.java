package com.talvario.sdk.types;

/**
 * Body of request_quote, which is always empty.
 */
public class RequestQuoteRequest {
}
