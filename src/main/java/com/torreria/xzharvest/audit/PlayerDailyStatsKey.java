/*
 * Identifies one player's daily counter by date text, player UUID and crop type.
 */
package com.torreria.xzharvest.audit;

public record PlayerDailyStatsKey(String statDate, String playerUuid, String cropType) {
}
