/*
 * One ranked leaderboard row: position, player id and name, and points.
 */
package com.torreria.xzharvest.leaderboard;

public record LeaderboardEntry(int rank, String playerUuid, String playerName, long points) { }
