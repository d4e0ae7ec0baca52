/*
 * Holds the list of friend removals sent in one request, each naming a friend id.
 */
package com.talvario.sdk.types;

import java.util.ArrayList;
import java.util.List;

public class RemoveFriendRequest {
    public List<Removal> friends;

    public RemoveFriendRequest(List<Removal> friends) {
        this.friends = friends;
    }

    @Override
    public String toString() {
        return "RemoveFriendRequest [friends=" + friends + "]";
    }

    /**
     * A non-static inner class, so a Removal can only be built in the context of a
     * RemoveFriendRequest instance.
     */
    class Removal {
        public int friendId;

        public Removal(int friendId) {
            this.friendId = friendId;
        }

        @Override
        public String toString() {
            return "Removal [friendId=" + friendId + "]";
        }
    }

    /**
     * Convenience form that wraps a single id in a new one-element ArrayList; 42 gives [Removal
     * [friendId=42]].
     */
    public RemoveFriendRequest(int friendId) {
        friends = new ArrayList<>();
        friends.add(new Removal(friendId));
    }
}
