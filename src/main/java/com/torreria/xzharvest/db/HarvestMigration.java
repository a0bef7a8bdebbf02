/*
 * Contract for one idempotent schema step, identified by a stable id.
 */
package com.torreria.xzharvest.db;

import com.torreria.xzcore.api.XzDatabaseMigration;

import java.sql.Connection;
import java.sql.SQLException;

public interface HarvestMigration extends XzDatabaseMigration {
    String id();

    void migrate(Connection connection, String databaseType) throws SQLException;
}
