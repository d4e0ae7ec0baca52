package com.talvario.sdk.types;

import java.util.Collections;
import java.util.List;

/**
 * Body of get_tags_link_state: the tags whose link state is asked for (here always one).
 */
public class TagsLinkStateRequest {
    public final List<String> tagMacAddresses;

    public TagsLinkStateRequest(String tagMacAddress) {
        this.tagMacAddresses = Collections.singletonList(tagMacAddress);
    }

    @Override
    public String toString() {
        return "TagsLinkStateRequest{tagMacAddresses=" + tagMacAddresses + '}';
    }
}
