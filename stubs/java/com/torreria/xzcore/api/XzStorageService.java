// Stand-in for the maker's core plug-in: per-plug-in databases, their migrations and status.
package com.torreria.xzcore.api;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

public final class XzStorageService {
    private final File folder;
    private final String mysqlUrl;
    private final String user;
    private final String password;
    private final Map<String, SqlDatabase> databases = new ConcurrentHashMap<>();
    private volatile boolean open = true;

    /** A null mysqlUrl gives each plug-in its own SQLite file, folder/<plug-in name lowercased>.db. */
    public XzStorageService(File folder, String mysqlUrl, String user, String password) {
        this.folder = folder;
        this.mysqlUrl = mysqlUrl;
        this.user = user;
        this.password = password;
    }

    public boolean isOpen() {
        return open;
    }

    public XzDatabaseService database(Plugin plugin) {
        return open(plugin);
    }

    /** Runs, in order, each migration not yet recorded for the plug-in, and waits for them. */
    public void migrate(Plugin plugin, List<? extends XzDatabaseMigration> migrations) {
        SqlDatabase database = open(plugin);
        database.transaction(connection -> {
            update(connection, "CREATE TABLE IF NOT EXISTS xzcore_migrations (plugin VARCHAR(64) NOT NULL,"
                    + "migration_id VARCHAR(96) NOT NULL,applied_at BIGINT NOT NULL,PRIMARY KEY (plugin, migration_id))");
            for (XzDatabaseMigration migration : migrations) {
                try (PreparedStatement check = connection.prepareStatement(
                        "SELECT 1 FROM xzcore_migrations WHERE plugin = ? AND migration_id = ?")) {
                    check.setString(1, plugin.getName());
                    check.setString(2, migration.id());
                    try (ResultSet resultSet = check.executeQuery()) {
                        if (resultSet.next()) continue;
                    }
                }
                plugin.getLogger().info("Applying migration " + migration.id());
                migration.migrate(connection, database.getDatabaseType());
                update(connection, "INSERT INTO xzcore_migrations (plugin, migration_id, applied_at) VALUES (?, ?, ?)",
                        plugin.getName(), migration.id(), System.currentTimeMillis());
            }
        }).join();
    }

    /**
     * Copies rows from the plug-in's own legacy SQLite file, <data folder>/<name lowercased>.db, into
     * each named table found in both; with onlyIntoEmpty a table that already has rows is skipped.
     */
    public void copyLegacyTables(Plugin plugin, List<String> tables, boolean onlyIntoEmpty) {
        File legacy = new File(plugin.getDataFolder(), plugin.getName().toLowerCase(Locale.ROOT) + ".db");
        if (!legacy.isFile()) return;
        open(plugin).transaction(target -> {
            try (Connection source = DriverManager.getConnection("jdbc:sqlite:" + legacy.getAbsolutePath())) {
                for (String table : tables) {
                    long targetRows = rows(target, table);
                    if (rows(source, table) <= 0 || targetRows < 0 || onlyIntoEmpty && targetRows > 0) continue;
                    plugin.getLogger().info("Copied " + copy(source, target, table) + " rows of " + table + " from " + legacy);
                }
            }
        }).join();
    }

    public XzDataStatus status(Plugin plugin, List<String> tables) {
        SqlDatabase database = open(plugin);
        Map<String, Long> rows = new LinkedHashMap<>();
        tables.forEach(table -> rows.put(table, -1L));
        List<String> warnings = new ArrayList<>();
        boolean healthy = database.isHealthy();
        if (healthy) {
            database.call(connection -> {
                for (String table : tables) rows.put(table, rows(connection, table));
                return null;
            }).join();
            rows.forEach((table, count) -> {
                if (count < 0) warnings.add("Table " + table + " is missing");
            });
        } else {
            warnings.add("The database cannot be reached");
        }
        return new XzDataStatus(database.getDatabaseType(), database.location(), healthy,
                Collections.unmodifiableMap(rows), List.copyOf(warnings));
    }

    /** Waits for queued database work, then refuses more. */
    public void close() {
        open = false;
        databases.values().forEach(SqlDatabase::close);
        databases.clear();
    }

    private SqlDatabase open(Plugin plugin) {
        if (!open) throw new IllegalStateException("XzCore storage is closed");
        return databases.computeIfAbsent(plugin.getName(), name -> {
            if (mysqlUrl != null) {
                String masked = mysqlUrl.replaceAll("(?i)(password=)[^&;]*", "$1***").replaceAll("//([^/@:]*):[^/@]*@", "//$1:***@");
                return new SqlDatabase("MYSQL", mysqlUrl, user, password, masked);
            }
            folder.mkdirs();
            String path = new File(folder, name.toLowerCase(Locale.ROOT) + ".db").getAbsolutePath();
            return new SqlDatabase("SQLITE", "jdbc:sqlite:" + path, null, null, path);
        });
    }

    private static void update(Connection connection, String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
            statement.executeUpdate();
        }
    }

    /** The table's row count, or -1 when it can't be counted (it is missing). */
    private static long rows(Connection connection, String table) {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
            resultSet.next();
            return resultSet.getLong(1);
        } catch (SQLException exception) {
            return -1;
        }
    }

    private static int copy(Connection source, Connection target, String table) throws SQLException {
        int copied = 0;
        try (Statement select = source.createStatement();
             ResultSet resultSet = select.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner marks = new StringJoiner(", ");
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnName(i));
                marks.add("?");
            }
            try (PreparedStatement insert = target.prepareStatement(
                    "INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")")) {
                while (resultSet.next()) {
                    for (int i = 1; i <= meta.getColumnCount(); i++) insert.setObject(i, resultSet.getObject(i));
                    insert.addBatch();
                    copied++;
                }
                insert.executeBatch();
            }
        }
        return copied;
    }
}
