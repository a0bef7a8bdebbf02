/*
 * Leaderboard options validated by ConfigLoader: default period, cache time, result limit, points,
 * enabled periods and week start.
 */
package com.torreria.xzharvest.config;

import com.torreria.xzharvest.leaderboard.LeaderboardPeriod;

import java.time.DayOfWeek;
import java.util.Set;

public record LeaderboardSettings(
        boolean enabled,
        LeaderboardPeriod defaultPeriod,
        int cacheSeconds,
        int maxResults,
        LeaderboardPoints points,
        Set<LeaderboardPeriod> enabledPeriods,
        DayOfWeek weekStart
) {
    /**
     * Takes an unmodifiable copy so later changes to the caller's set do not leak in.
     */
    public LeaderboardSettings {
        enabledPeriods = Set.copyOf(enabledPeriods);
    }

    public boolean periodEnabled(LeaderboardPeriod period) {
        return enabledPeriods.contains(period);
    }
}
