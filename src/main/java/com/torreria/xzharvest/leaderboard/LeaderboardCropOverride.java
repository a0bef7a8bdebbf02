/*
 * A crop's optional leaderboard display settings; each empty field means use the default.
 */
package com.torreria.xzharvest.leaderboard;

import java.util.List;
import java.util.Optional;

import org.bukkit.Material;

public record LeaderboardCropOverride(
    Optional<Material> material,
    Optional<String> name,
    Optional<List<String>> lore,
    Optional<Boolean> glint,
    Optional<Integer> priority
) {
    public LeaderboardCropOverride {
        // Stores an unmodifiable copy of any lore list.
        lore = lore.map(List::copyOf);
    }
}
