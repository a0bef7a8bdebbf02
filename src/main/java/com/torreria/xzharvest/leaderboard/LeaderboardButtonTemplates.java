/*
 * Groups the seven leaderboard button templates into one value so they can be passed around
 * together.
 */
package com.torreria.xzharvest.leaderboard;

public record LeaderboardButtonTemplates(
        LeaderboardButtonTemplate allCrops,
        LeaderboardButtonTemplate today,
        LeaderboardButtonTemplate weekly,
        LeaderboardButtonTemplate alltime,
        LeaderboardButtonTemplate back,
        LeaderboardButtonTemplate info,
        LeaderboardButtonTemplate close
) {
}
