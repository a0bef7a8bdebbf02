/*
 * Reports on and migrates the plugin's YAML files in its data folder: config.yml, shop.yml,
 * leaderboard.yml and the crop files under crops. check and apply both start with scan, which only
 * reads files and collects human-readable report lines plus a flag saying whether anything needs
 * changing. When changes are needed, apply copies the current files into a timestamped backup
 * folder, then runs the migrations, which add missing keys, restore bundled resources, move legacy
 * pumpkin rarities and strip requires-mature. It then loads the configs again through
 * ConfigLoader, ShopConfig and LeaderboardConfig to judge the result. Report lines travel as one
 * mutable list that every step appends to; the plugin reference is the only state the instance
 * holds.
 */
package com.torreria.xzharvest.update;

import com.torreria.xzharvest.config.ConfigLoader;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.leaderboard.LeaderboardConfig;
import com.torreria.xzharvest.rarity.RarityId;
import com.torreria.xzharvest.shop.ShopConfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stateless apart from the plugin, so one instance can serve repeated check and apply calls; every
 * call re-reads the files from disk.
 */
public final class ConfigUpdateService {

    /**
     * Names backup folders as update- followed by eight date digits, a dash and six time digits;
     * two apply runs in the same second resolve to the same folder, where REPLACE_EXISTING
     * overwrites the earlier copies.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Written by migrateShopLayout only when shop.yml has no menu.item-layout; six rows of nine
     * space-separated symbols, the form parseLayoutRow splits on whitespace.
     */
    private static final List<String> DEFAULT_SHOP_LAYOUT = List.of(
            "0 0 0 0 0 0 0 0 0",
            "0 1 1 1 1 1 1 1 0",
            "0 1 1 1 1 1 1 1 0",
            "0 1 1 1 1 1 1 1 0",
            "0 1 1 1 1 1 1 1 0",
            "0 < 0 0 a ? x > 0"
    );
    /**
     * Used both to fill a missing leaderboard layout and to replace one that fails
     * leaderboardLayoutValid. It passes that check itself: six rows, nine symbols each, nineteen
     * "1" symbols (7 + 6 + 6) and exactly one "x", with every other symbol in the allowed set.
     */
    private static final List<String> DEFAULT_LEADERBOARD_LAYOUT = List.of(
            "0 0 0 0 0 0 0 0 0",
            "0 1 1 1 1 1 1 1 0",
            "0 1 1 1 a 1 1 1 0",
            "0 1 1 1 ? 1 1 1 0",
            "0 0 0 < x 0 0 0 0",
            "0 0 0 t w l 0 0 0"
    );

    /**
     * Source of the data folder for every path and of saveResource for restoring bundled defaults.
     */
    private final JavaPlugin plugin;

    public ConfigUpdateService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Read-only: reports what apply would change without touching any file.
     */
    public ConfigUpdateReport check() {
        return scan(false);
    }

    /**
     * Runs scan first and only writes anything when that scan says changes are needed.
     */
    public ConfigUpdateReport apply() {
        ConfigUpdateReport before = scan(false);
        // Nothing needed means no backup folder is created and the scan report comes back
        // unchanged, with its applied and valid flags both false.
        if (!before.changesNeeded()) {
            return before;
        }

        // Starts from the scan's lines so the final report shows what was detected before listing
        // what was done.
        List<String> lines = new ArrayList<>(before.lines());
        Path backupPath;
        try {
            // The backup runs before any migration, so if copying throws, no file has been
            // modified yet.
            backupPath = backupConfigs();
            lines.add("Created backup at " + backupPath + ".");
            applySafeMigrations(lines);
        } catch (IOException exception) {
            // Covers failures from both the backup and the migrations; any migration that saved
            // before the failure stays on disk, and the report carries an empty backup path with
            // valid set to false.
            lines.add("Update failed before validation: " + exception.getMessage());
            return new ConfigUpdateReport(true, false, false, "", lines);
        }

        // Loads from the files as they are after the migrations, so validation judges the migrated
        // result rather than the scan's view.
        HarvestConfig loaded = new ConfigLoader(plugin).load();
        ShopConfig shopConfig = ShopConfig.load(plugin, loaded);
        LeaderboardConfig leaderboardConfig = LeaderboardConfig.load(plugin, loaded);
        // All three conditions must hold; any warning whose text contains "Drop rolls disabled"
        // fails validation even when validForDrops is true. The leaderboard config takes no part
        // in this result.
        boolean valid = loaded.validForDrops()
                && loaded.warnings().stream().noneMatch(warning -> warning.contains("Drop rolls disabled"))
                && shopConfig.layoutValid();
        if (!valid) {
            lines.add("Validation failed after update. XzHarvest was not reloaded.");
            loaded.warnings().forEach(warning -> lines.add("Config warning: " + warning));
            shopConfig.warnings().forEach(warning -> lines.add("Shop warning: " + warning));
            shopConfig.disabledReasons().forEach(reason -> lines.add("Shop disabled reason: " + reason));
        } else {
            lines.add("Validation passed. XzHarvest can reload safely.");
        }
        // Leaderboard warnings and disabled reasons are reported whether or not validation passed,
        // but they never change the valid flag.
        leaderboardConfig.warnings().forEach(warning -> lines.add("Leaderboard GUI warning: " + warning));
        leaderboardConfig.disabledReasons().forEach(reason -> lines.add("Leaderboard GUI disabled reason: " + reason));
        // The first two flags are always true here, since changes were needed and migrations ran;
        // the third carries the validation result.
        return new ConfigUpdateReport(true, true, valid, backupPath.toString(), lines);
    }

    /**
     * Both callers pass false, so the "already current" line is added whenever no scanner found
     * anything to change.
     */
    private ConfigUpdateReport scan(boolean afterApply) {
        List<String> lines = new ArrayList<>();
        boolean changesNeeded = false;
        // A missing or unreadable config.yml loads as an empty configuration, which then reads as
        // version 1 below.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // A missing config-version counts as 1, so files written before versioning are treated as
        // needing the update. A newer version only produces a warning and does not mark changes
        // as needed.
        int version = config.getInt("config-version", 1);
        lines.add("config.yml version: " + version + " -> " + ConfigLoader.CURRENT_CONFIG_VERSION);
        if (version < ConfigLoader.CURRENT_CONFIG_VERSION) {
            changesNeeded = true;
            lines.add("Needs update: add config-version " + ConfigLoader.CURRENT_CONFIG_VERSION + " to config.yml.");
        }
        if (version > ConfigLoader.CURRENT_CONFIG_VERSION) {
            lines.add("Warning: config.yml is newer than this plugin supports.");
        }

        // Both branches mark changes needed; they differ only in whether apply will create
        // crops/pumpkin.yml from the legacy section or just delete that section.
        if (config.isConfigurationSection("pumpkin.rarities") && !new File(plugin.getDataFolder(), "crops/pumpkin.yml").exists()) {
            changesNeeded = true;
            lines.add("Needs update: migrate legacy pumpkin.rarities into crops/pumpkin.yml.");
        } else if (config.isConfigurationSection("pumpkin.rarities")) {
            changesNeeded = true;
            lines.add("Needs update: remove legacy pumpkin.rarities from config.yml; crops/pumpkin.yml already exists.");
        }

        // Each bundled crop resource must exist on disk; a missing one is restored by
        // applySafeMigrations with saveResource.
        for (String resource : ConfigLoader.bundledCropResources()) {
            File file = new File(plugin.getDataFolder(), resource);
            if (!file.exists()) {
                changesNeeded = true;
                lines.add("Missing bundled crop file: " + resource + ".");
            }
        }

        // The compound OR makes every scanner run and append its lines even after an earlier one
        // has found a change; a short-circuit OR would skip the later scanners.
        changesNeeded |= scanCrops(lines);
        changesNeeded |= scanShop(lines);
        changesNeeded |= scanLeaderboard(lines);

        if (!changesNeeded && !afterApply) {
            lines.add("XzHarvest configs are already current.");
        }
        return new ConfigUpdateReport(changesNeeded, false, false, "", lines);
    }

    /**
     * Returns whether any crop file still holds requires-mature. Unsupported block materials are
     * only reported and never count as a needed change, because no migration handles them.
     */
    private boolean scanCrops(List<String> lines) {
        File cropsDirectory = new File(plugin.getDataFolder(), "crops");
        // The name filter is case-insensitive, so PUMPKIN.YML is included; listFiles returns null
        // when the crops directory is missing or cannot be listed.
        File[] files = cropsDirectory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return false;
        }
        boolean changesNeeded = false;
        for (File file : files) {
            // Drops the last four characters, which the filter guarantees are some casing of
            // ".yml"; for example PUMPKIN.YML gives the id pumpkin.
            String cropId = file.getName().substring(0, file.getName().length() - ".yml".length()).toLowerCase(Locale.ROOT);
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            String blockMaterialName = yaml.getString("block-material", "");
            Material material = material(blockMaterialName);
            // material returns null for a blank or unknown name, and a known material with no
            // detected mechanic is reported the same way.
            if (material == null || ConfigLoader.detectMechanic(material).isEmpty()) {
                lines.add("Unsupported crop skipped: " + cropId + " uses block-material " + blockMaterialName + ".");
            }
            if (yaml.contains("requires-mature")) {
                changesNeeded = true;
                lines.add("Legacy crop key: " + file.getName() + " contains requires-mature; it is now auto-detected.");
            }
        }
        return changesNeeded;
    }

    /**
     * Returns whether shop.yml needs structural changes. A missing file returns true at once and
     * skips the remaining checks, since apply restores the whole bundled file.
     */
    private boolean scanShop(List<String> lines) {
        File shopFile = new File(plugin.getDataFolder(), "shop.yml");
        if (!shopFile.exists()) {
            lines.add("shop.yml is missing; startup/update will restore the bundled default.");
            return true;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(shopFile);
        ConfigurationSection items = yaml.getConfigurationSection("items");
        // A missing items section is reported but not counted as a change, because no migration
        // adds items.
        if (items == null) {
            lines.add("shop.yml is missing items; shop entries will be skipped.");
        }
        boolean changesNeeded = false;
        if (!yaml.isConfigurationSection("menu")) {
            changesNeeded = true;
            lines.add("Needs update: add menu layout section to shop.yml.");
        } else if (!yaml.isList("menu.item-layout")) {
            changesNeeded = true;
            lines.add("Needs update: add menu.item-layout to shop.yml.");
        }
        if (!yaml.isConfigurationSection("item-display")) {
            changesNeeded = true;
            lines.add("Needs update: add item-display templates to shop.yml.");
        }
        if (items != null) {
            // Only top-level keys are checked; an entry that is not a section is ignored.
            for (String key : items.getKeys(false)) {
                ConfigurationSection section = items.getConfigurationSection(key);
                if (section != null && section.contains("matcher")) {
                    changesNeeded = true;
                    lines.add("Legacy shop matcher: items." + key + ".matcher should move to crop-keyed shop entries.");
                }
            }
        }
        return changesNeeded;
    }

    /**
     * Returns whether leaderboard.yml needs changes; as with shop.yml, a missing file returns true
     * before any other check runs.
     */
    private boolean scanLeaderboard(List<String> lines) {
        File leaderboardFile = new File(plugin.getDataFolder(), "leaderboard.yml");
        if (!leaderboardFile.exists()) {
            lines.add("leaderboard.yml is missing; startup/update will restore the bundled default.");
            return true;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(leaderboardFile);
        boolean changesNeeded = false;
        if (!yaml.isConfigurationSection("menu")) {
            changesNeeded = true;
            lines.add("Needs update: add menu section to leaderboard.yml.");
        } else if (!yaml.isList("menu.item-layout")) {
            changesNeeded = true;
            lines.add("Needs update: add menu.item-layout to leaderboard.yml.");
        }
        // Checked independently of the menu test above, so a file with no menu at all gets both
        // lines.
        if (!yaml.isConfigurationSection("menu.buttons")) {
            changesNeeded = true;
            lines.add("Needs update: add menu.buttons templates to leaderboard.yml.");
        }
        if (!yaml.isConfigurationSection("items")) {
            changesNeeded = true;
            lines.add("Needs update: add items templates to leaderboard.yml.");
        }
        // Either key being absent is enough; migrateLeaderboardLayout adds whichever is missing.
        if (!yaml.contains("items.crop.line") || !yaml.contains("items.crop.empty")) {
            changesNeeded = true;
            lines.add("Needs update: add hover leaderboard lines to leaderboard.yml crop item template.");
        }
        // Matches the exact old default name, or a lore list that contains the old click line,
        // which the migration rewrites.
        if ("<gold><crop>".equals(yaml.getString("items.crop.name"))
                || yaml.getStringList("items.crop.lore").contains("<yellow>Click to view leaderboard.")) {
            changesNeeded = true;
            lines.add("Needs update: replace old click-to-view leaderboard crop template defaults.");
        }
        // LeaderboardConfig's own loader runs here so the report reflects how it judges the layout.
        // It gets no harvest config, because ConfigLoader.load writes crop files and a check only
        // reads. Any runtime failure during that load also counts as needing an update.
        try {
            LeaderboardConfig leaderboardConfig = LeaderboardConfig.load(plugin, null);
            if (!leaderboardConfig.layoutValid()) {
                changesNeeded = true;
                leaderboardConfig.disabledReasons().forEach(reason -> lines.add("Leaderboard GUI layout issue: " + reason));
            }
        } catch (RuntimeException exception) {
            changesNeeded = true;
            lines.add("Leaderboard GUI validation failed: " + exception.getMessage());
        }
        return changesNeeded;
    }

    /**
     * Order matters: config-version first, then shop and leaderboard, then the crops directory and
     * pumpkin migration, then restoring bundled crops, and finally stripping legacy keys. Any
     * IOException stops the remaining steps.
     */
    private void applySafeMigrations(List<String> lines) throws IOException {
        File dataFolder = plugin.getDataFolder();
        // mkdirs returning false is only an error when the folder still does not exist afterwards.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            throw new IOException("Could not create plugin data folder.");
        }
        File configFile = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        // Uses the same default of 1 as scan, so a file with no version gets the current one
        // written. The same in-memory config is reused for the pumpkin checks below.
        if (config.getInt("config-version", 1) < ConfigLoader.CURRENT_CONFIG_VERSION) {
            config.set("config-version", ConfigLoader.CURRENT_CONFIG_VERSION);
            config.save(configFile);
            lines.add("Updated config.yml config-version to " + ConfigLoader.CURRENT_CONFIG_VERSION + ".");
        }
        File shopFile = new File(dataFolder, "shop.yml");
        if (!shopFile.exists()) {
            // Restores the bundled default only when the file is absent; an existing file is
            // patched in place instead.
            plugin.saveResource("shop.yml", false);
            lines.add("Restored missing bundled file shop.yml.");
        } else {
            migrateShopLayout(shopFile, lines);
        }
        File leaderboardFile = new File(dataFolder, "leaderboard.yml");
        if (!leaderboardFile.exists()) {
            plugin.saveResource("leaderboard.yml", false);
            lines.add("Restored missing bundled file leaderboard.yml.");
        } else {
            migrateLeaderboardLayout(leaderboardFile, lines);
        }

        File cropsDirectory = new File(dataFolder, "crops");
        // Created before the pumpkin migration so yaml.save has a directory to write
        // crops/pumpkin.yml into.
        if (!cropsDirectory.exists() && !cropsDirectory.mkdirs()) {
            throw new IOException("Could not create crops directory.");
        }
        File pumpkinFile = new File(cropsDirectory, "pumpkin.yml");
        // An existing pumpkin.yml is never overwritten; the legacy values are copied only when no
        // crop file exists yet.
        if (!pumpkinFile.exists() && config.isConfigurationSection("pumpkin.rarities")) {
            migrateLegacyPumpkin(config, pumpkinFile);
            lines.add("Migrated legacy pumpkin rarities into crops/pumpkin.yml.");
        }
        // Runs after the migration step, so on that path pumpkin.yml now exists and the legacy
        // section is removed in the same run. If both existed from the start, only this removal
        // happens.
        if (config.isConfigurationSection("pumpkin.rarities") && pumpkinFile.exists()) {
            config.set("pumpkin.rarities", null);
            config.save(configFile);
            lines.add("Removed legacy pumpkin.rarities from config.yml.");
        }
        // Fills in any bundled crop files still missing after the pumpkin step; a pumpkin.yml
        // written just above counts as present and is not replaced.
        for (String resource : ConfigLoader.bundledCropResources()) {
            File target = new File(dataFolder, resource);
            if (!target.exists()) {
                plugin.saveResource(resource, false);
                lines.add("Restored missing bundled file " + resource + ".");
            }
        }
        // Runs last so files restored just above are also checked for requires-mature.
        removeLegacyCropKeys(lines);
    }

    /**
     * Copies config.yml, shop.yml, leaderboard.yml and the crop files into a new folder and
     * returns its path for the report.
     */
    private Path backupConfigs() throws IOException {
        Path backupRoot = plugin.getDataFolder().toPath()
                .resolve("backups")
                .resolve("update-" + LocalDateTime.now().format(BACKUP_FORMAT));
        Files.createDirectories(backupRoot);
        backupFile("config.yml", backupRoot);
        backupFile("shop.yml", backupRoot);
        backupFile("leaderboard.yml", backupRoot);

        // Copies only regular files directly inside crops; subdirectories are not descended into.
        // The crops folder inside the backup is created only when there is at least one file to
        // copy.
        Path crops = plugin.getDataFolder().toPath().resolve("crops");
        if (Files.isDirectory(crops)) {
            try (Stream<Path> paths = Files.list(crops)) {
                for (Path cropPath : paths.filter(Files::isRegularFile).toList()) {
                    Path target = backupRoot.resolve("crops").resolve(cropPath.getFileName());
                    Files.createDirectories(target.getParent());
                    Files.copy(cropPath, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        return backupRoot;
    }

    /**
     * A source file that does not exist is skipped without error, so a backup can hold fewer than
     * three top-level files.
     */
    private void backupFile(String fileName, Path backupRoot) throws IOException {
        Path source = plugin.getDataFolder().toPath().resolve(fileName);
        if (Files.exists(source)) {
            Files.copy(source, backupRoot.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Builds a fresh crop file rather than editing one. Every RarityId value gets an entry even
     * when the legacy section lacks it, with defaults of enabled true, chance 0, glint false, an
     * empty lore and the rarity's display name followed by " Pumpkin".
     */
    private void migrateLegacyPumpkin(YamlConfiguration globalConfig, File target) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("enabled", globalConfig.getBoolean("pumpkin.enabled", true));
        yaml.set("display-name", "Pumpkin");
        yaml.set("block-material", Material.PUMPKIN.name());
        yaml.set("item-material", Material.PUMPKIN.name());
        yaml.set("track-player-placed-blocks", true);
        for (RarityId rarity : RarityId.values()) {
            // Maps each legacy key to the same suffix under the new root; for example
            // pumpkin.rarities.<id>.glint becomes rarities.<id>.glint in the crop file.
            String legacyBase = "pumpkin.rarities." + rarity.id();
            String base = "rarities." + rarity.id();
            yaml.set(base + ".enabled", globalConfig.getBoolean(legacyBase + ".enabled", true));
            yaml.set(base + ".chance-per-million", globalConfig.getInt(legacyBase + ".chance-per-million", 0));
            yaml.set(base + ".display-name", globalConfig.getString(legacyBase + ".display-name", rarity.displayName() + " Pumpkin"));
            yaml.set(base + ".glint", globalConfig.getBoolean(legacyBase + ".glint", false));
            yaml.set(base + ".lore", globalConfig.getStringList(legacyBase + ".lore"));
        }
        yaml.save(target);
    }

    /**
     * Fills only absent paths through setIfMissing, so values the user already set are never
     * overwritten, and saves only when at least one key was added.
     */
    private void migrateShopLayout(File shopFile, List<String> lines) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(shopFile);
        boolean changed = false;
        // Creating the empty menu section counts as a change even when no default below is needed.
        if (!yaml.isConfigurationSection("menu")) {
            yaml.createSection("menu");
            changed = true;
        }
        changed |= setIfMissing(yaml, "menu.title", "<gold>Harvest Shop <dark_gray>(Page <page>/<pages>)");
        changed |= setIfMissing(yaml, "menu.item-layout", DEFAULT_SHOP_LAYOUT);
        changed |= setIfMissing(yaml, "menu.filler.enabled", true);
        changed |= setIfMissing(yaml, "menu.filler.material", "GRAY_STAINED_GLASS_PANE");
        changed |= setIfMissing(yaml, "menu.filler.name", " ");
        changed |= setIfMissing(yaml, "menu.buttons.previous-page.material", "ARROW");
        changed |= setIfMissing(yaml, "menu.buttons.previous-page.name", "<yellow>Previous Page");
        changed |= setIfMissing(yaml, "menu.buttons.previous-page.lore", List.of("<gray>Go to page <previous_page>/<pages>"));
        changed |= setIfMissing(yaml, "menu.buttons.page-info.material", "BOOK");
        changed |= setIfMissing(yaml, "menu.buttons.page-info.name", "<gold>Page <page>/<pages>");
        changed |= setIfMissing(yaml, "menu.buttons.page-info.lore", List.of("<gray>Sell your harvest items here.", "<gray>Balance: <green><balance>"));
        changed |= setIfMissing(yaml, "menu.buttons.next-page.material", "ARROW");
        changed |= setIfMissing(yaml, "menu.buttons.next-page.name", "<yellow>Next Page");
        changed |= setIfMissing(yaml, "menu.buttons.next-page.lore", List.of("<gray>Go to page <next_page>/<pages>"));
        changed |= setIfMissing(yaml, "menu.buttons.sell-all.material", "EMERALD");
        changed |= setIfMissing(yaml, "menu.buttons.sell-all.name", "<green>Sell All");
        changed |= setIfMissing(yaml, "menu.buttons.sell-all.lore", List.of("<gray>Sellable items: <yellow><sellable_amount>", "<gray>Total value: <green><sellable_total>"));
        changed |= setIfMissing(yaml, "menu.buttons.close.material", "BARRIER");
        changed |= setIfMissing(yaml, "menu.buttons.close.name", "<red>Close");
        changed |= setIfMissing(yaml, "item-display.available.name", "<display_name> <dark_gray>- <green><price> each");
        changed |= setIfMissing(yaml, "item-display.available.lore", List.of("<gray>In your inventory: <yellow><amount>", "<gray>Click to sell all: <green><total>"));
        changed |= setIfMissing(yaml, "item-display.unavailable.name", "<gray><plain_display_name>");
        changed |= setIfMissing(yaml, "item-display.unavailable.lore", List.of("<gray>You have none of these"));
        if (changed) {
            yaml.save(shopFile);
            lines.add("Added missing shop.yml menu layout and display defaults.");
        }
    }

    /**
     * Unlike the shop migration, this one may overwrite user values: an invalid layout is
     * replaced, and known old defaults for the crop name, crop lore and all-crops lore are
     * rewritten.
     */
    private void migrateLeaderboardLayout(File leaderboardFile, List<String> lines) throws IOException {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(leaderboardFile);
        boolean changed = false;
        changed |= setIfMissing(yaml, "enabled", true);
        if (!yaml.isConfigurationSection("menu")) {
            yaml.createSection("menu");
            changed = true;
        }
        changed |= setIfMissing(yaml, "menu.title", "<dark_gray>LEADERBOARDS");
        changed |= setIfMissing(yaml, "menu.detail-title", "<gold><crop> <gray>LEADERBOARD");
        changed |= setIfMissing(yaml, "menu.item-layout", DEFAULT_LEADERBOARD_LAYOUT);
        // Runs after the layout default is filled in, so a missing layout passes; an existing
        // layout with, for example, two "x" symbols or a row of eight symbols is replaced
        // entirely.
        if (!leaderboardLayoutValid(yaml)) {
            yaml.set("menu.item-layout", DEFAULT_LEADERBOARD_LAYOUT);
            lines.add("Repaired invalid leaderboard.yml menu.item-layout with the default layout.");
            changed = true;
        }
        changed |= setIfMissing(yaml, "menu.filler.enabled", true);
        changed |= setIfMissing(yaml, "menu.filler.material", "GRAY_STAINED_GLASS_PANE");
        changed |= setIfMissing(yaml, "menu.filler.name", " ");
        changed |= setIfMissing(yaml, "menu.buttons.all-crops.material", "HAY_BLOCK");
        changed |= setIfMissing(yaml, "menu.buttons.all-crops.name", "<gold>All Crops");
        changed |= setIfMissing(yaml, "menu.buttons.all-crops.lore", List.of("<gray>View combined harvest points."));
        changed |= setIfMissing(yaml, "menu.buttons.today.material", "CLOCK");
        changed |= setIfMissing(yaml, "menu.buttons.today.name", "<yellow>Today");
        changed |= setIfMissing(yaml, "menu.buttons.today.lore", List.of("<gray>Show today's leaderboard."));
        changed |= setIfMissing(yaml, "menu.buttons.weekly.material", "PAPER");
        changed |= setIfMissing(yaml, "menu.buttons.weekly.name", "<gold>Weekly");
        changed |= setIfMissing(yaml, "menu.buttons.weekly.lore", List.of("<gray>Show this week's leaderboard."));
        changed |= setIfMissing(yaml, "menu.buttons.alltime.material", "BOOK");
        changed |= setIfMissing(yaml, "menu.buttons.alltime.name", "<aqua>All-time");
        changed |= setIfMissing(yaml, "menu.buttons.alltime.lore", List.of("<gray>Show all-time leaderboard."));
        changed |= setIfMissing(yaml, "menu.buttons.back.material", "ARROW");
        changed |= setIfMissing(yaml, "menu.buttons.back.name", "<yellow>Back");
        changed |= setIfMissing(yaml, "menu.buttons.back.lore", List.of("<gray>Return to crop list."));
        changed |= setIfMissing(yaml, "menu.buttons.info.material", "BOOK");
        changed |= setIfMissing(yaml, "menu.buttons.info.name", "<gold><status>");
        changed |= setIfMissing(yaml, "menu.buttons.info.lore", List.of("<gray>Select a crop to view rankings."));
        changed |= setIfMissing(yaml, "menu.buttons.close.material", "BARRIER");
        changed |= setIfMissing(yaml, "menu.buttons.close.name", "<red>Close");
        changed |= setIfMissing(yaml, "items.crop.name", "<gold><crop> <gray>LEADERBOARD");
        changed |= setIfMissing(yaml, "items.crop.lore", List.of("<gray>Period: <yellow><period>"));
        changed |= setIfMissing(yaml, "items.crop.line", "<gray><rank>. <gold><player> <yellow><points>");
        changed |= setIfMissing(yaml, "items.crop.empty", "<gray>No farmers recorded yet.");
        // Rewritten only when the name equals this exact old default; any other custom name is
        // kept.
        if ("<gold><crop>".equals(yaml.getString("items.crop.name"))) {
            yaml.set("items.crop.name", "<gold><crop> <gray>LEADERBOARD");
            changed = true;
        }
        // The lore must equal this two-line list exactly; a customised lore that also contains the
        // click line is left as it is.
        if (yaml.getStringList("items.crop.lore").equals(List.of("<gray>Period: <yellow><period>", "<yellow>Click to view leaderboard."))) {
            yaml.set("items.crop.lore", List.of("<gray>Period: <yellow><period>"));
            changed = true;
        }
        if (yaml.getStringList("menu.buttons.all-crops.lore").equals(List.of("<gray>View combined harvest points.", "<yellow>Click to open."))) {
            yaml.set("menu.buttons.all-crops.lore", List.of("<gray>View combined harvest points."));
            changed = true;
        }
        changed |= setIfMissing(yaml, "items.detail.name", "<gold><crop> <gray>- <yellow><period>");
        changed |= setIfMissing(yaml, "items.detail.lore", List.of("<dark_gray>Top farmers"));
        changed |= setIfMissing(yaml, "items.detail.line", "<gray><rank>. <gold><player> <yellow><points>");
        changed |= setIfMissing(yaml, "items.detail.empty", "<gray>No farmers recorded yet.");
        // Any existing crops value counts as present, whatever its type, so only an absent key
        // gets the empty map.
        changed |= setIfMissing(yaml, "crops", new LinkedHashMap<String, Object>());
        if (changed) {
            yaml.save(leaderboardFile);
            lines.add("Added missing leaderboard.yml GUI layout and template defaults.");
        }
    }

    /**
     * Lists crop files with the same case-insensitive filter as scanCrops and does nothing when
     * the directory cannot be listed.
     */
    private void removeLegacyCropKeys(List<String> lines) throws IOException {
        File cropsDirectory = new File(plugin.getDataFolder(), "crops");
        File[] files = cropsDirectory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null) {
            return;
        }
        for (File file : files) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            if (yaml.contains("requires-mature")) {
                // Setting the path to null deletes the key; each file is saved only when it held
                // the key.
                yaml.set("requires-mature", null);
                yaml.save(file);
                lines.add("Removed legacy requires-mature from " + file.getName() + ".");
            }
        }
    }

    /**
     * Valid means three to six rows, nine symbols per row, only the symbols listed below, at least
     * one "1" and exactly one "x". A missing layout reads as an empty list and fails the row-count
     * check.
     */
    private boolean leaderboardLayoutValid(YamlConfiguration yaml) {
        List<String> rows = yaml.getStringList("menu.item-layout");
        if (rows.size() < 3 || rows.size() > 6) {
            return false;
        }
        int cropSlots = 0;
        int closeSlots = 0;
        for (String row : rows) {
            List<String> symbols = parseLayoutRow(row);
            if (symbols.size() != 9) {
                return false;
            }
            for (String symbol : symbols) {
                // Any symbol outside this set fails the whole layout at once, including
                // multi-character tokens from a space-separated row.
                switch (symbol) {
                    case "0", "a", "t", "w", "l", "<", "?" -> {
                    }
                    case "1" -> cropSlots++;
                    case "x" -> closeSlots++;
                    default -> {
                        return false;
                    }
                }
            }
        }
        return cropSlots > 0 && closeSlots == 1;
    }

    /**
     * Accepts two row formats: whitespace-separated tokens when the row contains a space,
     * otherwise one symbol per character. For example "0 1 x" gives three tokens, and "000010000"
     * gives nine single-character symbols.
     */
    private List<String> parseLayoutRow(String row) {
        // Null and blank rows become an empty list, which then fails the nine-symbol check.
        String normalized = row == null ? "" : row.trim();
        if (normalized.isEmpty()) {
            return List.of();
        }
        if (normalized.contains(" ")) {
            return List.of(normalized.split("\\s+"));
        }
        List<String> symbols = new ArrayList<>();
        for (int index = 0; index < normalized.length(); index++) {
            symbols.add(String.valueOf(normalized.charAt(index)));
        }
        return symbols;
    }

    /**
     * Returns true only when it actually wrote a value, so callers can OR the results into a
     * single changed flag.
     */
    private boolean setIfMissing(YamlConfiguration yaml, String path, Object value) {
        if (yaml.contains(path)) {
            return false;
        }
        yaml.set(path, value);
        return true;
    }

    /**
     * Trims and upper-cases before lookup, so " pumpkin " resolves to PUMPKIN. Blank or unknown
     * names make valueOf throw, which is turned into null here.
     */
    private Material material(String value) {
        try {
            return Material.valueOf((value == null ? "" : value.trim()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
