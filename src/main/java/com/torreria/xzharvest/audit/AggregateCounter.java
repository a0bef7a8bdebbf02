/*
 * Accumulates pumpkin-harvest counts for one aggregate bucket in LongAdder fields, so many threads
 * can increment without locking, then drains them into an AggregateSnapshot. Each break bumps the
 * overall total plus exactly one of eligible or ignored, and drops are tallied per rarity. add
 * folds an existing snapshot's counts back into the live counters. snapshotAndReset reads and
 * zeroes every counter, so each snapshot carries only what accumulated since the previous one.
 */
package com.torreria.xzharvest.audit;

import com.torreria.xzharvest.rarity.RarityId;

import java.util.concurrent.atomic.LongAdder;

public final class AggregateCounter {
    private final LongAdder totalPumpkinsBroken = new LongAdder();
    private final LongAdder totalEligibleNaturalPumpkins = new LongAdder();
    private final LongAdder totalPlayerPlacedPumpkinsIgnored = new LongAdder();
    private final LongAdder fineDrops = new LongAdder();
    private final LongAdder goldenDrops = new LongAdder();
    private final LongAdder enchantedDrops = new LongAdder();
    private final LongAdder giantDrops = new LongAdder();

    /**
     * The total moves together with the eligible count, so along these two paths the total equals
     * eligible plus ignored.
     */
    public void incrementEligible() {
        totalPumpkinsBroken.increment();
        totalEligibleNaturalPumpkins.increment();
    }

    public void incrementIgnoredPlaced() {
        totalPumpkinsBroken.increment();
        totalPlayerPlacedPumpkinsIgnored.increment();
    }

    /**
     * Only four rarities are tallied; any other RarityId falls to the empty default and counts
     * nowhere, and a null rarity makes the enum switch throw NullPointerException.
     */
    public void incrementDrop(RarityId rarity) {
        switch (rarity) {
            case FINE -> fineDrops.increment();
            case GOLDEN -> goldenDrops.increment();
            case ENCHANTED -> enchantedDrops.increment();
            case GIANT -> giantDrops.increment();
            default -> {
            }
        }
    }

    /**
     * Adds every field of the snapshot onto the matching counter; the snapshot's key is ignored,
     * so the caller must pass one that belongs to this counter's bucket.
     */
    public void add(AggregateSnapshot snapshot) {
        totalPumpkinsBroken.add(snapshot.totalPumpkinsBroken());
        totalEligibleNaturalPumpkins.add(snapshot.totalEligibleNaturalPumpkins());
        totalPlayerPlacedPumpkinsIgnored.add(snapshot.totalPlayerPlacedPumpkinsIgnored());
        fineDrops.add(snapshot.fineDrops());
        goldenDrops.add(snapshot.goldenDrops());
        enchantedDrops.add(snapshot.enchantedDrops());
        giantDrops.add(snapshot.giantDrops());
    }

    /**
     * Each adder is summed and zeroed on its own, so under concurrent increments the seven values
     * do not come from one instant and can briefly disagree, for example a total without its
     * matching eligible count.
     */
    public AggregateSnapshot snapshotAndReset(AggregateKey key) {
        return new AggregateSnapshot(
                key,
                totalPumpkinsBroken.sumThenReset(),
                totalEligibleNaturalPumpkins.sumThenReset(),
                totalPlayerPlacedPumpkinsIgnored.sumThenReset(),
                fineDrops.sumThenReset(),
                goldenDrops.sumThenReset(),
                enchantedDrops.sumThenReset(),
                giantDrops.sumThenReset()
        );
    }
}
