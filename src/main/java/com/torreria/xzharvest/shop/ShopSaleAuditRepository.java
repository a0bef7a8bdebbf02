/*
 * Writes one row per shop sale into xzharvest_shop_sale_audit through
 * XzDatabaseService.transaction. It returns the future from that call, so callers can wait for the
 * write or chain on it.
 */
package com.torreria.xzharvest.shop;

import com.torreria.xzcore.api.XzDatabaseService;

import java.sql.PreparedStatement;
import java.util.concurrent.CompletableFuture;

public final class ShopSaleAuditRepository {
    private final XzDatabaseService database;

    public ShopSaleAuditRepository(XzDatabaseService database) {
        this.database = database;
    }

    public CompletableFuture<Void> insert(ShopSaleAuditRecord record) {
        return database.transaction(connection -> {
            // try-with-resources closes the statement when the callback ends, whether the insert
            // succeeds or throws.
            try (PreparedStatement statement = connection.prepareStatement(
                    "INSERT INTO xzharvest_shop_sale_audit (timestamp, player_uuid, player_name, item_key, crop_type, rarity, amount_sold, unit_price, total_paid, economy_provider, server_version, plugin_version) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            )) {
                // Parameter positions follow the column list in the SQL, so adding or reordering a
                // column means changing both the SQL text and these indexes together.
                statement.setLong(1, record.timestamp());
                statement.setString(2, record.playerUuid());
                statement.setString(3, record.playerName());
                statement.setString(4, record.itemKey());
                statement.setString(5, record.cropType());
                statement.setString(6, record.rarity());
                statement.setInt(7, record.amountSold());
                statement.setDouble(8, record.unitPrice());
                statement.setDouble(9, record.totalPaid());
                statement.setString(10, record.economyProvider());
                statement.setString(11, record.serverVersion());
                statement.setString(12, record.pluginVersion());
                // One executeUpdate runs per record, and the callback returns nothing, matching
                // the Void future.
                statement.executeUpdate();
            }
        });
    }
}
