/*
 * Describes one harvestable crop: its block and item materials, how it is harvested, and its
 * rarity tiers. The tiers are kept sorted by each tier's roll order, so callers can iterate them
 * directly when rolling.
 */
package com.torreria.xzharvest.config;

import com.torreria.xzharvest.rarity.RarityId;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;

public record CropDefinition(
        String id,
        String displayName,
        Material blockMaterial,
        Material itemMaterial,
        CropMechanic mechanic,
        boolean enabled,
        boolean requiresMature,
        boolean trackPlayerPlacedBlocks,
        List<RarityDefinition> rarities
) {
    /**
     * Replaces the supplied list with a sorted, unmodifiable copy; enabledRaritiesInRollOrder
     * depends on this ordering.
     */
    public CropDefinition {
        rarities = rarities.stream()
                .sorted(Comparator.comparingInt(definition -> definition.rarity().rollOrder()))
                .toList();
    }

    /**
     * Older shape without a mechanic: requiresMature true maps to AGEABLE and false maps to BLOCK.
     */
    public CropDefinition(
            String id,
            String displayName,
            Material blockMaterial,
            Material itemMaterial,
            boolean enabled,
            boolean requiresMature,
            boolean trackPlayerPlacedBlocks,
            List<RarityDefinition> rarities
    ) {
        this(
                id,
                displayName,
                blockMaterial,
                itemMaterial,
                requiresMature ? CropMechanic.AGEABLE : CropMechanic.BLOCK,
                enabled,
                requiresMature,
                trackPlayerPlacedBlocks,
                rarities
        );
    }

    public List<RarityDefinition> enabledRaritiesInRollOrder() {
        return rarities.stream()
                .filter(RarityDefinition::enabled)
                .toList();
    }

    /**
     * Returns the first tier whose id matches, or empty if the list lacks it.
     */
    public Optional<RarityDefinition> rarity(RarityId rarityId) {
        return rarities.stream()
                .filter(definition -> definition.rarity() == rarityId)
                .findFirst();
    }

    /**
     * Counts enabled tiers only, whatever their chance.
     */
    public int enabledRarityCount() {
        return (int) rarities.stream()
                .filter(RarityDefinition::enabled)
                .count();
    }
}
