package com.talvario.sdk.types;

/**
 * Category rankings read from get_friend_leaderboard.
 */
public class CategoryRankings extends AppServerResponse {
}
