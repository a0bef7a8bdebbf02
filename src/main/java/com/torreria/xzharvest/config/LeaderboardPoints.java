/*
 * Leaderboard point values: a flat amount per eligible harvest, plus one amount per rarity tier
 * dropped.
 */
package com.torreria.xzharvest.config;

import com.torreria.xzharvest.rarity.RarityId;

public record LeaderboardPoints(
        int eligibleHarvest,
        int fineDrop,
        int goldenDrop,
        int enchantedDrop,
        int giantDrop
) {
    /**
     * The switch covers every RarityId, so eligibleHarvest is never returned here.
     */
    public int dropPoints(RarityId rarity) {
        return switch (rarity) {
            case FINE -> fineDrop;
            case GOLDEN -> goldenDrop;
            case ENCHANTED -> enchantedDrop;
            case GIANT -> giantDrop;
        };
    }
}
