package com.torreria.xzharvest.leaderboard;

/** A new daily leader and their points. */
public record DailyLeaderChange(String playerUuid, String playerName, long points) {
}
