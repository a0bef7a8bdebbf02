/*
 * Loads every stored placed-pumpkin position asynchronously from the xzharvest_placed_pumpkins
 * table, turning each row's world name and x, y, z into a BlockKey. The future completes with an
 * unmodifiable list that can be passed to the tracker's hydrate.
 */
package com.torreria.xzharvest.placed;

import com.torreria.xzcore.api.XzDatabaseService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class PlacedBlockRepository {
    private final XzDatabaseService database;

    public PlacedBlockRepository(XzDatabaseService database) {
        this.database = database;
    }

    public CompletableFuture<List<BlockKey>> loadAllPlacedPumpkins() {
        return database.query(
                "SELECT world, x, y, z FROM xzharvest_placed_pumpkins",
                this::mapBlockKeys
        );
    }

    private List<BlockKey> mapBlockKeys(ResultSet resultSet) throws SQLException {
        List<BlockKey> keys = new ArrayList<>();
        while (resultSet.next()) {
            keys.add(new BlockKey(
                    resultSet.getString("world"),
                    resultSet.getInt("x"),
                    resultSet.getInt("y"),
                    resultSet.getInt("z")
            ));
        }
        // Rows are collected into a mutable list while the cursor advances, then frozen with
        // List.copyOf so callers cannot change the loaded result.
        return List.copyOf(keys);
    }
}
