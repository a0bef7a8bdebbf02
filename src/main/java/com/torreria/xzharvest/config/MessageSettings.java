/*
 * MiniMessage templates and switches for rare-drop, giant-broadcast and daily-top-changed
 * messages, plus the daily cooldown.
 */
package com.torreria.xzharvest.config;

public record MessageSettings(
        boolean rareDropEnabled,
        String rareDropText,
        boolean giantBroadcastEnabled,
        String giantBroadcastText,
        boolean dailyTopChangedEnabled,
        String dailyTopChangedText,
        int dailyTopChangedCooldownSeconds
) {
}
