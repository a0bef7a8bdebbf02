/*
 * Builds harvest item stacks from a rarity definition, giving each one the rendered display name
 * and lore, an optional enchantment glint, and three persistent keys for crop id, rarity id and a
 * fixed item version. create builds one stack and pairs it with a fresh random UUID string as a
 * drop id. createStacks splits a larger total into stacks of at most 64 built from the same
 * definition. Glint problems are logged as warnings rather than thrown.
 */
package com.torreria.xzharvest.item;

import com.torreria.xzcore.api.XzKeyService;
import com.torreria.xzharvest.config.MiniText;
import com.torreria.xzharvest.config.RarityDefinition;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/** Creates configured harvest item stacks from rarity definitions. */
public final class HarvestItemFactory {
    /**
     * Written to every item built here; the inspector returns whatever version is stored without
     * comparing it to this value.
     */
    private static final int ITEM_VERSION = 1;
    private final XzKeyService keys;
    private final HarvestItemKeys itemKeys;
    private final Logger logger;

    public HarvestItemFactory(XzKeyService keys, HarvestItemKeys itemKeys, Logger logger) {
        this.keys = keys;
        this.itemKeys = itemKeys;
        this.logger = logger;
    }

    /**
     * The amount is validated inside createItemStack, so values below 1 throw
     * IllegalArgumentException from there.
     */
    public CreatedHarvestItem create(RarityDefinition rarity, int amount) {
        String dropId = UUID.randomUUID().toString();
        ItemStack itemStack = createItemStack(rarity, amount);
        return new CreatedHarvestItem(itemStack, dropId);
    }

    private ItemStack createItemStack(RarityDefinition rarity, int amount) {
        if (amount < 1) {
            throw new IllegalArgumentException("Amount must be positive.");
        }
        ItemStack itemStack = new ItemStack(rarity.itemMaterial(), amount);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            throw new IllegalStateException(rarity.itemMaterial() + " item metadata is unavailable.");
        }

        meta.displayName(MiniText.render(rarity.displayName()));
        // Lore is set only when configured; an empty list leaves the item's lore unset.
        if (!rarity.lore().isEmpty()) {
            meta.lore(rarity.lore().stream()
                    .map(MiniText::render)
                    .toList());
        }
        if (rarity.glint()) {
            applyGlint(meta);
        }
        // The inspector needs all three keys present and the rarity string resolvable, so dropping
        // any of these writes makes the item unrecognisable.
        keys.set(meta, itemKeys.cropKey(), PersistentDataType.STRING, rarity.cropId());
        keys.set(meta, itemKeys.rarityKey(), PersistentDataType.STRING, rarity.rarity().id());
        keys.set(meta, itemKeys.itemVersionKey(), PersistentDataType.INTEGER, ITEM_VERSION);
        // getItemMeta hands out a copy, so the edits reach the stack only once it is set back
        // here.
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    public List<ItemStack> createStacks(RarityDefinition rarity, int totalAmount) {
        // Without this check a total below 1 would skip the loop and return an empty list instead
        // of failing.
        if (totalAmount < 1) {
            throw new IllegalArgumentException("Amount must be positive.");
        }
        List<ItemStack> stacks = new ArrayList<>();
        int remaining = totalAmount;
        while (remaining > 0) {
            // Fills full stacks of 64 and then a remainder, for example 150 gives 64, 64 and 22.
            int amount = Math.min(64, remaining);
            stacks.add(createItemStack(rarity, amount));
            remaining -= amount;
        }
        // The returned list is unmodifiable.
        return List.copyOf(stacks);
    }

    private void applyGlint(ItemMeta meta) {
        try {
            // Looked up reflectively so the code still runs on APIs that lack this method; when it
            // exists, the glint shows without adding any enchantment.
            ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class)
                    .invoke(meta, Boolean.TRUE);
        } catch (NoSuchMethodException exception) {
            // The fallback adds a hidden level 1 Luck of the Sea enchantment, with the level
            // restriction ignored, just to produce the glint.
            try {
                meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            } catch (RuntimeException enchantmentFailure) {
                logger.warning("Could not apply fallback glint enchantment: "
                        + enchantmentFailure.getMessage());
            }
        } catch (IllegalAccessException | InvocationTargetException exception) {
            logger.warning("Could not apply enchantment glint override: " + exception.getMessage());
        }
    }

    /**
     * The drop id is carried only in this record; none of the stack's metadata stores it.
     */
    public record CreatedHarvestItem(ItemStack itemStack, String dropId) {
    }
}
