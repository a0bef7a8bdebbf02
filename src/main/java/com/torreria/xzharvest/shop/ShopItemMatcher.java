package com.torreria.xzharvest.shop;

import com.torreria.xzharvest.item.HarvestItemData;
import com.torreria.xzharvest.rarity.RarityId;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Decides which stacks a shop entry buys. A vanilla matcher takes plain stacks of its material,
 * never harvest items; a rare matcher takes harvest items of its crop and rarity only.
 */
public record ShopItemMatcher(Type type, String cropId, Material material, RarityId rarity) {
    public enum Type {
        VANILLA,
        RARE
    }

    public static ShopItemMatcher vanilla(String cropId, Material material) {
        return new ShopItemMatcher(Type.VANILLA, cropId, material, null);
    }

    public static ShopItemMatcher rare(String cropId, Material material, RarityId rarity) {
        return new ShopItemMatcher(Type.RARE, cropId, material, rarity);
    }

    public static ShopItemMatcher vanillaPumpkin() {
        return vanilla("pumpkin", Material.PUMPKIN);
    }

    public static ShopItemMatcher rarePumpkin(RarityId rarity) {
        return rare("pumpkin", Material.PUMPKIN, rarity);
    }

    /**
     * The rarity written to the sale audit: the rarity id, or "vanilla".
     */
    public String auditRarity() {
        return type == Type.RARE ? rarity.id() : "vanilla";
    }

    public boolean matches(ItemStack itemStack, Optional<HarvestItemData> itemData) {
        if (itemStack == null) {
            return false;
        }
        if (type == Type.VANILLA) {
            return itemStack.getType() == material && itemData.isEmpty();
        }
        return itemData.isPresent()
                && itemData.get().crop().equalsIgnoreCase(cropId)
                && itemData.get().rarity() == rarity;
    }
}
