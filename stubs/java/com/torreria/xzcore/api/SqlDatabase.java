// Stand-in for the maker's core plug-in: a JDBC database whose work runs on one thread of its own.
package com.torreria.xzcore.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Each call opens its own connection; the single worker thread keeps SQLite writes in order. */
final class SqlDatabase implements XzDatabaseService {
    private final String type;
    private final String url;
    private final String user;
    private final String password;
    private final String location;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "XzCore database");
        thread.setDaemon(true);
        return thread;
    });

    SqlDatabase(String type, String url, String user, String password, String location) {
        this.type = type;
        this.url = url;
        this.user = user;
        this.password = password;
        this.location = location;
    }

    @Override
    public CompletableFuture<Void> transaction(Work work) {
        return call(connection -> {
            connection.setAutoCommit(false);
            try {
                work.run(connection);
                connection.commit();
            } catch (Throwable failure) {
                connection.rollback();
                throw failure;
            }
            return null;
        });
    }

    @Override
    public <T> CompletableFuture<T> query(String sql, Mapper<T> mapper, Object... params) {
        return call(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
                try (ResultSet resultSet = statement.executeQuery()) {
                    return mapper.map(resultSet);
                }
            }
        });
    }

    @Override
    public String getDatabaseType() {
        return type;
    }

    @Override
    public boolean isHealthy() {
        try (Connection connection = connect()) {
            return connection.isValid(2);
        } catch (SQLException exception) {
            return false;
        }
    }

    /** The file path, or the JDBC URL with any password masked. */
    String location() {
        return location;
    }

    <T> CompletableFuture<T> call(Call<T> work) {
        CompletableFuture<T> future = new CompletableFuture<>();
        executor.execute(() -> {
            try (Connection connection = connect()) {
                future.complete(work.run(connection));
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
        });
        return future;
    }

    /** Lets queued work finish, waiting up to ten seconds. */
    void close() {
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private Connection connect() throws SQLException {
        return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
    }

    @FunctionalInterface
    interface Call<T> {
        T run(Connection connection) throws SQLException;
    }
}
