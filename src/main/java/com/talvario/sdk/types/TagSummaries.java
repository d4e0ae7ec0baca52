package com.talvario.sdk.types;

import java.util.List;

/**
 * The summaries of all tags known on this phone, as posted on the bus.
 */
public class TagSummaries {
    public final List<TagSummary> tags;

    public TagSummaries(List<TagSummary> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        return "TagSummaries{tags=" + tags + '}';
    }
}
