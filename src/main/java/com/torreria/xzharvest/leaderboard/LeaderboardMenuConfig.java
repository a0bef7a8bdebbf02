package com.torreria.xzharvest.leaderboard;

import java.util.List;

/**
 * The parsed leaderboard menu: its titles, row count, the slots of each layout symbol and the
 * templates drawn into them. closeSlot is -1 when the layout has none.
 */
public record LeaderboardMenuConfig(
        String title,
        String detailTitle,
        int rows,
        List<Integer> cropSlots,
        List<Integer> fillerSlots,
        List<Integer> allCropsSlots,
        List<Integer> todaySlots,
        List<Integer> weeklySlots,
        List<Integer> alltimeSlots,
        List<Integer> backSlots,
        List<Integer> infoSlots,
        int closeSlot,
        boolean fillerEnabled,
        LeaderboardButtonTemplate filler,
        LeaderboardButtonTemplates buttons,
        LeaderboardItemTemplate cropItem,
        LeaderboardItemTemplate detailItem
) {
    public LeaderboardMenuConfig {
        cropSlots = List.copyOf(cropSlots);
        fillerSlots = List.copyOf(fillerSlots);
        allCropsSlots = List.copyOf(allCropsSlots);
        todaySlots = List.copyOf(todaySlots);
        weeklySlots = List.copyOf(weeklySlots);
        alltimeSlots = List.copyOf(alltimeSlots);
        backSlots = List.copyOf(backSlots);
        infoSlots = List.copyOf(infoSlots);
    }
}
