// Stand-in for the maker's core plug-in: one schema step, run once per plug-in and recorded by id.
package com.torreria.xzcore.api;

import java.sql.Connection;
import java.sql.SQLException;

public interface XzDatabaseMigration {
    String id();

    void migrate(Connection connection, String databaseType) throws SQLException;
}
