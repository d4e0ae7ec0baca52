package com.talvario.sdk.types;

import java.util.List;

/**
 * Answer of get_tags_link_state: one entry per tag asked for, in the order asked.
 */
public class TagsLinkStateResponse extends AppServerResponse {
    public List<TagLinkState> tags;

    public TagsLinkStateResponse() {
    }

    /**
     * Whether a tag is linked to a vehicle already, whether this user may link it, and what the
     * tag can do to show itself while linking.
     */
    public static class TagLinkState {
        public boolean isLinked;
        public boolean canLink;
        public boolean supportsBlink;
        public boolean supportsBeep;

        @Override
        public String toString() {
            return "TagLinkState{isLinked=" + isLinked + ", canLink=" + canLink
                    + ", supportsBlink=" + supportsBlink + ", supportsBeep=" + supportsBeep + '}';
        }
    }

    @Override
    public String toString() {
        return "TagsLinkStateResponse{tags=" + tags + "} " + super.toString();
    }
}
