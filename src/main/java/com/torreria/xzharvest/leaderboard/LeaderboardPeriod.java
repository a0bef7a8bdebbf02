package com.torreria.xzharvest.leaderboard;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * The leaderboard time ranges. The ids are the words typed in commands and placeholders and the
 * keys under leaderboard.periods in config.yml.
 */
public enum LeaderboardPeriod {
    TODAY("today", "Today"),
    WEEKLY("weekly", "Weekly"),
    ALL_TIME("all", "All-time");

    private final String id;
    private final String title;

    LeaderboardPeriod(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    /**
     * Matches an id whatever its case; null or blank input gives empty.
     */
    public static Optional<LeaderboardPeriod> find(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(period -> period.id.equals(normalized))
                .findFirst();
    }
}
