package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

import java.util.List;

/**
 * Answer to get_tag_company_id: the company the tag belongs to, and the log chunks the server
 * still misses from it.
 */
public class TagCompanyIdResponse extends AppServerResponse {
    public short tagCompanyId;
    public List<LogChunkDesc> missingLogChunks;

    @Override
    public String toString() {
        return "TagCompanyIdResponse{tagCompanyId=" + tagCompanyId + ", missingLogChunks=" + missingLogChunks + '}';
    }
}
