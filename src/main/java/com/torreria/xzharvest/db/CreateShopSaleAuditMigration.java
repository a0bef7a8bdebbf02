/*
 * Adds the shop sale audit table, which holds one row per sale with the item key, crop, rarity,
 * amount, unit price, total paid and economy provider, and indexes it by time and by player then
 * time. Like the first migration, it varies only the auto-increment keyword and the index syntax
 * with the database type.
 */
package com.torreria.xzharvest.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class CreateShopSaleAuditMigration implements HarvestMigration {
    @Override
    public String id() {
        // Must stay distinct from every other migration id, because the service skips any id
        // already recorded.
        return "002_create_shop_sale_audit";
    }

    @Override
    public void migrate(Connection connection, String databaseType) throws SQLException {
        // unit_price and total_paid are DOUBLE columns, and economy_provider, server_version and
        // plugin_version may be NULL.
        execute(connection, "CREATE TABLE IF NOT EXISTS xzharvest_shop_sale_audit ("
            + "id INTEGER PRIMARY KEY " + autoIncrement(databaseType) + ","
            + "timestamp BIGINT NOT NULL,"
            + "player_uuid VARCHAR(36) NOT NULL,"
            + "player_name VARCHAR(32) NOT NULL,"
            + "item_key VARCHAR(64) NOT NULL,"
            + "crop_type VARCHAR(32) NOT NULL,"
            + "rarity VARCHAR(32) NOT NULL,"
            + "amount_sold INTEGER NOT NULL,"
            + "unit_price DOUBLE NOT NULL,"
            + "total_paid DOUBLE NOT NULL,"
            + "economy_provider VARCHAR(64),"
            + "server_version VARCHAR(128),"
            + "plugin_version VARCHAR(32))");
        // MySQL gets plain CREATE INDEX, so this depends on the migration running once; other
        // types use IF NOT EXISTS.
        if ("MYSQL".equalsIgnoreCase(databaseType)) {
            execute(connection, "CREATE INDEX idx_xzharvest_shop_sale_time ON xzharvest_shop_sale_audit (timestamp)");
            // The composite (player_uuid, timestamp) index serves lookups of one player's sales
            // ordered or filtered by time.
            execute(connection, "CREATE INDEX idx_xzharvest_shop_sale_player ON xzharvest_shop_sale_audit (player_uuid, timestamp)");
        } else {
            execute(connection, "CREATE INDEX IF NOT EXISTS idx_xzharvest_shop_sale_time ON xzharvest_shop_sale_audit (timestamp)");
            execute(connection, "CREATE INDEX IF NOT EXISTS idx_xzharvest_shop_sale_player ON xzharvest_shop_sale_audit (player_uuid, timestamp)");
        }
    }

    private void execute(Connection connection, String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.execute();
        }
    }

    private String autoIncrement(String databaseType) {
        if ("MYSQL".equalsIgnoreCase(databaseType)) return "AUTO_INCREMENT";
        return "AUTOINCREMENT";
    }
}
