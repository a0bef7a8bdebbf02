/*
 * Carries one key's summed daily counts and points from a counter snapshot to the repository,
 * stamped with the flush time.
 */
package com.torreria.xzharvest.audit;

public record PlayerDailyStatsSnapshot(
        PlayerDailyStatsKey key,
        String playerName,
        long eligibleHarvests,
        long ignoredPlayerPlacedHarvests,
        long fineDrops,
        long goldenDrops,
        long enchantedDrops,
        long giantDrops,
        long leaderboardPoints,
        long updatedAt
) {
    /**
     * Name and time are ignored; an all-zero snapshot is not sent and lets a finished key be
     * removed.
     */
    public boolean empty() {
        return eligibleHarvests == 0
                && ignoredPlayerPlacedHarvests == 0
                && fineDrops == 0
                && goldenDrops == 0
                && enchantedDrops == 0
                && giantDrops == 0
                && leaderboardPoints == 0;
    }
}
