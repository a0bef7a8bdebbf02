// Stand-in for the maker's core plug-in: namespaced keys and values stored on item meta.
package com.torreria.xzcore.api;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class XzKeyService {
    public NamespacedKey key(String namespace, String key) {
        return new NamespacedKey(namespace, key);
    }

    public <P, C> void set(ItemMeta meta, NamespacedKey key, PersistentDataType<P, C> type, C value) {
        meta.getPersistentDataContainer().set(key, type, value);
    }

    public <P, C> Optional<C> get(ItemMeta meta, NamespacedKey key, PersistentDataType<P, C> type) {
        return Optional.ofNullable(meta.getPersistentDataContainer().get(key, type));
    }
}
