/*
 * Holds the counts drained from an AggregateCounter for one key; empty lets the repository skip
 * rows that would add nothing to the stored sums.
 */
package com.torreria.xzharvest.audit;

public record AggregateSnapshot(
        AggregateKey key,
        long totalPumpkinsBroken,
        long totalEligibleNaturalPumpkins,
        long totalPlayerPlacedPumpkinsIgnored,
        long fineDrops,
        long goldenDrops,
        long enchantedDrops,
        long giantDrops
) {
    /**
     * True only when all seven counts are zero; the key plays no part.
     */
    public boolean empty() {
        return totalPumpkinsBroken == 0
                && totalEligibleNaturalPumpkins == 0
                && totalPlayerPlacedPumpkinsIgnored == 0
                && fineDrops == 0
                && goldenDrops == 0
                && enchantedDrops == 0
                && giantDrops == 0;
    }
}
