package com.talvario.sdk.internal.types;

import java.util.List;

public class UploadResult {

    public final boolean havePendingUploads;
    public final List<String> uploadedDatasets;
    public final long byteCount;

    public UploadResult(List<String> uploadedDatasets, boolean havePendingUploads, long byteCount) {
        this.uploadedDatasets = uploadedDatasets;
        this.havePendingUploads = havePendingUploads;
        this.byteCount = byteCount;
    }

    @Override
    public String toString() {
        // Reports only the number of uploaded datasets, not their names. A null list prints as
        // "null" instead of throwing.
        return "UploadResult [havePendingUploads=" + this.havePendingUploads + ", uploadedCount=" + (this.uploadedDatasets == null ? "null" : this.uploadedDatasets.size()) + ", byteCount=" + this.byteCount + "]";
    }
}
