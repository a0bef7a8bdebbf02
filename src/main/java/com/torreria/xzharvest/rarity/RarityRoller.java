/*
 * Picks at most one rarity by drawing a separate number from 1 to 1,000,000 for each rarity in the
 * given list. The first rarity whose chance covers its draw wins.
 */
package com.torreria.xzharvest.rarity;

import com.torreria.xzharvest.config.RarityDefinition;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntSupplier;

public final class RarityRoller {
    public static final int MAX_ROLL = 1_000_000;

    private final IntSupplier rollSupplier;

    public RarityRoller() {
        this(() -> ThreadLocalRandom.current().nextInt(MAX_ROLL) + 1);
    }

    public RarityRoller(IntSupplier rollSupplier) {
        this.rollSupplier = rollSupplier;
    }

    public RollResult roll(List<RarityDefinition> enabledRaritiesInRollOrder) {
        for (RarityDefinition rarity : enabledRaritiesInRollOrder) {
            int roll = rollSupplier.getAsInt();
            // A chancePerMillion of 250000 succeeds on draws 1 to 250000, which is 25%. A later
            // entry is only tried after every earlier one fails, and an empty list gives none().
            if (roll >= 1 && roll <= rarity.chancePerMillion()) {
                return RollResult.success(rarity);
            }
        }

        return RollResult.none();
    }
}
