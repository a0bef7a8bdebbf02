/*
 * Holds the three keys in the xzharvest namespace that the factory writes and the inspector reads,
 * built once so both sides use the same keys.
 */
package com.torreria.xzharvest.item;

import com.torreria.xzcore.api.XzKeyService;

import org.bukkit.NamespacedKey;

/** Namespaced keys shared by every generated harvest item. */
public final class HarvestItemKeys {
    public static final String NAMESPACE = "xzharvest";

    private final NamespacedKey cropKey;

    private final NamespacedKey rarityKey;

    private final NamespacedKey itemVersionKey;

    /**
     * Key names are part of the stored item data; renaming one would leave existing items
     * unreadable by the inspector.
     */
    public HarvestItemKeys(XzKeyService keys) {
        this.cropKey = keys.key(NAMESPACE, "crop");
        this.rarityKey = keys.key(NAMESPACE, "rarity");
        this.itemVersionKey = keys.key(NAMESPACE, "item_version");
    }

    public NamespacedKey cropKey() {
        return cropKey;
    }

    public NamespacedKey rarityKey() {
        return rarityKey;
    }

    public NamespacedKey itemVersionKey() {
        return itemVersionKey;
    }
}
