/*
 * One row per logged rare drop: player, block, crop, rarity, its per-million chance then, drop id
 * and server and plugin versions.
 */
package com.torreria.xzharvest.audit;

import com.torreria.xzharvest.placed.BlockKey;

public record RareDropAuditRecord(
        long timestamp,
        String playerUuid,
        String playerName,
        BlockKey location,
        String cropType,
        String rarity,
        int chancePerMillionAtTime,
        String itemDropId,
        String serverVersion,
        String pluginVersion,
        String configVersion
) {
}
