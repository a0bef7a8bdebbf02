package com.torreria.xzharvest.shop;

/**
 * One shop sale as written to xzharvest_shop_sale_audit.
 */
public record ShopSaleAuditRecord(
        long timestamp,
        String playerUuid,
        String playerName,
        String itemKey,
        String cropType,
        String rarity,
        int amountSold,
        double unitPrice,
        double totalPaid,
        String economyProvider,
        String serverVersion,
        String pluginVersion
) {
}
