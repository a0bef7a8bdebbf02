// Stand-in for the maker's core plug-in: a plug-in's database, worked off the main thread.
package com.torreria.xzcore.api;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

public interface XzDatabaseService {
    /** Runs the work in one transaction: committed when it returns, rolled back when it throws. */
    CompletableFuture<Void> transaction(Work work);

    /** Runs the query with the params bound in order and maps its result. */
    <T> CompletableFuture<T> query(String sql, Mapper<T> mapper, Object... params);

    /** "SQLITE" or "MYSQL". */
    String getDatabaseType();

    boolean isHealthy();

    @FunctionalInterface
    interface Work {
        void run(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    interface Mapper<T> {
        T map(ResultSet resultSet) throws SQLException;
    }
}
