package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

/**
 * Answer to notify_data_upload; only the HTTP result matters.
 */
public class NotifyDataUploadResponse extends AppServerResponse {
}
