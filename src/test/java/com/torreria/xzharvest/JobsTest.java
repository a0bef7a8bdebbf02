/*
 * End-to-end tests that run the plug-in inside ServerHarness, one test per job. Each test starts
 * the harness with chosen data files and drives it with text command lines such as join, break,
 * place, click, "as <player> ..." and plugin commands. It then checks printed lines with await,
 * countWith or poll, and reads the SQLite database file directly with count. The harness is kept
 * in a field so that stop can close whichever server the test started.
 */
package com.torreria.xzharvest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test per job of JOBS.md, run through the plug-in enabled in the stand-in server. */
class JobsTest {
    /** Only the giant rarity, always rolled. */
    private static final String GIANT_PUMPKIN = crop("Pumpkin", "PUMPKIN", "PUMPKIN");
    /**
     * Same as GIANT_PUMPKIN but for wheat: every eligible harvest rolls the giant rarity.
     */
    private static final String GIANT_WHEAT = crop("Wheat", "WHEAT", "WHEAT");
    /** A config.yml from before crops/*.yml: config-version 1 and pumpkin.rarities. */
    private static final String OLD_CONFIG = """
            config-version: 1
            allowed-worlds: [world]
            pumpkin:
              rarities:
                fine: {enabled: false}
                golden: {enabled: false}
                enchanted: {enabled: false}
                giant: {enabled: true, chance-per-million: 1000000, display-name: "<red>Old Giant"}
            """;

    @TempDir
    Path folder;
    private ServerHarness server;

    /**
     * Builds a crop file with fine, golden and enchanted disabled and giant at 1,000,000 per
     * million, so every eligible harvest drops the giant item named "Giant <name>"; placed-block
     * tracking is on for the placed-block test.
     */
    private static String crop(String name, String block, String item) {
        return "display-name: " + name + "\nblock-material: " + block + "\nitem-material: " + item
                + "\ntrack-player-placed-blocks: true\nrarities:\n"
                + "  fine: {enabled: false, chance-per-million: 0}\n"
                + "  golden: {enabled: false, chance-per-million: 0}\n"
                + "  enchanted: {enabled: false, chance-per-million: 0}\n"
                + "  giant: {enabled: true, chance-per-million: 1000000, display-name: \"<red>Giant " + name + "\"}\n";
    }

    private ServerHarness start(Map<String, String> files) throws IOException {
        // Stored in the field before returning so the AfterEach can close it even when the test
        // fails later.
        server = new ServerHarness(folder, files);
        return server;
    }

    @AfterEach
    void stop() {
        if (server != null) server.close();
    }

    /** Runs the line again until its output holds the text (for menus and caches filled asynchronously). */
    private String poll(String line, String text) throws InterruptedException {
        // Retries every 50 ms for up to 10 s; clearing first means only the latest run's output is
        // searched, and the matching line is returned.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            server.clear();
            server.run(line);
            for (String output : server.lines()) if (output.contains(text)) return output;
        }
        throw new AssertionError("'" + line + "' never printed '" + text + "':\n" + String.join("\n", server.lines()));
    }

    private long count(String sql) throws SQLException {
        // Reads the same SQLite file the plugin writes under XzCore's data folder; -1 means the
        // query returned no row.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + folder.resolve("plugins/XzCore/xzharvest.db"));
             ResultSet result = connection.createStatement().executeQuery(sql)) {
            return result.next() ? result.getLong(1) : -1;
        }
    }

    private long countWith(String text) {
        // Counts only the lines the harness has held since its last clear, so each count depends
        // on where the test clears.
        return server.lines().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void enableWritesFilesAndTablesReportsHealthAndDisableDrainsTheAuditQueue() throws Exception {
        // Only the giant pumpkin file is supplied; the other files must be written by the plugin
        // at enable.
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN));
        for (String file : List.of("config.yml", "messages.yml", "shop.yml", "leaderboard.yml", "crops/wheat.yml", "crops/cocoa.yml")) {
            assertTrue(Files.exists(server.data().resolve(file)), file);
        }
        assertEquals(5, count("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ('xzharvest_rare_drop_audit',"
                + " 'xzharvest_aggregate_audit', 'xzharvest_placed_pumpkins', 'xzharvest_player_daily_stats', 'xzharvest_shop_sale_audit')"));
        server.run("xzharvest version", "xzharvest data");
        server.await("XzHarvest 1.0.0 | DB: SQLITE healthy | Rarities: 29 | Audit: enabled | Leaderboard: enabled");
        server.await("Healthy: true");
        server.await("- xzharvest_rare_drop_audit: 0");

        // The player-run data command shows that an op player gets the same health report.
        server.run("join Steve", "op Steve", "as Steve xzharvest data", "break Steve world 1 64 1 pumpkin");
        server.await("[Steve] Healthy: true");
        // Stopping before the queries checks that disable writes out the queued audit row; one
        // giant pumpkin gives Steve 4 leaderboard points.
        server.stop();
        assertEquals(1, count("SELECT COUNT(*) FROM xzharvest_rare_drop_audit WHERE rarity = 'giant' AND player_name = 'Steve'"));
        assertEquals(4, count("SELECT SUM(leaderboard_points) FROM xzharvest_player_daily_stats"));
    }

    @Test
    void rareDropOnlyForGrownNaturalCropsOfSurvivalPlayersInAllowedWorlds() throws Exception {
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN, "crops/wheat.yml", GIANT_WHEAT));
        // Survival and adventure both count: the pumpkin in survival and the wheat in adventure
        // each drop the giant item at the block centre.
        server.run("join Steve", "break Steve world 1 64 1 pumpkin");
        server.await("[Drop] world 1.5 64.5 1.5 1x PUMPKIN \"Giant Pumpkin\"");
        server.await("[Steve] You harvested a Giant Pumpkin!");
        server.await("[Broadcast] Giant harvest! Steve harvested a Giant Pumpkin!");
        server.run("gamemode Steve adventure", "break Steve world 2 64 1 wheat");
        server.await("[Drop] world 2.5 64.5 1.5 1x WHEAT \"Giant Wheat\"");

        server.clear();
        // Each of these breaks one rule from the test name (ungrown wheat, a world outside
        // allowed-worlds, creative mode and spectator mode), so none of them prints a [Drop].
        server.run("break Steve world 3 64 1 wheat 6", "break Steve world_nether 4 64 1 pumpkin",
                "gamemode Steve creative", "break Steve world 5 64 1 pumpkin",
                "gamemode Steve spectator", "break Steve world 6 64 1 pumpkin",
                "xzharvest stats all today");
        // Only the two earlier harvests count, both giant, giving 2 of 2 = 100.0000%; the refused
        // breaks add to neither total.
        server.await("Giant drops: 2 (100.0000%)");
        assertEquals(0, countWith("[Drop]"));
        server.await("Total harvests: 2");
        // Of the two wheat breaks, only the one that dropped counts as an eligible harvest.
        assertEquals(1, count("SELECT COUNT(*) FROM xzharvest_player_daily_stats WHERE crop_type = 'wheat' AND eligible_harvests = 1"));
    }

    @Test
    void placedBlocksGiveNoRollCountAsIgnoredAndPersistAcrossRestart() throws Exception {
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN));
        // Breaking the placed block at world 1 counts as ignored and rolls nothing, while the mark
        // at world 2 stays as the one row in the table.
        server.run("join Steve", "place Steve world 1 64 1 pumpkin", "place Steve world 2 64 1 pumpkin",
                "break Steve world 1 64 1 pumpkin", "xzharvest stats pumpkin");
        server.await("Ignored player-placed harvests: 1");
        server.await("Eligible natural harvests: 0");
        assertEquals(0, countWith("[Drop]"));
        assertEquals(1, count("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));

        // After the restart the placed mark is loaded back from the table, as the placed-cache
        // count shows.
        server.restart();
        server.await("placed-cache=1");
        // The first break at world 2 still hits the persisted mark, so there is no drop.
        server.run("join Steve", "break Steve world 2 64 1 pumpkin");
        assertEquals(0, countWith("[Drop]"));
        // The mark is gone once broken, so the block there counts again.
        server.run("break Steve world 2 64 1 pumpkin");
        server.await("[Drop] world 2.5 64.5 1.5");
        server.run("xzharvest stats pumpkin all");
        server.await("Ignored player-placed harvests: 2");
        // Both placed marks are removed once their blocks break.
        assertEquals(0, count("SELECT COUNT(*) FROM xzharvest_placed_pumpkins"));
    }

    @Test
    void statsFlushesFirstAndRefusesUnknownWords() throws Exception {
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN));
        // The stats command runs before any timed flush, yet its totals include this break right
        // away; the melon aggregate row shows the flush also covers other crops.
        server.run("join Steve", "break Steve world 1 64 1 pumpkin", "break Steve world 1 64 2 melon",
                "as Steve xzharvest stats pumpkin today");
        server.await("[Steve] Pumpkin Stats - Today");
        server.await("[Steve] Total harvests: 1");
        server.await("[Steve] Giant drops: 1 (100.0000%)");
        assertEquals(1, count("SELECT COUNT(*) FROM xzharvest_aggregate_audit WHERE crop_type = 'melon' AND total_eligible_natural_pumpkins = 1"));
        // carrot on its own falls back to the weekly period; an unknown period, or a word that is
        // neither crop nor period, is refused.
        server.run("xzharvest stats carrot", "xzharvest stats pumpkin yearly", "xzharvest stats turnip");
        server.await("Carrot Stats - Weekly");
        server.await("Unknown leaderboard period: yearly");
        server.await("Unknown crop or period: turnip");
    }

    @Test
    void dailyLeaderIsBroadcastWhenOvertakenAndTopListsOnTheConsole() throws Exception {
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN));
        server.run("join Steve", "join Alex", "break Steve world 1 64 1 pumpkin", "xzharvest stats");
        server.await("Giant drops: 1");
        // Alex's two giants give 8 points against Steve's 4, overtaking him.
        server.run("break Alex world 2 64 1 pumpkin", "break Alex world 3 64 1 pumpkin", "xzharvest stats");
        server.await("[Broadcast] Alex is now today's top Farmer with 8 pts!");
        // Only Alex's overtaking is broadcast; Steve becoming leader first prints no top Farmer
        // line.
        assertEquals(1, countWith("top Farmer"));

        server.run("xzharvest top pumpkin all");
        server.await("Top Pumpkin Farmers - All-time");
        server.await("#1 Alex - 8 pts");
        server.await("#2 Steve - 4 pts");
        // An empty ranking and an unknown period each have their own message.
        server.run("xzharvest top melon today", "xzharvest top pumpkin forever");
        server.await("No melon farmers recorded yet.");
        server.await("Unknown leaderboard period: forever");
    }

    @Test
    void leaderboardMenuShowsRankingsAndNavigates() throws Exception {
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN));
        server.run("join Steve", "join Alex", "break Steve world 1 64 1 pumpkin",
                "break Alex world 2 64 1 pumpkin", "break Alex world 3 64 1 pumpkin", "xzharvest stats");
        server.await("Giant drops: 3");
        server.run("as Steve xzharvest top");
        // The menu opens only after its asynchronous queries finish, so poll keeps retrying the
        // view.
        poll("view Steve", "title: LEADERBOARDS");
        // Slot 10 holds the pumpkin crop item, and its lore lists the weekly ranking built from
        // the two players' breaks.
        assertEquals(1, countWith("10: 1x PUMPKIN \"Pumpkin LEADERBOARD\" | Period: Weekly | 1. Alex 8 | 2. Steve 4"), server.lines()::toString);

        // Clicking the crop slot selects pumpkin, and info slot 31 turns into the detail item with
        // the same ranking.
        server.run("click Steve 10");
        poll("view Steve", "title: Pumpkin LEADERBOARD");
        server.await("31: 1x BOOK \"Pumpkin - Weekly\" | Top farmers | 1. Alex 8 | 2. Steve 4");
        // Slot 48 switches the period to today while keeping the crop selection.
        server.run("click Steve 48");
        poll("view Steve", "31: 1x BOOK \"Pumpkin - Today\"");
        // After slot 39 the info slot no longer names the crop, as in the list view with no
        // selection.
        server.run("click Steve 39");
        poll("view Steve", "31: 1x BOOK \"Today\"");
        // Slot 0 does nothing and slot 40 closes the menu; the checks that no line says took and
        // that the inventory is empty show the cancelled clicks moved nothing.
        server.run("click Steve 0", "click Steve 40", "view Steve");
        server.await("[view Steve] nothing open");
        assertEquals(0, countWith("took"));
        server.run("inv Steve");
        server.await("[inv Steve] empty");
    }

    @Test
    void shopSellsOneEntryAndAllPaysAndRecordsEachSale() throws Exception {
        start(Map.of());
        // Three golden pumpkins and two fine wheat give a sell-all value of $87.00: 3 × $25.00 =
        // $75.00, plus $12.00 for the wheat.
        server.run("join Steve", "join Alex", "xzharvest give Steve golden 3", "xzharvest give Steve wheat fine 2",
                "as Steve xzharvest shop", "view Steve");
        server.await("12: 1x PUMPKIN \"Golden Pumpkin - $25.00 each\" | In your inventory: 3 | Click to sell all: $75.00");
        server.await("49: 1x EMERALD \"Sell All\" | Sellable items: 5 | Total value: $87.00");
        // Clicking slot 12 sells only the golden entry: the balance becomes $75.00, the golden
        // stack is gone and the wheat stays.
        server.run("click Steve 12", "balance Steve", "inv Steve");
        server.await("[balance Steve] $75.00");
        assertEquals(0, countWith("Golden Pumpkin\" crop=pumpkin"));
        server.await("[inv Steve] 1: 2x WHEAT");
        assertEquals(1, count("SELECT COUNT(*) FROM xzharvest_shop_sale_audit WHERE player_name = 'Steve' AND rarity = 'golden' AND amount_sold = 3 AND total_paid = 75"));

        // A click on an entry Steve holds none of prints a refusal; sell-all then sells the two
        // wheat for $12.00, bringing the balance to $87.00.
        server.run("click Steve 0", "click Steve 10", "click Steve 49", "balance Steve", "inv Steve");
        server.await("[Steve] You do not have any Pumpkin to sell.");
        server.await("[Steve] Sold 2x harvest item(s) for $12.00.");
        server.await("[balance Steve] $87.00");
        server.await("[inv Steve] empty");
        assertEquals(0, countWith("took"));
        // One audit row per sale: the golden sale and the sell-all.
        assertEquals(2, count("SELECT COUNT(*) FROM xzharvest_shop_sale_audit"));

        // Sell-all with nothing to sell is refused, and the console cannot open the shop.
        server.run("as Alex xzharvest shop", "click Alex 49", "xzharvest shop");
        server.await("[Alex] You do not have any sellable harvest items.");
        server.await("[XzHarvest] Only players can use this command.");
    }

    @Test
    void reloadAppliesChangedFilesAndFlushInterval() throws Exception {
        start(Map.of());
        server.run("join Steve", "as Steve xzharvest reload");
        server.await("[Steve] [XzHarvest] You do not have permission to do that.");
        // The interval is lowered to 1 s so the later wait can tell that the reloaded value is in
        // use.
        String config = Files.readString(server.data().resolve("config.yml")).replace("flush-interval-seconds: 10", "flush-interval-seconds: 1");
        server.write(Map.of("config.yml", config, "crops/pumpkin.yml", GIANT_PUMPKIN));
        server.run("xzharvest reload", "break Steve world 1 64 1 pumpkin");
        server.await("[XzHarvest] XzHarvest reloaded with 29 enabled rarities.");
        server.await("[Drop] world 1.5 64.5 1.5 1x PUMPKIN \"Giant Pumpkin\"");
        // Polls the database until the audit row appears, failing after 5 s.
        for (long end = System.currentTimeMillis() + 5000; count("SELECT COUNT(*) FROM xzharvest_rare_drop_audit") == 0; Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "no flush within 5 s of a 1 s interval");
        }

        // The only change is golden enabled at 1 per million beside giant at 1,000,000 per
        // million, and reload then turns drops off.
        server.write(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN.replace("golden: {enabled: false, chance-per-million: 0}", "golden: {enabled: true, chance-per-million: 1}")));
        server.clear();
        server.run("xzharvest reload", "break Steve world 2 64 1 pumpkin");
        server.await("XzHarvest reloaded, but drops are disabled; check the console warnings.");
        assertEquals(0, countWith("[Drop]"));
    }

    @Test
    void giveStacksItemsAndRefusesBadRequests() throws Exception {
        start(Map.of());
        // Requests in order: a non-op player, an offline target, an unknown rarity, a non-number,
        // zero, a missing rarity, then two valid gives.
        server.run("join Steve", "as Steve xzharvest give Steve golden", "xzharvest give Bob golden",
                "xzharvest give Steve purple", "xzharvest give Steve golden abc", "xzharvest give Steve golden 0",
                "xzharvest give Steve", "xzharvest give Steve golden 70", "xzharvest give Steve wheat fine 2", "inv Steve");
        server.await("[Steve] [XzHarvest] You do not have permission to do that.");
        server.await("[XzHarvest] Player Bob is not online.");
        server.await("[XzHarvest] Unknown rarity: purple.");
        // Both abc and 0 get the range message.
        assertEquals(2, countWith("Amount must be a whole number from 1 to 2304."));
        server.await("Usage: /xzharvest give <player> [crop] <rarity> [amount]");
        // 70 pumpkins fill one stack of 64 and a second of 6, and the wheat of another crop takes
        // its own slot.
        server.await("[XzHarvest] Gave 70x Pumpkin Golden to Steve.");
        server.await("[inv Steve] 0: 64x PUMPKIN \"Golden Pumpkin\" crop=pumpkin rarity=golden");
        server.await("[inv Steve] 1: 6x PUMPKIN \"Golden Pumpkin\" crop=pumpkin rarity=golden");
        server.await("[inv Steve] 2: 2x WHEAT \"Fine Wheat\" crop=wheat rarity=fine");
    }

    @Test
    void itemInfoReadsTheHeldItemForAdminPlayersOnly() throws Exception {
        start(Map.of());
        // Alex first holds nothing, then the given enchanted carrot; Steve lacks op, and the
        // console is not a player.
        server.run("join Steve", "join Alex", "op Alex", "as Alex xzharvest iteminfo",
                "xzharvest give Alex carrot enchanted 1", "as Alex xzharvest iteminfo",
                "as Steve xzharvest iteminfo", "xzharvest iteminfo");
        server.await("[Alex] [XzHarvest] You are not holding a harvest item.");
        server.await("[Alex] Crop: carrot");
        server.await("[Alex] Rarity: enchanted");
        server.await("[Alex] Item version: ");
        server.await("[Steve] [XzHarvest] You do not have permission to do that.");
        server.await("[XzHarvest] Only players can use this command.");
    }

    @Test
    void updateConfirmBacksUpMigratesAndReloads() throws Exception {
        start(Map.of());
        server.write(Map.of("config.yml", OLD_CONFIG));
        // Deleting the crop file leaves the legacy rarities in config.yml as the only pumpkin
        // settings to migrate.
        Files.delete(server.data().resolve("crops/pumpkin.yml"));
        server.run("xzharvest update");
        server.await("Needs update: migrate legacy pumpkin.rarities into crops/pumpkin.yml.");
        server.await("Run /harvest update confirm to back up and apply safe migrations.");
        server.run("xzharvest update confirm", "join Steve", "break Steve world 1 64 1 pumpkin");
        server.await("Created backup at ");
        server.await("Validation passed. XzHarvest can reload safely.");
        server.await("Update applied and XzHarvest reloaded.");
        // The drop named "Old Giant" shows that the migrated rarity is what the reload now uses.
        server.await("[Drop] world 1.5 64.5 1.5 1x PUMPKIN \"Old Giant\"");
        try (var backups = Files.list(server.data().resolve("backups"))) {
            assertTrue(Files.exists(backups.findFirst().orElseThrow().resolve("config.yml")));
        }
        String config = Files.readString(server.data().resolve("config.yml"));
        // The migrated config has version 2 and no rarities section left.
        assertTrue(config.contains("config-version: 2") && !config.contains("rarities"), config);
        server.clear();
        server.run("xzharvest update");
        server.await("XzHarvest configs are already current.");
    }

    @Test
    void updateCheckWritesNothing() throws Exception {
        start(Map.of());
        server.write(Map.of("config.yml", OLD_CONFIG));
        Files.delete(server.data().resolve("crops/pumpkin.yml"));
        server.run("xzharvest update");
        server.await("Run /harvest update confirm");
        // A plain update only reports; the crop file appears only after confirm.
        assertFalse(Files.exists(server.data().resolve("crops/pumpkin.yml")));
        server.run("xzharvest update confirm");
        server.await("Migrated legacy pumpkin rarities into crops/pumpkin.yml.");
    }

    @Test
    void helpForUnknownWordsAndTabCompletion() throws Exception {
        start(Map.of());
        // An unknown word prints usage; completion lists the subcommands, the periods after a
        // crop, nothing after a period, rarities matching a prefix, and completion through the
        // harvest alias.
        server.run("harvest foo", "tab xzharvest ", "tab xzharvest top pumpkin ", "tab xzharvest top today ",
                "tab xzharvest give Steve wheat g", "tab harvest st");
        server.await("/harvest top [crop|all] [today|weekly|all]");
        server.await("/harvest version");
        server.await("[tab] top, stats, shop, reload, give, iteminfo, update, data, version");
        server.await("[tab] today, weekly, all");
        server.await("[tab] (none)");
        server.await("[tab] golden");
        server.await("[tab] stats");
    }

    @Test
    void placeholderAnswersThePlayersPoints() throws Exception {
        start(Map.of("crops/pumpkin.yml", GIANT_PUMPKIN));
        server.run("join Steve", "break Steve world 1 64 1 pumpkin", "xzharvest stats");
        server.await("Giant drops: 1");
        poll("papi Steve %xzharvest_points_all_today%", "[papi Steve] 4");
        // Points by crop and period: 4 from the one giant pumpkin, and 0 for melon.
        poll("papi Steve %xzharvest_points_pumpkin_weekly% %xzharvest_points_melon_all%", "[papi Steve] 4 0");
        // An unknown crop gives 0, while a placeholder the expansion does not know is left as
        // typed.
        server.run("papi Steve %xzharvest_points_turnip_today% %xzharvest_score%");
        server.await("[papi Steve] 0 %xzharvest_score%");
    }

    @Test
    void legacyPumpkinRaritiesMigrateAtStart() throws Exception {
        // Starting with only the old config migrates at enable, with no update command.
        start(Map.of("config.yml", OLD_CONFIG));
        server.await("Migrated legacy pumpkin rarity settings from config.yml to crops/pumpkin.yml.");
        assertTrue(Files.readString(server.data().resolve("crops/pumpkin.yml")).contains("Old Giant"));
        server.run("join Steve", "break Steve world 1 64 1 pumpkin");
        server.await("[Drop] world 1.5 64.5 1.5 1x PUMPKIN \"Old Giant\"");
    }
}
