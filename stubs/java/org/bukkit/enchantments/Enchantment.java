// Stand-in for the Paper/Bukkit API: an enchantment type.
package org.bukkit.enchantments;

public final class Enchantment {
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment();

    private Enchantment() {
    }
}
