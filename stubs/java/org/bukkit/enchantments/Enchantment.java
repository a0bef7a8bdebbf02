// Stand-in for the Paper/Bukkit API: an enchantment type.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

public final class Enchantment {
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment(NamespacedKey.minecraft("luck_of_the_sea"));

    private final NamespacedKey key;

    private Enchantment(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
