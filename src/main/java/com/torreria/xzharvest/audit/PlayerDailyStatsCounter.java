/*
 * Accumulates one player's counts and leaderboard points for one crop and day, as created by
 * AuditService.daily, in LongAdder fields that many threads can bump at once. snapshotAndReset
 * hands the totals to a flush and zeroes them, and add merges a failed flush's snapshot back in.
 */
package com.torreria.xzharvest.audit;

import com.torreria.xzharvest.rarity.RarityId;

import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

public final class PlayerDailyStatsCounter {
    /**
     * Holds the name given by the latest call, so a renamed player's newest name is reported; it
     * starts empty and a snapshot does not clear it.
     */
    private final AtomicReference<String> playerName = new AtomicReference<>("");
    private final LongAdder eligibleHarvests = new LongAdder();
    private final LongAdder ignoredPlayerPlacedHarvests = new LongAdder();
    private final LongAdder fineDrops = new LongAdder();
    private final LongAdder goldenDrops = new LongAdder();
    private final LongAdder enchantedDrops = new LongAdder();
    private final LongAdder giantDrops = new LongAdder();
    private final LongAdder leaderboardPoints = new LongAdder();

    public void incrementEligible(String currentPlayerName, int points) {
        playerName.set(currentPlayerName);
        eligibleHarvests.increment();
        leaderboardPoints.add(points);
    }

    public void incrementIgnored(String currentPlayerName) {
        playerName.set(currentPlayerName);
        ignoredPlayerPlacedHarvests.increment();
    }

    /**
     * Rarities other than these four bump no drop count, but their points are still added.
     */
    public void incrementDrop(RarityId rarity, int points) {
        switch (rarity) {
            case FINE -> fineDrops.increment();
            case GOLDEN -> goldenDrops.increment();
            case ENCHANTED -> enchantedDrops.increment();
            case GIANT -> giantDrops.increment();
            default -> {
            }
        }
        leaderboardPoints.add(points);
    }

    /**
     * Adds each count onto whatever arrived since the snapshot, so restoring after a failed write
     * loses no increments; the name is overwritten with the snapshot's.
     */
    public void add(PlayerDailyStatsSnapshot snapshot) {
        playerName.set(snapshot.playerName());
        eligibleHarvests.add(snapshot.eligibleHarvests());
        ignoredPlayerPlacedHarvests.add(snapshot.ignoredPlayerPlacedHarvests());
        fineDrops.add(snapshot.fineDrops());
        goldenDrops.add(snapshot.goldenDrops());
        enchantedDrops.add(snapshot.enchantedDrops());
        giantDrops.add(snapshot.giantDrops());
        leaderboardPoints.add(snapshot.leaderboardPoints());
    }

    /**
     * Each field is summed and zeroed on its own, and the name is read without being reset.
     */
    public PlayerDailyStatsSnapshot snapshotAndReset(PlayerDailyStatsKey key, long updatedAt) {
        return new PlayerDailyStatsSnapshot(
                key,
                playerName.get(),
                eligibleHarvests.sumThenReset(),
                ignoredPlayerPlacedHarvests.sumThenReset(),
                fineDrops.sumThenReset(),
                goldenDrops.sumThenReset(),
                enchantedDrops.sumThenReset(),
                giantDrops.sumThenReset(),
                leaderboardPoints.sumThenReset(),
                updatedAt
        );
    }
}
