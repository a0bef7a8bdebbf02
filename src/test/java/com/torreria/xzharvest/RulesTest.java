/*
 * Checks the harvest plug-in's rules against YAML written into a per-test temporary folder, an
 * in-memory SQLite double and a console-driven server harness. Config tests write files into dir
 * and load them through a bare JavaPlugin; roll tests feed fixed numbers into RarityRoller. Audit
 * and leaderboard tests share the Db double. Its gate future holds every transaction and query
 * until the test completes it, and its failNext flag fails exactly one transaction. Console tests
 * run commands on ServerHarness and wait for expected output lines, while helpers at the end build
 * crop YAML, rarity definitions and proxy players.
 */
package com.torreria.xzharvest;

import com.torreria.xzcore.api.XzDatabaseService;
import com.torreria.xzharvest.audit.AuditRepository;
import com.torreria.xzharvest.audit.AuditService;
import com.torreria.xzharvest.config.ConfigLoader;
import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.CropMechanic;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.config.LeaderboardPoints;
import com.torreria.xzharvest.config.RarityDefinition;
import com.torreria.xzharvest.db.CreateHarvestTablesMigration;
import com.torreria.xzharvest.leaderboard.LeaderboardPeriod;
import com.torreria.xzharvest.leaderboard.LeaderboardService;
import com.torreria.xzharvest.placed.BlockKey;
import com.torreria.xzharvest.rarity.RarityId;
import com.torreria.xzharvest.rarity.RarityRoller;
import com.torreria.xzharvest.rarity.RollResult;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;
import standin.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

/** The rules the jobs rest on: config checks, rolls, audit batching, leaderboard cache, top parsing, config update. */
class RulesTest {
    /**
     * One shared block position for tests where the block does not matter; tests that need
     * distinct placed rows vary x instead.
     */
    private static final BlockKey KEY = new BlockKey("world", 1, 64, 1);
    /**
     * Built once as proxies; player() derives each id from the name bytes, so the same name always
     * gets the same UUID.
     */
    private static final Player STEVE = player("Steve");
    private static final Player ALEX = player("Alex");

    /**
     * JUnit supplies a fresh directory for each test method, and both load() and ServerHarness use
     * it as the data folder, so files written by one test never reach another.
     */
    @TempDir
    Path dir;

    // ConfigLoader

    static Stream<Arguments> dropsOff() {
        // Each case is a file path, its content and a fragment expected in some warning; 600_000
        // twice gives the enabled total 1_200_000 that the third case expects in the message.
        return Stream.of(
                arguments("config.yml", "allowed-worlds: []\n", "allowed-worlds must contain at least one world"),
                arguments("crops/pumpkin.yml", crop("PUMPKIN", 1_000_001, 0, ""), "invalid chance for rarity 'fine': 1000001"),
                arguments("crops/pumpkin.yml", crop("PUMPKIN", 600_000, 600_000, ""), "total enabled rarity chance is 1200000"),
                arguments("crops/pumpkin.yml", crop("PUMPKIN", 0, 0, "  mythic: {chance-per-million: 5}\n"), "unknown rarity id 'mythic'"),
                arguments("crops/pumpkin.yml", crop("NOT_A_BLOCK", 0, 0, ""), "invalid block-material value 'NOT_A_BLOCK'"));
    }

    @ParameterizedTest
    @MethodSource
    void dropsOff(String file, String content, String warning) throws IOException {
        HarvestConfig config = load(Map.of(file, content));
        assertFalse(config.validForDrops());
        // The supplier prints the whole warning list only when the assertion fails.
        assertTrue(config.warnings().stream().anyMatch(line -> line.contains(warning)), config.warnings()::toString);
    }

    @Test
    void anUnsupportedBlockMaterialSkipsOnlyThatCrop() throws IOException {
        // Only stone.yml is written, yet validForDrops stays true and pumpkin still loads, so an
        // unsupported material removes that crop alone.
        HarvestConfig config = load(Map.of("crops/stone.yml", crop("STONE", 1000, 0, "")));
        assertTrue(config.validForDrops(), config.warnings()::toString);
        assertTrue(config.crop("stone").isEmpty());
        assertTrue(config.crop("pumpkin").isPresent());
        assertTrue(config.warnings().stream().anyMatch(line -> line.contains("unsupported block-material 'STONE'")));
    }

    @Test
    void onlyTheWholeOldPointSetIsReplaced() throws IOException {
        // The %d fills giant-drop: with 2500 the whole set equals the old defaults and becomes (0,
        // 1, 2, 3, 4) with a warning; with 2501 one value differs and the written set is kept as
        // is.
        String points = "leaderboard:\n  points: {eligible-pumpkin-harvested: 1, fine-drop: 25, golden-drop: 100, enchanted-drop: 500, giant-drop: %d}\n";
        HarvestConfig old = load(Map.of("config.yml", points.formatted(2500)));
        assertEquals(new LeaderboardPoints(0, 1, 2, 3, 4), old.leaderboard().points());
        assertTrue(old.warnings().stream().anyMatch(line -> line.contains("old leaderboard point defaults")));
        assertEquals(new LeaderboardPoints(1, 25, 100, 500, 2501), load(Map.of("config.yml", points.formatted(2501))).leaderboard().points());
    }

    // RarityRoller

    @Test
    void aRollHitsFromOneToTheChance() {
        // The roller takes its number from the supplier; with chance 500, rolls 1 and 500 hit and
        // 501 misses, so a hit is 1 <= roll <= chance.
        List<RarityDefinition> fine = List.of(rarity(RarityId.FINE, 500));
        assertTrue(new RarityRoller(() -> 1).roll(fine).successful());
        assertTrue(new RarityRoller(() -> 500).roll(fine).successful());
        assertFalse(new RarityRoller(() -> 501).roll(fine).successful());
    }

    @Test
    void giantRollsFirstAndTheFirstHitWins() {
        // All four rarities are enabled at chance 10, so the roll order alone decides which one
        // wins.
        CropDefinition crop = new CropDefinition("pumpkin", "Pumpkin", Material.PUMPKIN, Material.PUMPKIN, CropMechanic.BLOCK,
                true, false, true, Stream.of(RarityId.values()).map(id -> rarity(id, 10)).toList());
        // Giant misses, enchanted hits; golden and fine would hit too but are not rolled.
        ArrayDeque<Integer> rolls = new ArrayDeque<>(List.of(11, 10, 1, 1));
        // rolls::pop takes from the head: giant draws 11 (miss, above 10), then enchanted draws 10
        // (hit).
        RollResult result = new RarityRoller(rolls::pop).roll(crop.enabledRaritiesInRollOrder());
        assertEquals(RarityId.ENCHANTED, result.rarity().rarity());
        // Two numbers left in the deque prove rolling stopped at the first hit.
        assertEquals(2, rolls.size());
    }

    // AuditService

    @Test
    void aFlushWritesOneBatchAndFlushUntilEmptyDrainsTheRest() throws Exception {
        Db db = new Db();
        // Batch size 50 against 120 queued rows: one flush writes 50, and the remaining 70 take
        // more than one batch to drain.
        AuditService audit = audit(db, 50);
        for (int x = 0; x < 120; x++) {
            audit.recordPlaced(new BlockKey("world", x, 64, 0), UUID.randomUUID(), 1L);
        }
        audit.flush().join();
        assertEquals(50, db.value("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));
        audit.flushUntilEmpty().join();
        assertEquals(120, db.value("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));
    }

    @Test
    void aFailedFlushPutsRowsAndCountersBackForTheNextFlush() throws Exception {
        Db db = new Db();
        AuditService audit = audit(db, 100);
        CropDefinition pumpkin = config(100).crop("pumpkin").orElseThrow();
        audit.recordEligible(STEVE, KEY, pumpkin);
        audit.recordRareDrop(STEVE, KEY, rarity(RarityId.FINE, 100), "drop");
        audit.recordPlaced(KEY, UUID.randomUUID(), 1L);
        // The next transaction throws before its work runs; join wraps that SQLException in
        // CompletionException.
        db.failNext = true;
        assertThrows(CompletionException.class, () -> audit.flush().join());
        // No stats row exists, because the failed transaction never reached any statement.
        assertEquals(0, db.value("SELECT COUNT(*) FROM xzharvest_player_daily_stats"));
        // A second eligible harvest is queued after the failure, so the retry must merge it with
        // the one put back.
        audit.recordEligible(STEVE, KEY, pumpkin);
        audit.flush().join();
        assertEquals(1, db.value("SELECT COUNT(*) FROM xzharvest_rare_drop_audit"));
        assertEquals(1, db.value("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));
        // 2 is the restored eligible harvest plus the new one, counted under one player name.
        assertEquals(2, db.value("SELECT SUM(eligible_harvests) FROM xzharvest_player_daily_stats WHERE player_name = ?", "Steve"));
        assertEquals(1, db.value("SELECT SUM(leaderboard_points) FROM xzharvest_player_daily_stats"));
        assertEquals(1, db.value("SELECT SUM(fine_drops) FROM xzharvest_aggregate_audit"));
    }

    @ParameterizedTest
    @CsvSource({"10, 1000", "100, 2000"})
    void theRareDropQueueKeepsItsCapButEveryDropCounts(int batchSize, int cap) throws Exception {
        Db db = new Db();
        AuditService audit = audit(db, batchSize);
        // The loop is inclusive, so it records cap + 1 drops: for 10 and 1000 that is 1001 drops,
        // 1000 audit rows and fine_drops 1001.
        for (int drop = 0; drop <= cap; drop++) {
            audit.recordRareDrop(STEVE, KEY, rarity(RarityId.FINE, 100), "drop-" + drop);
        }
        audit.flushUntilEmpty().join();
        assertEquals(cap, db.value("SELECT COUNT(*) FROM xzharvest_rare_drop_audit"));
        assertEquals(cap + 1, db.value("SELECT SUM(fine_drops) FROM xzharvest_player_daily_stats"));
    }

    @Test
    void flushUntilEmptyWaitsForARunningFlush() throws Exception {
        Db db = new Db();
        AuditService audit = audit(db, 100);
        for (int x = 0; x < 150; x++) {
            audit.recordPlaced(new BlockKey("world", x, 64, 0), UUID.randomUUID(), 1L);
        }
        // transaction() reads gate when it is called, so setting a pending gate before flush()
        // makes that flush's write wait.
        db.gate = new CompletableFuture<>();
        audit.flush();
        // Called while the first flush is held, so the drain can only finish after the gate opens;
        // 150 rows then shows it waited.
        CompletableFuture<Void> drained = audit.flushUntilEmpty();
        db.gate.complete(null);
        drained.get(5, TimeUnit.SECONDS);
        assertEquals(150, db.value("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));
        // The running flush took every row, so the queues are empty while it has not written them.
        audit.recordPlaced(new BlockKey("world", 150, 64, 0), UUID.randomUUID(), 1L);
        db.gate = new CompletableFuture<>();
        audit.flush();
        drained = audit.flushUntilEmpty();
        // The running flush took the only row, so the queues look empty, yet the drain must still
        // wait for that write.
        assertFalse(drained.isDone(), "the running flush has not written its row");
        db.gate.complete(null);
        drained.get(5, TimeUnit.SECONDS);
        assertEquals(151, db.value("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));
    }

    // LeaderboardService

    @Test
    void topIsCachedUntilInvalidated() throws Exception {
        Db db = new Db();
        HarvestConfig config = config(100);
        // The supplier always returns the same config, so only invalidate() can change what top()
        // sees.
        LeaderboardService board = new LeaderboardService(db, () -> config);
        // The first answer comes later, as from a real database.
        db.gate = new CompletableFuture<>();
        // Db counts the query on the call, before the gate opens, so a second call arriving while
        // this one is pending would also count.
        CompletableFuture<?> first = board.top("pumpkin", LeaderboardPeriod.WEEKLY);
        db.gate.complete(null);
        first.join();
        board.top("pumpkin", LeaderboardPeriod.WEEKLY).join();
        // One query after two top() calls shows the second answer came from the cache.
        assertEquals(1, db.queries);
        board.invalidate();
        board.top("pumpkin", LeaderboardPeriod.WEEKLY).join();
        assertEquals(2, db.queries);
    }

    @Test
    void onlyANewDailyLeaderIsReported() throws Exception {
        Db db = new Db();
        HarvestConfig config = config(100);
        LeaderboardService board = new LeaderboardService(db, () -> config);
        AuditService audit = audit(db, 100);
        CropDefinition pumpkin = config.crop("pumpkin").orElseThrow();
        harvest(audit, pumpkin, ALEX, RarityId.GOLDEN);
        // The argument 30 is passed as given; the first leader found is only stored, so nothing is
        // reported.
        assertTrue(board.checkDailyLeaderChange(30).join().isEmpty(), "the first leader is the baseline");
        // invalidate() clears the cached board so the next check reads the database again.
        board.invalidate();
        assertTrue(board.checkDailyLeaderChange(30).join().isEmpty(), "the same leader again");
        // A giant drop for Steve outranks Alex's golden drop under the loaded points, making Steve
        // the new leader.
        harvest(audit, pumpkin, STEVE, RarityId.GIANT);
        board.invalidate();
        assertEquals("Steve", board.checkDailyLeaderChange(30).join().orElseThrow().playerName());
    }

    /** An eligible harvest with a drop, recorded as the harvest listener does, then flushed. */
    private static void harvest(AuditService audit, CropDefinition crop, Player player, RarityId rarity) {
        // The eligible row comes first, then the drop, and the flush is joined so both are written
        // before any leaderboard read.
        audit.recordEligible(player, KEY, crop);
        audit.recordRareDrop(player, KEY, rarity(rarity, 100), "drop");
        audit.flush().join();
    }

    // The command's crop and period words, through the console

    @Test
    void topReadsCropAndPeriodAndRefusesUnknownWords() throws IOException {
        // Map.of() adds no files, so the harness runs with whatever files it creates itself.
        try (ServerHarness server = new ServerHarness(dir, Map.of())) {
            // The commands run in order: a lone "today" is read as a period for all crops,
            // "carrotz" fits neither word and "yearly" after a known crop is an unknown period.
            server.run("xzharvest top today", "xzharvest top pumpkin weekly", "xzharvest top carrotz", "xzharvest top pumpkin yearly");
            server.await("Top All Crops Farmers - Today");
            server.await("Top Pumpkin Farmers - Weekly");
            server.await("Unknown crop or period: carrotz");
            server.await("Unknown leaderboard period: yearly");
            // Exactly two board headings show that the refused commands print no board.
            assertEquals(2, server.lines().stream().filter(line -> line.startsWith("Top ")).count());
        }
    }

    @Test
    void topAllTodayIsTodaysBoardOfAllCrops() throws IOException {
        try (ServerHarness server = new ServerHarness(dir, Map.of())) {
            server.run("xzharvest top all today");
            server.await("Top All Crops Farmers - Today");
        }
    }

    // ConfigUpdateService, through the console

    @Test
    void updateBacksUpTheOldFilesOnlyWhenSomethingChanges() throws IOException {
        try (ServerHarness server = new ServerHarness(dir, Map.of())) {
            // With the files it just created, update finds nothing to change and must create no
            // backups folder.
            server.run("xzharvest update confirm");
            server.await("XzHarvest configs are already current.");
            assertFalse(Files.exists(server.data().resolve("backups")));

            Path configFile = server.data().resolve("config.yml");
            // Dropping the config-version line makes config.yml outdated, which is what makes the
            // second update write a backup.
            String old = Files.readString(configFile).replace("config-version: 2\n", "");
            Files.writeString(configFile, old);
            server.run("xzharvest update confirm");
            server.await("Update applied and XzHarvest reloaded.");
            try (Stream<Path> backups = Files.list(server.data().resolve("backups"))) {
                Path backup = backups.findFirst().orElseThrow();
                // The backup holds config.yml exactly as it was before the update, and the crop
                // files are backed up beside it.
                assertEquals(old, Files.readString(backup.resolve("config.yml")));
                assertTrue(Files.exists(backup.resolve("crops/pumpkin.yml")));
            }
            // The updated file carries version 2 again.
            assertEquals(2, YamlConfiguration.loadConfiguration(configFile.toFile()).getInt("config-version"));
        }
    }

    // Helpers

    private static String crop(String block, int fine, int golden, String moreRarities) {
        // enchanted and giant are fixed at 0; moreRarities is appended under rarities, so its
        // lines need the two-space indent the callers give them.
        return "block-material: " + block + "\nitem-material: PUMPKIN\nrarities:\n"
                + "  fine: {chance-per-million: " + fine + "}\n  golden: {chance-per-million: " + golden + "}\n"
                + "  enchanted: {chance-per-million: 0}\n  giant: {chance-per-million: 0}\n" + moreRarities;
    }

    private static RarityDefinition rarity(RarityId id, int chance) {
        // Always enabled, with the id's own display name.
        return new RarityDefinition(id, true, chance, id.displayName(), false, List.of());
    }

    /** A player answering only its name and id, all AuditService asks. */
    private static Player player(String name) {
        // nameUUIDFromBytes gives a name-based UUID, stable across runs for the same name.
        UUID id = UUID.nameUUIDFromBytes(name.getBytes());
        // Any method but these two throws, including equals, hashCode and toString, which Proxy
        // also routes to this handler, so a test fails loudly if AuditService asks for more.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[]{Player.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getName" -> name;
                    case "getUniqueId" -> id;
                    default -> throw new UnsupportedOperationException(method.getName());
                });
    }

    /** Writes the files into dir, then loads the config through a bare plug-in whose data folder is dir. */
    private HarvestConfig load(Map<String, String> files) throws IOException {
        for (Map.Entry<String, String> file : files.entrySet()) {
            Path path = dir.resolve(file.getKey());
            // Creates parent folders such as crops before writing.
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.getValue());
        }
        // JavaPlugin is abstract, so an empty anonymous subclass is enough to get a data folder
        // and configuration.
        JavaPlugin plugin = new JavaPlugin() {
        };
        // The plug-in's data folder is dir, so ConfigLoader reads exactly the files written above.
        plugin.init(new StandInServer(dir, System.out), new PluginDescriptionFile("XzHarvest", "1", "none"), dir.toFile());
        return new ConfigLoader(plugin).load();
    }

    private HarvestConfig config(int batchSize) throws IOException {
        // Writes only the allowed world and the audit batch size; everything else comes from the
        // loader.
        return load(Map.of("config.yml", "allowed-worlds: [world]\naudit: {max-batch-size: " + batchSize + "}\n"));
    }

    private AuditService audit(Db db, int batchSize) throws IOException {
        HarvestConfig config = config(batchSize);
        Logger logger = Logger.getAnonymousLogger();
        // Silences the logger so the intended failure in the failed-flush test prints nothing.
        logger.setLevel(Level.OFF);
        return new AuditService(logger, new AuditRepository(db), () -> config, "test", "1");
    }

    /** A database on one in-memory SQLite connection answering at once; it counts queries and can fail the next transaction. */
    private static final class Db implements XzDatabaseService {
        /**
         * Every transaction and query shares this one connection, and the in-memory database lives
         * only as long as it does.
         */
        private final Connection connection = DriverManager.getConnection("jdbc:sqlite::memory:");
        /**
         * Counted in query() on the call, not when the query runs.
         */
        int queries;
        /**
         * Cleared on use, so exactly one transaction fails.
         */
        boolean failNext;
        /** Transactions and queries wait for this. */
        CompletableFuture<Void> gate = CompletableFuture.completedFuture(null);

        Db() throws SQLException {
            // Creates the plug-in's tables so the services and value() have something to read and
            // write.
            new CreateHarvestTablesMigration().migrate(connection, "SQLITE");
        }

        long value(String sql, Object... params) {
            // Returns the first column of the first row as a long, or 0 for no row; getLong also
            // yields 0 for the NULL a SUM over no rows gives. It blocks on join, so it must only
            // run after any pending gate has completed.
            return query(sql, resultSet -> resultSet.next() ? resultSet.getLong(1) : 0L, params).join();
        }

        @Override
        public CompletableFuture<Void> transaction(Work work) {
            // The gate is read now, so later replacing the field does not release a transaction
            // already waiting.
            return gate.thenCompose(ignored -> run(work));
        }

        private CompletableFuture<Void> run(Work work) {
            try {
                // The failure comes before autocommit is turned off, so nothing is written and the
                // connection is left as it was.
                if (failNext) {
                    failNext = false;
                    throw new SQLException("The database is down");
                }
                // Autocommit is off only around the work, so its statements commit together.
                connection.setAutoCommit(false);
                work.run(connection);
                connection.commit();
                connection.setAutoCommit(true);
                return CompletableFuture.completedFuture(null);
            } catch (SQLException exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

        @Override
        public <T> CompletableFuture<T> query(String sql, Mapper<T> mapper, Object... params) {
            queries++;
            // Queries wait on the same gate as transactions, which lets the test hold a first
            // leaderboard answer.
            return gate.thenCompose(ignored -> run(sql, mapper, params));
        }

        private <T> CompletableFuture<T> run(String sql, Mapper<T> mapper, Object... params) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int index = 0; index < params.length; index++) {
                    // JDBC parameters are 1-based, hence index + 1.
                    statement.setObject(index + 1, params[index]);
                }
                try (ResultSet resultSet = statement.executeQuery()) {
                    return CompletableFuture.completedFuture(mapper.map(resultSet));
                }
            } catch (SQLException exception) {
                return CompletableFuture.failedFuture(exception);
            }
        }

        @Override
        public String getDatabaseType() {
            return "SQLITE";
        }

        @Override
        public boolean isHealthy() {
            // Always reports healthy, so no test depends on a health check.
            return true;
        }
    }
}
