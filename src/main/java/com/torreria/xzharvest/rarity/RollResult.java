/*
 * Wraps a roll outcome where a null rarity means nothing was rolled, exposed as a flag or as an
 * Optional.
 */
package com.torreria.xzharvest.rarity;

import com.torreria.xzharvest.config.RarityDefinition;

import java.util.Optional;

public record RollResult(RarityDefinition rarity) {

    public static RollResult none() {
        return new RollResult(null);
    }

    public static RollResult success(RarityDefinition rarity) {
        return new RollResult(rarity);
    }

    public boolean successful() {
        return rarity != null;
    }

    public Optional<RarityDefinition> rarityOptional() {
        return Optional.ofNullable(rarity);
    }
}
