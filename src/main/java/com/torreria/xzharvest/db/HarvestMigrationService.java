/*
 * Applies the listed harvest migrations in list order within a single database transaction, using
 * xzharvest_schema_migrations to record which ids have already run so each is skipped on later
 * starts.
 */
package com.torreria.xzharvest.db;

import com.torreria.xzcore.api.XzDatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

public final class HarvestMigrationService {
    private final Logger logger;
    private final XzDatabaseService database;
    private final List<HarvestMigration> migrations;

    public HarvestMigrationService(Logger logger, XzDatabaseService database, List<HarvestMigration> migrations) {
        this.logger = logger;
        this.database = database;
        // The list is copied, and its order sets the order in which migrations run.
        this.migrations = List.copyOf(migrations);
    }

    public void run() {
        // join() blocks the caller until the transaction finishes, so run returns only once the
        // schema is current, and a failure surfaces here.
        database.transaction(connection -> {
            ensureMigrationTable(connection);
            for (HarvestMigration migration : migrations) {
                // An id that is already recorded skips the migration; a new id runs even if its
                // tables already exist.
                if (isApplied(connection, migration.id())) continue;
                logger.info("Applying XzHarvest migration " + migration.id());
                migration.migrate(connection, database.getDatabaseType());
                // Recording happens in the same transaction as the migration, so if the migration
                // fails, its id isn't stored.
                recordApplied(connection, migration.id());
            }
        }).join();
    }

    private void ensureMigrationTable(Connection connection) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "CREATE TABLE IF NOT EXISTS xzharvest_schema_migrations (migration_id VARCHAR(96) PRIMARY KEY,applied_at BIGINT NOT NULL)"
        )) {
            statement.execute();
        }
    }

    /**
     * A migration counts as applied when any row has its id; the primary key allows at most one.
     */
    private boolean isApplied(Connection connection, String migrationId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT migration_id FROM xzharvest_schema_migrations WHERE migration_id = ?")) {
            statement.setString(1, migrationId);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    private void recordApplied(Connection connection, String migrationId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
            "INSERT INTO xzharvest_schema_migrations (migration_id, applied_at) VALUES (?, ?)"
        )) {
            statement.setString(1, migrationId);
            // applied_at is wall-clock epoch milliseconds at recording time.
            statement.setLong(2, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }
}
