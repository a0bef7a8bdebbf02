/*
 * Persists batched harvest audit data through XzDatabaseService and reads summed daily statistics
 * back. flush writes placed-block changes, rare-drop rows, aggregate upserts and per-player daily
 * upserts inside one transaction, in that order. The upserts add incoming counts onto any existing
 * row, so each snapshot must hold only the delta since the last flush, or counts are doubled. The
 * SQL dialect is chosen per statement from getDatabaseType: "MYSQL" in any case gets ON DUPLICATE
 * KEY UPDATE, every other type gets ON CONFLICT syntax.
 */
package com.torreria.xzharvest.audit;

import com.torreria.xzcore.api.XzDatabaseService;
import com.torreria.xzharvest.placed.BlockKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public final class AuditRepository {
    private final XzDatabaseService database;

    public AuditRepository(XzDatabaseService database) {
        this.database = database;
    }

    /**
     * All four lists must be non-null; isEmpty is called on each before anything else.
     */
    public CompletableFuture<Void> flush(List<RareDropAuditRecord> rareDrops, List<AggregateSnapshot> aggregates, List<PlayerDailyStatsSnapshot> dailyStats, List<PlacedBlockMutation> placedMutations) {
        // With nothing to write, it returns an already completed future and never opens a
        // transaction.
        if (rareDrops.isEmpty() && aggregates.isEmpty() && dailyStats.isEmpty() && placedMutations.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        return database.transaction(connection -> {
            // Mutations run in list order, so an INSERT followed by a DELETE for the same block
            // leaves no row, while the reverse order leaves the block recorded.
            for (PlacedBlockMutation mutation : placedMutations) {
                if (mutation.type() == PlacedBlockMutation.Type.INSERT) {
                    upsertPlaced(connection, mutation);
                } else {
                    deletePlaced(connection, mutation.key());
                }
            }
            // Rare drops are plain inserts, one row per record, and are never merged.
            for (RareDropAuditRecord rareDrop : rareDrops) {
                insertRareDrop(connection, rareDrop);
            }
            for (AggregateSnapshot aggregate : aggregates) {
                // Empty snapshots are skipped, since adding zeros would only create or touch a
                // row.
                if (!aggregate.empty()) {
                    upsertAggregate(connection, aggregate);
                }
            }
            for (PlayerDailyStatsSnapshot stats : dailyStats) {
                if (!stats.empty()) {
                    upsertDailyStats(connection, stats);
                }
            }
        });
    }

    /**
     * Passing "all" turns off the crop filter, so this sums every crop in the range.
     */
    public CompletableFuture<HarvestStatsSummary> statsForDates(LocalDate fromInclusive, LocalDate toInclusive) {
        return statsForDates("all", fromInclusive, toInclusive);
    }

    /**
     * Dates become ISO-8601 text through LocalDate.toString; that form sorts in date order, so the
     * string comparison on stat_date acts as a date range, with both ends inclusive.
     */
    public CompletableFuture<HarvestStatsSummary> statsForDates(String cropId, LocalDate fromInclusive, LocalDate toInclusive) {
        List<Object> params = new ArrayList<>();
        params.add(fromInclusive.toString());
        params.add(toInclusive.toString());
        String cropFilter = "";
        // A null, blank or "all" crop id (in any case) means no filter; otherwise the id is
        // lower-cased, so "Pumpkin" matches rows stored as "pumpkin". The parameter is appended
        // last to match the order of the placeholders.
        if (cropId != null && !cropId.isBlank() && !cropId.equalsIgnoreCase("all")) {
            cropFilter = " AND crop_type = ?";
            params.add(cropId.toLowerCase(Locale.ROOT));
        }
        // The total broken is derived as eligible plus ignored, and COALESCE turns the NULL that
        // SUM gives on zero matching rows into 0, so an empty range reads as all zeros.
        return database.query("SELECT "
                        + "COALESCE(SUM(eligible_harvests + ignored_player_placed_harvests), 0) AS total_pumpkins_broken,"
                        + "COALESCE(SUM(eligible_harvests), 0) AS total_eligible_natural_pumpkins,"
                        + "COALESCE(SUM(ignored_player_placed_harvests), 0) AS total_player_placed_pumpkins_ignored,"
                        + "COALESCE(SUM(fine_drops), 0) AS fine_drops,"
                        + "COALESCE(SUM(golden_drops), 0) AS golden_drops,"
                        + "COALESCE(SUM(enchanted_drops), 0) AS enchanted_drops,"
                        + "COALESCE(SUM(giant_drops), 0) AS giant_drops "
                        + "FROM xzharvest_player_daily_stats "
                        + "WHERE stat_date >= ? AND stat_date <= ?" + cropFilter,
                this::mapStatsSummary,
                params.toArray());
    }

    private HarvestStatsSummary mapStatsSummary(ResultSet resultSet) throws SQLException {
        // An aggregate query without GROUP BY returns one row, but a missing row still maps to an
        // all-zero summary rather than failing.
        if (!resultSet.next()) {
            return new HarvestStatsSummary(0, 0, 0, 0, 0, 0, 0);
        }
        return new HarvestStatsSummary(
                resultSet.getLong("total_pumpkins_broken"),
                resultSet.getLong("total_eligible_natural_pumpkins"),
                resultSet.getLong("total_player_placed_pumpkins_ignored"),
                resultSet.getLong("fine_drops"),
                resultSet.getLong("golden_drops"),
                resultSet.getLong("enchanted_drops"),
                resultSet.getLong("giant_drops")
        );
    }

    private void insertRareDrop(Connection connection, RareDropAuditRecord record) throws SQLException {
        // The fourteen placeholders are bound 1 to 14 in the same order as the column list.
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO xzharvest_rare_drop_audit (timestamp, player_uuid, player_name, world, x, y, z, crop_type, rarity, chance_per_million_at_time, item_drop_id, server_version, plugin_version, config_version) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
        )) {
            statement.setLong(1, record.timestamp());
            statement.setString(2, record.playerUuid());
            statement.setString(3, record.playerName());
            statement.setString(4, record.location().world());
            statement.setInt(5, record.location().x());
            statement.setInt(6, record.location().y());
            statement.setInt(7, record.location().z());
            statement.setString(8, record.cropType());
            statement.setString(9, record.rarity());
            statement.setInt(10, record.chancePerMillionAtTime());
            statement.setString(11, record.itemDropId());
            statement.setString(12, record.serverVersion());
            statement.setString(13, record.pluginVersion());
            statement.setString(14, record.configVersion());
            statement.executeUpdate();
        }
    }

    /**
     * A row with the same bucket start, size, world and crop receives these counts added to its
     * stored values, rather than having them replaced.
     */
    private void upsertAggregate(Connection connection, AggregateSnapshot snapshot) throws SQLException {
        AggregateKey key = snapshot.key();
        String sql = upsertSql(
                "xzharvest_aggregate_audit",
                "(bucket_start, bucket_size_minutes, world, crop_type, total_pumpkins_broken, total_eligible_natural_pumpkins, total_player_placed_pumpkins_ignored, fine_drops, golden_drops, enchanted_drops, giant_drops)",
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "total_pumpkins_broken,total_eligible_natural_pumpkins,total_player_placed_pumpkins_ignored,fine_drops,golden_drops,enchanted_drops,giant_drops"
        );

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setLong(1, key.bucketStart());
            statement.setInt(2, key.bucketSizeMinutes());
            statement.setString(3, key.world());
            statement.setString(4, key.cropType());
            statement.setLong(5, snapshot.totalPumpkinsBroken());
            statement.setLong(6, snapshot.totalEligibleNaturalPumpkins());
            statement.setLong(7, snapshot.totalPlayerPlacedPumpkinsIgnored());
            statement.setLong(8, snapshot.fineDrops());
            statement.setLong(9, snapshot.goldenDrops());
            statement.setLong(10, snapshot.enchantedDrops());
            statement.setLong(11, snapshot.giantDrops());
            statement.executeUpdate();
        }
    }

    /**
     * Each row is keyed by date, player and crop; all seven counts, leaderboard points included,
     * are summed, while player_name and updated_at are overwritten with the latest values.
     */
    private void upsertDailyStats(Connection connection, PlayerDailyStatsSnapshot snapshot) throws SQLException {
        PlayerDailyStatsKey key = snapshot.key();
        String sql = upsertSql(
                "xzharvest_player_daily_stats",
                "(stat_date, player_uuid, player_name, crop_type, eligible_harvests, ignored_player_placed_harvests, fine_drops, golden_drops, enchanted_drops, giant_drops, leaderboard_points, updated_at)",
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                "eligible_harvests,ignored_player_placed_harvests,fine_drops,golden_drops,enchanted_drops,giant_drops,leaderboard_points"
        );

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, key.statDate());
            statement.setString(2, key.playerUuid());
            statement.setString(3, snapshot.playerName());
            statement.setString(4, key.cropType());
            statement.setLong(5, snapshot.eligibleHarvests());
            statement.setLong(6, snapshot.ignoredPlayerPlacedHarvests());
            statement.setLong(7, snapshot.fineDrops());
            statement.setLong(8, snapshot.goldenDrops());
            statement.setLong(9, snapshot.enchantedDrops());
            statement.setLong(10, snapshot.giantDrops());
            statement.setLong(11, snapshot.leaderboardPoints());
            statement.setLong(12, snapshot.updatedAt());
            statement.executeUpdate();
        }
    }

    /**
     * Unlike the count tables, a conflict here replaces the owner and placement time rather than
     * adding, so the newest placement of a block wins.
     */
    private void upsertPlaced(Connection connection, PlacedBlockMutation mutation) throws SQLException {
        String sql;
        if ("MYSQL".equalsIgnoreCase(database.getDatabaseType())) {
            sql = "INSERT INTO xzharvest_placed_pumpkins (world, x, y, z, placed_by_uuid, placed_at) VALUES (?, ?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE placed_by_uuid = VALUES(placed_by_uuid), placed_at = VALUES(placed_at)";
        } else {
            // The conflict target names the four coordinate columns, so the table needs a unique
            // key over world, x, y and z.
            sql = "INSERT INTO xzharvest_placed_pumpkins (world, x, y, z, placed_by_uuid, placed_at) VALUES (?, ?, ?, ?, ?, ?) "
                    + "ON CONFLICT(world, x, y, z) DO UPDATE SET placed_by_uuid = excluded.placed_by_uuid, placed_at = excluded.placed_at";
        }

        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, mutation.key().world());
            statement.setInt(2, mutation.key().x());
            statement.setInt(3, mutation.key().y());
            statement.setInt(4, mutation.key().z());
            statement.setString(5, mutation.placedByUuid());
            statement.setLong(6, mutation.placedAt());
            statement.executeUpdate();
        }
    }

    /**
     * Deletes by exact coordinates; a block with no stored row simply affects zero rows.
     */
    private void deletePlaced(Connection connection, BlockKey key) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "DELETE FROM xzharvest_placed_pumpkins WHERE world = ? AND x = ? AND y = ? AND z = ?"
        )) {
            statement.setString(1, key.world());
            statement.setInt(2, key.x());
            statement.setInt(3, key.y());
            statement.setInt(4, key.z());
            statement.executeUpdate();
        }
    }

    /**
     * Builds an insert whose update clause adds each listed column to its stored value. For MySQL,
     * the columns "a,b" become "a = a + VALUES(a), b = b + VALUES(b)"; other types give "a =
     * table.a + excluded.a", using the excluded row for the new values.
     */
    private String upsertSql(String table, String columns, String values, String additiveColumnsCsv) {
        if ("MYSQL".equalsIgnoreCase(database.getDatabaseType())) {
            String updates = Arrays.stream(additiveColumnsCsv.split(","))
                    .map(column -> column + " = " + column + " + VALUES(" + column + ")")
                    .reduce((left, right) -> left + ", " + right)
                    .orElse("");
            // Only the daily stats table also overwrites its non-additive columns, player_name and
            // updated_at, with the incoming values.
            if (table.equals("xzharvest_player_daily_stats")) {
                updates += ", player_name = VALUES(player_name), updated_at = VALUES(updated_at)";
            }
            return "INSERT INTO " + table + " " + columns + " VALUES " + values + " ON DUPLICATE KEY UPDATE " + updates;
        }

        String updates = Arrays.stream(additiveColumnsCsv.split(","))
                .map(column -> column + " = " + table + "." + column + " + excluded." + column)
                .reduce((left, right) -> left + ", " + right)
                .orElse("");
        if (table.equals("xzharvest_player_daily_stats")) {
            updates += ", player_name = excluded.player_name, updated_at = excluded.updated_at";
        }
        // No conflict target is named, so the conflict is raised by whatever unique key the table
        // defines.
        return "INSERT INTO " + table + " " + columns + " VALUES " + values + " ON CONFLICT DO UPDATE SET "
                + updates;
    }
}
