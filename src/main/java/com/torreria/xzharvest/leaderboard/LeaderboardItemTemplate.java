package com.torreria.xzharvest.leaderboard;

import java.util.List;

/**
 * Name and lore of a leaderboard item, then one line per ranked entry, or the empty line when
 * there is none.
 */
public record LeaderboardItemTemplate(String name, List<String> lore, String line, String empty) {
    public LeaderboardItemTemplate {
        lore = List.copyOf(lore);
    }
}
