/*
 * Holds an immutable snapshot of the whole plugin configuration, produced by ConfigLoader.load(),
 * with lookup helpers for worlds, crops and rarity tiers. A crop rolls drops only when three
 * things hold: the plugin is enabled, the load produced no disabling warning, and the crop itself
 * is enabled. rollsEnabled combines these three checks.
 */
package com.torreria.xzharvest.config;

import com.torreria.xzharvest.rarity.RarityId;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Material;

public record HarvestConfig(
        boolean enabled,
        boolean debug,
        boolean validForDrops,
        List<String> warnings,
        Set<String> allowedWorlds,
        List<CropDefinition> crops,
        MessageSettings messages,
        LeaderboardSettings leaderboard,
        AuditSettings audit,
        PerformanceSettings performance
) {
    /**
     * Normalises the inputs: warnings are copied, world names are lowercased into an unmodifiable
     * set so allowsWorld can compare case-insensitively, and crops are sorted by id.
     */
    public HarvestConfig {
        warnings = List.copyOf(warnings);
        allowedWorlds = allowedWorlds.stream()
                .map(world -> world.toLowerCase(Locale.ROOT))
                .collect(Collectors.toUnmodifiableSet());
        crops = crops.stream()
                .sorted(Comparator.comparing(CropDefinition::id))
                .toList();
    }

    /**
     * Single-pumpkin form: wraps the given rarities in one pumpkin crop with the BLOCK mechanic,
     * no maturity requirement and player-placed tracking on.
     */
    public HarvestConfig(
            boolean enabled,
            boolean debug,
            boolean validForDrops,
            List<String> warnings,
            Set<String> allowedWorlds,
            boolean pumpkinEnabled,
            List<RarityDefinition> rarities,
            MessageSettings messages,
            LeaderboardSettings leaderboard,
            AuditSettings audit,
            PerformanceSettings performance
    ) {
        this(
                enabled,
                debug,
                validForDrops,
                warnings,
                allowedWorlds,
                List.of(new CropDefinition(
                        "pumpkin",
                        "Pumpkin",
                        Material.PUMPKIN,
                        Material.PUMPKIN,
                        CropMechanic.BLOCK,
                        pumpkinEnabled,
                        false,
                        true,
                        rarities
                )),
                messages,
                leaderboard,
                audit,
                performance
        );
    }

    /**
     * "*" admits every world; otherwise the name is compared lowercased, so "World_Nether" matches
     * "world_nether".
     */
    public boolean allowsWorld(String worldName) {
        return allowedWorlds.contains("*") || allowedWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    public List<CropDefinition> enabledCrops() {
        return crops.stream()
                .filter(CropDefinition::enabled)
                .toList();
    }

    /**
     * Searches enabled crops only. Several crops can share one block material, so the result may
     * hold more than one.
     */
    public List<CropDefinition> cropsForBlock(Material material) {
        return enabledCrops().stream()
                .filter(crop -> crop.blockMaterial() == material)
                .toList();
    }

    /**
     * Ids are matched trimmed and lowercased, so " Wheat " finds wheat; null or blank input gives
     * empty.
     */
    public Optional<CropDefinition> crop(String cropId) {
        if (cropId == null || cropId.isBlank()) {
            return Optional.empty();
        }
        String normalized = cropId.trim().toLowerCase(Locale.ROOT);
        return crops.stream()
                .filter(crop -> crop.id().equals(normalized))
                .findFirst();
    }

    public Optional<RarityDefinition> rarity(String cropId, RarityId rarityId) {
        return crop(cropId)
                .flatMap(crop -> crop.rarity(rarityId));
    }

    /**
     * Shortcut that looks up the tier on the crop whose id is pumpkin.
     */
    public Optional<RarityDefinition> rarity(RarityId rarityId) {
        return rarity("pumpkin", rarityId);
    }

    /**
     * Sums the enabled tiers of all crops, including crops that are themselves disabled.
     */
    public int enabledRarityCount() {
        return crops.stream()
                .mapToInt(CropDefinition::enabledRarityCount)
                .sum();
    }

    public boolean rollsEnabled(CropDefinition crop) {
        return enabled && validForDrops && crop.enabled();
    }
}
