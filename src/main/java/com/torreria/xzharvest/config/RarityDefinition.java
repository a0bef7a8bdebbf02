/*
 * Immutable settings for one rarity tier of one crop: the crop and item material, whether the tier
 * is enabled, its chance per million, and how the item is named, glints and is described.
 */
package com.torreria.xzharvest.config;

import com.torreria.xzharvest.rarity.RarityId;

import java.util.List;

import org.bukkit.Material;

public record RarityDefinition(
    String cropId,
    String cropDisplayName,
    Material itemMaterial,
    RarityId rarity,
    boolean enabled,
    int chancePerMillion,
    String displayName,
    boolean glint,
    List<String> lore
) {
    public RarityDefinition {
        // Copies the lore so later changes to the caller's list don't reach the record;
        // List.copyOf rejects null.
        lore = List.copyOf(lore);
    }

    public RarityDefinition(
        RarityId rarity,
        boolean enabled,
        int chancePerMillion,
        String displayName,
        boolean glint,
        List<String> lore
    ) {
        // Shorthand that fixes the crop to pumpkin.
        this("pumpkin", "Pumpkin", Material.PUMPKIN, rarity, enabled, chancePerMillion, displayName, glint, lore);
    }
}
