/*
 * Holds totals of broken, eligible and ignored player-placed pumpkins, and of drops for four
 * rarities.
 */
package com.torreria.xzharvest.audit;

public record HarvestStatsSummary(
        long totalPumpkinsBroken,
        long totalEligibleNaturalPumpkins,
        long totalPlayerPlacedPumpkinsIgnored,
        long fineDrops,
        long goldenDrops,
        long enchantedDrops,
        long giantDrops
) {
}
