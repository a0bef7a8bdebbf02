// Stand-in for the Paper/Bukkit API: the block and item types the plug-in and its configs name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    CAVE_AIR,
    VOID_AIR,
    STONE,
    PUMPKIN,
    MELON,
    MELON_SLICE,
    WHEAT,
    CARROTS,
    CARROT,
    POTATOES,
    POTATO,
    BEETROOTS,
    BEETROOT,
    NETHER_WART,
    COCOA,
    COCOA_BEANS,
    HAY_BLOCK,
    GRAY_STAINED_GLASS_PANE,
    CLOCK,
    PAPER,
    BOOK,
    ARROW,
    BARRIER,
    EMERALD,
    GREEN_DYE;

    /** Every type listed here stacks to 64. */
    public int getMaxStackSize() {
        return 64;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** Looks a name up ignoring case, spaces and a "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String filtered = name.strip().toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) {
            filtered = filtered.substring("MINECRAFT:".length());
        }
        filtered = filtered.replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
