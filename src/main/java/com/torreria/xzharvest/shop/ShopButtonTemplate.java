/*
 * Describes one shop button's material, name and lore. The lore is copied into an immutable list.
 */
package com.torreria.xzharvest.shop;

import java.util.List;

import org.bukkit.Material;

public record ShopButtonTemplate(
        Material material,
        String name,
        List<String> lore
) {
    public ShopButtonTemplate {
        lore = List.copyOf(lore);
    }
}
