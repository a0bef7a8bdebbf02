/*
 * Rebuilds a HarvestItemData from an item stack by reading the crop, rarity and version keys that
 * HarvestItemFactory writes. Any missing or unresolvable piece gives an empty Optional instead of
 * an exception.
 */
package com.torreria.xzharvest.item;

import com.torreria.xzcore.api.XzKeyService;
import com.torreria.xzharvest.rarity.RarityId;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Reads XzHarvest identity keys without trusting display text. */
public final class HarvestItemInspector {
    private final XzKeyService keys;
    private final HarvestItemKeys itemKeys;

    public HarvestItemInspector(XzKeyService keys, HarvestItemKeys itemKeys) {
        this.keys = keys;
        this.itemKeys = itemKeys;
    }

    public Optional<HarvestItemData> inspect(ItemStack itemStack) {
        // Null, air types and stacks without metadata are turned away before getItemMeta is
        // called.
        if (itemStack == null || itemStack.getType() == Material.AIR
                || itemStack.getType() == Material.CAVE_AIR
                || itemStack.getType() == Material.VOID_AIR || !itemStack.hasItemMeta()) {
            return Optional.empty();
        }
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return Optional.empty();
        }
        Optional<String> crop = keys.get(meta, itemKeys.cropKey(), PersistentDataType.STRING);
        Optional<String> rarity = keys.get(meta, itemKeys.rarityKey(), PersistentDataType.STRING);
        Optional<Integer> itemVersion = keys.get(meta, itemKeys.itemVersionKey(), PersistentDataType.INTEGER);
        // All three keys are required, so a partly tagged item counts as not a harvest item.
        if (crop.isEmpty() || rarity.isEmpty() || itemVersion.isEmpty()) {
            return Optional.empty();
        }
        // A stored rarity string that RarityId.find cannot resolve also gives empty rather than a
        // partial result.
        Optional<RarityId> rarityId = RarityId.find(rarity.get());
        if (rarityId.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new HarvestItemData(crop.get(), rarityId.get(), itemVersion.get()));
    }
}
