/*
 * Configured look of one leaderboard button: material, name, lore and glint.
 */
package com.torreria.xzharvest.leaderboard;

import java.util.List;

import org.bukkit.Material;

public record LeaderboardButtonTemplate(Material material, String name, List<String> lore, boolean glint) {

    public LeaderboardButtonTemplate {
        // copyOf makes the lore unmodifiable and throws on a null list or null entry.
        lore = List.copyOf(lore);
    }
}
