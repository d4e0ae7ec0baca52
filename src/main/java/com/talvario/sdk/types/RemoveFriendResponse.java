package com.talvario.sdk.types;

/**
 * Answer of delete_friends. It may carry the updated friend leaderboard; friends is null when it
 * does not.
 */
public class RemoveFriendResponse extends Friends {
}
