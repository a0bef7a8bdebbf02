/*
 * Serves crop harvest leaderboards from the `xzharvest_player_daily_stats` table, summing points
 * per player for one crop or for all crops, over today, the current week or all rows. Results are
 * cached per crop and period pair until a TTL set in config runs out. Concurrent callers for the
 * same pair share one pending query through `refreshes`. `top` waits for fresh data, while
 * `pointsFor` reads only the cache and starts a refresh in the background.
 * `checkDailyLeaderChange` compares today's top player with the last one it saw, and reports a
 * change at most once per cooldown.
 */
package com.torreria.xzharvest.leaderboard;

import com.torreria.xzcore.api.XzDatabaseService;
import com.torreria.xzharvest.config.HarvestConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class LeaderboardService {
    public static final String ALL_CROPS = "all";

    private final XzDatabaseService database;
    private final Supplier<HarvestConfig> configSupplier;
    /**
     * Entries are keyed by the normalized crop id and the period, so " Wheat " and "wheat" share
     * one entry.
     */
    private final Map<QueryKey, CacheEntry> cache = new ConcurrentHashMap<>();
    /**
     * Holds at most one pending query per key; each future removes itself here once it completes.
     */
    private final Map<QueryKey, CompletableFuture<List<LeaderboardEntry>>> refreshes =
            new ConcurrentHashMap<>();
    /**
     * These two fields are read and written only inside the `synchronized (this)` block of
     * `checkDailyLeaderChange`, because that code runs in a future callback that may be on a
     * database thread. Broadcast time starts at 0, so the first real change always passes the
     * cooldown.
     */
    private String lastDailyLeaderUuid;
    private long lastDailyLeaderBroadcastAt;

    public LeaderboardService(XzDatabaseService database, Supplier<HarvestConfig> configSupplier) {
        this.database = database;
        this.configSupplier = configSupplier;
    }

    public CompletableFuture<List<LeaderboardEntry>> top(String cropId, LeaderboardPeriod period) {
        HarvestConfig config = configSupplier.get();
        if (!config.leaderboard().enabled() || !config.leaderboard().periodEnabled(period)) {
            return CompletableFuture.completedFuture(List.of());
        }
        QueryKey key = new QueryKey(normalizeCrop(cropId), period);
        CacheEntry cached = cache.get(key);
        long now = System.currentTimeMillis();
        // A live entry is served without touching the database. An expired one falls through to a
        // refresh, so the caller waits for new rows rather than getting stale ones.
        if (cached != null && cached.expiresAt() > now) {
            return CompletableFuture.completedFuture(limit(cached.entries(), config.leaderboard().maxResults()));
        }
        return refresh(key, config).thenApply(entries -> limit(entries, config.leaderboard().maxResults()));
    }

    /**
     * Never blocks. It returns the cached score, or 0 when there is no cache entry yet or the
     * player has no row, so the first call for a key always yields 0 while a query starts.
     */
    public long pointsFor(UUID playerUuid, String cropId, LeaderboardPeriod period) {
        if (playerUuid == null) {
            return 0L;
        }
        HarvestConfig config = configSupplier.get();
        if (!config.leaderboard().enabled() || !config.leaderboard().periodEnabled(period)) {
            return 0L;
        }
        QueryKey key = new QueryKey(normalizeCrop(cropId), period);
        CacheEntry cached = cache.get(key);
        long now = System.currentTimeMillis();
        if (cached == null) {
            scheduleRefresh(key, config);
            return 0L;
        }
        // An expired entry still answers this call, and a refresh is started for later calls.
        if (cached.expiresAt() <= now) {
            scheduleRefresh(key, config);
        }
        return cached.scoresByUuid().getOrDefault(playerUuid.toString(), 0L);
    }

    public CompletableFuture<List<LeaderboardEntry>> top(LeaderboardPeriod period) {
        return top(ALL_CROPS, period);
    }

    private CompletableFuture<List<LeaderboardEntry>> refresh(QueryKey key, HarvestConfig config) {
        // The quick `get` avoids building a new query when one is already pending. `putIfAbsent`
        // then settles the race between two callers that both missed, and both get the winner's
        // future.
        CompletableFuture<List<LeaderboardEntry>> existing = refreshes.get(key);
        if (existing != null) {
            return existing;
        }
        CompletableFuture<List<LeaderboardEntry>> refresh = createRefresh(key, config);
        CompletableFuture<List<LeaderboardEntry>> race = refreshes.putIfAbsent(key, refresh);
        return race == null ? refresh : race;
    }

    private void scheduleRefresh(QueryKey key, HarvestConfig config) {
        CompletableFuture<List<LeaderboardEntry>> existing = refreshes.get(key);
        if (existing != null) {
            return;
        }
        CompletableFuture<List<LeaderboardEntry>> refresh = createRefresh(key, config);
        CompletableFuture<List<LeaderboardEntry>> race = refreshes.putIfAbsent(key, refresh);
        if (race != null) {
            // Another caller registered a refresh first; make sure this one is not kept in the map.
            refreshes.remove(key, refresh);
        }
    }

    private CompletableFuture<List<LeaderboardEntry>> createRefresh(QueryKey key, HarvestConfig config) {
        // The cache is written only when the query succeeds. On failure the future completes
        // exceptionally, nothing is cached, and the next call starts a new query.
        CompletableFuture<List<LeaderboardEntry>> refresh = queryScores(key, config)
                .thenApply(entries -> {
                    // With `cacheSeconds` 60 and now at 1,000,000 ms, the entry expires at
                    // 1,060,000 ms.
                    cache.put(key, new CacheEntry(entries, System.currentTimeMillis() + (config.leaderboard().cacheSeconds() * 1000L)));
                    return entries;
                });
        // Only this refresh is forgotten, not one registered for the key after it.
        refresh.whenComplete((ignored, throwable) -> refreshes.remove(key, refresh));
        return refresh;
    }

    private CompletableFuture<List<LeaderboardEntry>> queryScores(QueryKey key, HarvestConfig config) {
        String sql = "SELECT player_uuid, MAX(player_name) AS player_name, SUM(leaderboard_points) AS leaderboard_points"
                + " FROM xzharvest_player_daily_stats WHERE 1 = 1";
        List<Object> params = new ArrayList<>();
        if (!isAllCrops(key.cropId())) {
            sql += " AND crop_type = ?";
            params.add(key.cropId());
        }
        // Dates are bound as ISO strings such as "2024-03-07" and use the system default time
        // zone. Any period other than TODAY or WEEKLY gets no date filter, so it sums every row.
        LocalDate today = LocalDate.now();
        if (key.period() == LeaderboardPeriod.TODAY) {
            sql += " AND stat_date = ?";
            params.add(today.toString());
        } else if (key.period() == LeaderboardPeriod.WEEKLY) {
            // `previousOrSame` gives the week start on or before today: with a Monday start, a
            // Thursday maps back to that week's Monday, and a Monday maps to itself.
            LocalDate weekStart = today.with(TemporalAdjusters.previousOrSame(config.leaderboard().weekStart()));
            sql += " AND stat_date >= ? AND stat_date <= ?";
            params.add(weekStart.toString());
            params.add(today.toString());
        }
        // Rows with a total of 0 or less are dropped, and the rest come back highest first so
        // `mapEntries` can number them in order.
        sql += " GROUP BY player_uuid HAVING SUM(leaderboard_points) > 0 ORDER BY SUM(leaderboard_points) DESC";
        return database.query(sql, this::mapEntries, params.toArray());
    }

    /**
     * Clears cached results and forgets pending queries, so the next `top` or `pointsFor` call
     * queries the database again.
     */
    public void invalidate() {
        cache.clear();
        refreshes.clear();
    }

    public CompletableFuture<Optional<DailyLeaderChange>> checkDailyLeaderChange(int cooldownSeconds) {
        HarvestConfig config = configSupplier.get();
        if (!config.leaderboard().enabled() || !config.leaderboard().periodEnabled(LeaderboardPeriod.TODAY)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // This goes through `top`, so it shares the cache and `maxResults` trimming, and the
        // leader is the first entry after reranking.
        return top(ALL_CROPS, LeaderboardPeriod.TODAY).thenApply(candidate -> {
            if (candidate.isEmpty()) {
                return Optional.empty();
            }
            LeaderboardEntry entry = candidate.getFirst();
            DailyLeaderChange leader = new DailyLeaderChange(entry.playerUuid(), entry.playerName(), entry.points());
            synchronized (this) {
                // The first leader seen is only remembered, so a change is never reported on the
                // first check.
                if (lastDailyLeaderUuid == null) {
                    lastDailyLeaderUuid = leader.playerUuid();
                    return Optional.empty();
                }
                if (lastDailyLeaderUuid.equals(leader.playerUuid())) {
                    return Optional.empty();
                }
                long now = System.currentTimeMillis();
                // The cooldown is floored at 30 seconds: a value of 10 gives 30,000 ms, and 120
                // gives 120,000 ms.
                long cooldownMillis = Math.max(30, cooldownSeconds) * 1000L;
                // During the cooldown the old leader is kept, so the same change is reported once
                // the cooldown has passed, if it still holds.
                if (now - lastDailyLeaderBroadcastAt < cooldownMillis) {
                    return Optional.empty();
                }
                lastDailyLeaderUuid = leader.playerUuid();
                lastDailyLeaderBroadcastAt = now;
                return Optional.of(leader);
            }
        });
    }

    private List<LeaderboardEntry> mapEntries(ResultSet resultSet) throws SQLException {
        List<LeaderboardEntry> entries = new ArrayList<>();
        // Ranks start at 1 and follow the `ORDER BY` of the query.
        int rank = 1;
        while (resultSet.next()) {
            entries.add(new LeaderboardEntry(
                    rank++,
                    resultSet.getString("player_uuid"),
                    resultSet.getString("player_name"),
                    resultSet.getLong("leaderboard_points")
            ));
        }
        return List.copyOf(entries);
    }

    private List<LeaderboardEntry> limit(List<LeaderboardEntry> entries, int maxResults) {
        // A `maxResults` of 0 or less still returns one entry. The kept entries are renumbered
        // from 1 in list order.
        List<LeaderboardEntry> limited = entries.stream().limit(Math.max(1, maxResults)).toList();
        List<LeaderboardEntry> reranked = new ArrayList<>();
        for (int index = 0; index < limited.size(); index++) {
            LeaderboardEntry entry = limited.get(index);
            reranked.add(new LeaderboardEntry(index + 1, entry.playerUuid(), entry.playerName(), entry.points()));
        }
        return List.copyOf(reranked);
    }

    private String normalizeCrop(String cropId) {
        // Null or blank means all crops. Other ids are trimmed and lower-cased, so "ALL" also maps
        // to "all".
        if (cropId == null || cropId.isBlank()) {
            return ALL_CROPS;
        }
        return cropId.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isAllCrops(String cropId) {
        return ALL_CROPS.equals(cropId);
    }

    private record QueryKey(String cropId, LeaderboardPeriod period) {
    }

    /**
     * The cached list is sorted by points and the score map is built from it, so both views come
     * from the same query result.
     */
    private record CacheEntry(List<LeaderboardEntry> entries, Map<String, Long> scoresByUuid, long expiresAt) {
        private CacheEntry(List<LeaderboardEntry> entries, long expiresAt) {
            this(entries, scoreMap(entries), expiresAt);
        }

        private CacheEntry {
            // The sort is stable, so players tied on points keep the order the query gave them.
            entries = entries.stream()
                    .sorted(Comparator.comparingLong(LeaderboardEntry::points).reversed())
                    .toList();
            // The map is copied into an immutable one, because `pointsFor` reads it from many
            // threads.
            scoresByUuid = Map.copyOf(scoresByUuid);
        }

        private static Map<String, Long> scoreMap(List<LeaderboardEntry> entries) {
            Map<String, Long> scores = new HashMap<>();
            for (LeaderboardEntry entry : entries) {
                scores.put(entry.playerUuid(), entry.points());
            }
            return scores;
        }
    }
}
