/*
 * Creates the core harvest schema in one migration step: an audit row per rare drop, per-bucket
 * aggregate counters, a registry of player-placed pumpkin blocks, and per-player daily stats with
 * leaderboard points. The SQL is shared across database types, and only the auto-increment keyword
 * and the index statements vary with the type string passed in. HarvestMigrationService calls
 * migrate inside its transaction and records the id afterwards, so on a given database this runs
 * once.
 */
package com.torreria.xzharvest.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class CreateHarvestTablesMigration implements HarvestMigration {
    @Override
    public String id() {
        // Key stored in xzharvest_schema_migrations; changing it would make the service treat this
        // as a new migration and run it again.
        return "001_create_harvest_tables";
    }

    @Override
    public void migrate(Connection connection, String databaseType) throws SQLException {
        // The id column is spelled "INTEGER PRIMARY KEY" followed by the type-specific keyword, so
        // MYSQL gets AUTO_INCREMENT and every other type gets AUTOINCREMENT.
        execute(connection, "CREATE TABLE IF NOT EXISTS xzharvest_rare_drop_audit ("
            + "id INTEGER PRIMARY KEY " + autoIncrement(databaseType) + ","
            + "timestamp BIGINT NOT NULL,"
            + "player_uuid VARCHAR(36) NOT NULL,"
            + "player_name VARCHAR(32) NOT NULL,"
            + "world VARCHAR(128) NOT NULL,"
            + "x INTEGER NOT NULL,y INTEGER NOT NULL,z INTEGER NOT NULL,"
            + "crop_type VARCHAR(32) NOT NULL,"
            + "rarity VARCHAR(32) NOT NULL,"
            + "chance_per_million_at_time INTEGER NOT NULL,"
            + "item_drop_id VARCHAR(36),"
            + "server_version VARCHAR(128),plugin_version VARCHAR(32),config_version VARCHAR(32))");
        // Rows are keyed by bucket start, bucket size, world and crop, so each time window per
        // world and crop has one row whose counters start at zero by default.
        execute(connection, "CREATE TABLE IF NOT EXISTS xzharvest_aggregate_audit ("
            + "bucket_start BIGINT NOT NULL,bucket_size_minutes INTEGER NOT NULL,world VARCHAR(128) NOT NULL,crop_type VARCHAR(32) NOT NULL,"
            + "total_pumpkins_broken BIGINT NOT NULL DEFAULT 0,total_eligible_natural_pumpkins BIGINT NOT NULL DEFAULT 0,"
            + "total_player_placed_pumpkins_ignored BIGINT NOT NULL DEFAULT 0,fine_drops BIGINT NOT NULL DEFAULT 0,"
            + "golden_drops BIGINT NOT NULL DEFAULT 0,enchanted_drops BIGINT NOT NULL DEFAULT 0,giant_drops BIGINT NOT NULL DEFAULT 0,"
            + "PRIMARY KEY (bucket_start, bucket_size_minutes, world, crop_type))");
        // The primary key on world and block coordinates allows one placement record per block
        // position.
        execute(connection, "CREATE TABLE IF NOT EXISTS xzharvest_placed_pumpkins ("
            + "world VARCHAR(128) NOT NULL,x INTEGER NOT NULL,y INTEGER NOT NULL,z INTEGER NOT NULL,"
            + "placed_by_uuid VARCHAR(36) NOT NULL,placed_at BIGINT NOT NULL,PRIMARY KEY (world, x, y, z))");
        // stat_date is VARCHAR(10), which fits a ten-character date string, and the key keeps one
        // row per player, day and crop.
        execute(connection, "CREATE TABLE IF NOT EXISTS xzharvest_player_daily_stats ("
            + "stat_date VARCHAR(10) NOT NULL,player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(32) NOT NULL,crop_type VARCHAR(32) NOT NULL,"
            + "eligible_harvests BIGINT NOT NULL DEFAULT 0,ignored_player_placed_harvests BIGINT NOT NULL DEFAULT 0,"
            + "fine_drops BIGINT NOT NULL DEFAULT 0,golden_drops BIGINT NOT NULL DEFAULT 0,"
            + "enchanted_drops BIGINT NOT NULL DEFAULT 0,giant_drops BIGINT NOT NULL DEFAULT 0,"
            + "leaderboard_points BIGINT NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,PRIMARY KEY (stat_date, player_uuid, crop_type))");
        // Only the non-MySQL branch uses CREATE INDEX IF NOT EXISTS; the MySQL branch uses plain
        // CREATE INDEX and relies on this migration being recorded as applied so it doesn't run
        // twice.
        if ("MYSQL".equalsIgnoreCase(databaseType)) {
            execute(connection, "CREATE INDEX idx_xzharvest_daily_points ON xzharvest_player_daily_stats (crop_type, stat_date, leaderboard_points)");
            execute(connection, "CREATE INDEX idx_xzharvest_rare_time ON xzharvest_rare_drop_audit (timestamp)");
        } else {
            // IF NOT EXISTS makes these index statements no-ops when the indexes already exist.
            execute(connection, "CREATE INDEX IF NOT EXISTS idx_xzharvest_daily_points ON xzharvest_player_daily_stats (crop_type, stat_date, leaderboard_points)");
            execute(connection, "CREATE INDEX IF NOT EXISTS idx_xzharvest_rare_time ON xzharvest_rare_drop_audit (timestamp)");
        }
    }

    /**
     * Runs one DDL statement and closes it even when execution throws; the SQLException reaches
     * the caller's transaction.
     */
    private void execute(Connection connection, String sql) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.execute();
        }
    }

    /**
     * The comparison ignores case, so "mysql" also selects AUTO_INCREMENT; any other value,
     * including null, gets AUTOINCREMENT.
     */
    private String autoIncrement(String databaseType) {
        if ("MYSQL".equalsIgnoreCase(databaseType)) return "AUTO_INCREMENT";
        return "AUTOINCREMENT";
    }
}
