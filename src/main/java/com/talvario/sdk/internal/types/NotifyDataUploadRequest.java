package com.talvario.sdk.internal.types;

/**
 * Body of notify_data_upload. The call itself tells the server that new data was uploaded, so the
 * body carries no fields.
 */
public class NotifyDataUploadRequest {
}
