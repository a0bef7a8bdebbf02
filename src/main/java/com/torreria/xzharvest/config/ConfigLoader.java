/*
 * Builds an immutable HarvestConfig from config.yml and from one YAML file per crop under crops/
 * in the plugin data folder. load() first makes sure those files exist by saving defaults,
 * migrating a legacy pumpkin section and copying bundled crop files. It then parses each crop, its
 * rarity tiers and the leaderboard, collecting every problem into one warnings list instead of
 * throwing. Whether drops may roll is decided afterwards from that list: any warning containing
 * "Drop rolls disabled" turns validForDrops off, while other warnings are informational only.
 */
package com.torreria.xzharvest.config;

import com.torreria.xzharvest.leaderboard.LeaderboardPeriod;
import com.torreria.xzharvest.rarity.RarityId;

import java.io.File;
import java.io.IOException;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigLoader {
    /**
     * Chances are integers out of one million. A single rarity must lie in 0..MAX_CHANCE, and the
     * enabled rarities of one crop together may not exceed it; for example, 600000 + 500000 =
     * 1100000 fails.
     */
    private static final int MAX_CHANCE = 1_000_000;
    /**
     * A config-version below this asks the admin to run the update command, and one above it warns
     * of an unsupported future file; neither case blocks drops.
     */
    public static final int CURRENT_CONFIG_VERSION = 2;
    /**
     * Blocks that are broken whole as a harvest, mapped to CropMechanic.BLOCK by detectMechanic.
     */
    private static final Set<Material> BLOCK_CROPS = Set.of(Material.PUMPKIN, Material.MELON);
    /**
     * Crops with a growth age, mapped to CropMechanic.AGEABLE, which also makes the crop require
     * maturity; a block-material in neither set gets its crop skipped.
     */
    private static final Set<Material> AGEABLE_CROPS = Set.of(
            Material.WHEAT,
            Material.CARROTS,
            Material.POTATOES,
            Material.BEETROOTS,
            Material.NETHER_WART,
            Material.COCOA
    );

    private final JavaPlugin plugin;

    public ConfigLoader(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public HarvestConfig load() {
        // Writes the bundled config.yml only when it is absent, then rereads from disk so edits
        // made since startup are picked up.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();
        List<String> warnings = new ArrayList<>();
        // A file without the key counts as version 1, which triggers the migrate warning.
        int configVersion = config.getInt("config-version", 1);
        if (configVersion < CURRENT_CONFIG_VERSION) {
            warnings.add("config.yml uses config-version " + configVersion + "; run /harvest update to migrate to " + CURRENT_CONFIG_VERSION + ".");
        } else if (configVersion > CURRENT_CONFIG_VERSION) {
            warnings.add("config.yml uses future config-version " + configVersion + "; this plugin supports " + CURRENT_CONFIG_VERSION + ".");
        }

        // The LinkedHashSet drops duplicate names while keeping file order; HarvestConfig
        // lowercases them later.
        Set<String> worlds = new LinkedHashSet<>(config.getStringList("allowed-worlds"));
        if (worlds.isEmpty()) {
            warnings.add("allowed-worlds must contain at least one world. Drop rolls disabled.");
        }

        // Must run before loadCrops, which only lists files already on disk.
        ensureCropFiles(config, warnings);

        List<CropDefinition> crops = loadCrops(warnings);
        boolean enabledCrop = crops.stream().anyMatch(CropDefinition::enabled);
        if (!enabledCrop) {
            warnings.add("No enabled crops were loaded from crops/*.yml. Drop rolls disabled.");
        }

        LeaderboardSettings leaderboard = loadLeaderboard(config, warnings);
        // The drop gate depends on this exact phrase, so a new warning meant to block rolls must
        // contain "Drop rolls disabled". The skip, legacy requires-mature and old-points warnings
        // lack it and leave rolls on.
        boolean validForDrops = worlds.size() > 0 && warnings.stream().noneMatch(warning -> warning.contains("Drop rolls disabled"));
        // Missing keys fall back to the literal defaults shown. The daily-top-changed cooldown is
        // raised to at least 30 seconds, so 10 becomes 30, and the audit flush interval and batch
        // size are raised to at least 1.
        return new HarvestConfig(
                config.getBoolean("enabled", true),
                config.getBoolean("debug", false),
                validForDrops,
                warnings,
                worlds,
                crops,
                new MessageSettings(
                        config.getBoolean("messages.rare-drop.enabled", true),
                        config.getString("messages.rare-drop.text", "<yellow>You harvested a <item_name><yellow>!"),
                        config.getBoolean("messages.broadcast-giant.enabled", true),
                        config.getString("messages.broadcast-giant.text", "<gold><player> harvested a <red>Giant Pumpkin<gold>!"),
                        config.getBoolean("messages.daily-top-changed.enabled", true),
                        config.getString("messages.daily-top-changed.text", "<gold><player> is now today's top Pumpkin Farmer with <yellow><points> pts<gold>!"),
                        Math.max(30, config.getInt("messages.daily-top-changed.cooldown-seconds", 300))
                ),
                leaderboard,
                new AuditSettings(
                        config.getBoolean("audit.enabled", true),
                        config.getBoolean("audit.log-rare-drops", true),
                        Math.max(1, config.getInt("audit.flush-interval-seconds", 10)),
                        Math.max(1, config.getInt("audit.max-batch-size", 100))
                ),
                new PerformanceSettings(config.getBoolean("performance.track-player-placed-pumpkins", true))
        );
    }

    /**
     * Prepares crops/ so loadCrops has something to read. If the directory cannot be created, it
     * returns at once with a disabling warning, and loadCrops then adds its own no-files warning.
     */
    private void ensureCropFiles(FileConfiguration globalConfig, List<String> warnings) {
        File cropsDirectory = new File(plugin.getDataFolder(), "crops");
        if (!cropsDirectory.exists() && !cropsDirectory.mkdirs()) {
            warnings.add("Could not create crops directory at " + cropsDirectory.getPath() + ". Drop rolls disabled.");
            return;
        }

        // pumpkin.yml gets special handling: a legacy pumpkin.rarities section in config.yml takes
        // priority over the bundled default.
        File pumpkinFile = new File(cropsDirectory, "pumpkin.yml");
        if (!pumpkinFile.exists()) {
            if (globalConfig.isConfigurationSection("pumpkin.rarities")) {
                migrateLegacyPumpkin(globalConfig, pumpkinFile, warnings);
            } else {
                saveResourceIfMissing("crops/pumpkin.yml", warnings);
            }
        }

        // Copies every bundled crop file that is missing, so a deleted bundled file comes back on
        // the next load; to turn a crop off, set enabled: false instead. If migration failed, this
        // loop copies the bundled pumpkin.yml, but the migration warning still keeps rolls off for
        // this load.
        for (String resourcePath : bundledCropResources()) {
            saveResourceIfMissing(resourcePath, warnings);
        }
    }

    /**
     * Each entry is both a path inside the plugin jar and the relative path written under the data
     * folder.
     */
    public static List<String> bundledCropResources() {
        return List.of(
                "crops/pumpkin.yml",
                "crops/wheat.yml",
                "crops/carrot.yml",
                "crops/melon.yml",
                "crops/potato.yml",
                "crops/beetroot.yml",
                "crops/nether_wart.yml",
                "crops/cocoa.yml"
        );
    }

    /**
     * Checks for the file first so a copy the admin edited is left alone. saveResource throws
     * IllegalArgumentException when the path is not packaged in the jar, and that is turned into a
     * disabling warning.
     */
    private void saveResourceIfMissing(String resourcePath, List<String> warnings) {
        File target = new File(plugin.getDataFolder(), resourcePath);
        if (target.exists()) {
            return;
        }
        try {
            plugin.saveResource(resourcePath, false);
        } catch (IllegalArgumentException exception) {
            warnings.add("Missing bundled resource '" + resourcePath + "'. Drop rolls disabled.");
        }
    }

    /**
     * Copies the old pumpkin.* keys from config.yml into a new crop file in the per-crop layout,
     * with one rarities.<id> section per RarityId. For example,
     * pumpkin.rarities.golden.chance-per-million becomes rarities.golden.chance-per-million, and
     * absent values default to enabled, chance 0, no glint and empty lore. The legacy section
     * stays in config.yml, but migration runs only while pumpkin.yml is absent, so it happens
     * once.
     */
    private void migrateLegacyPumpkin(FileConfiguration globalConfig, File target, List<String> warnings) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("enabled", globalConfig.getBoolean("pumpkin.enabled", true));
        yaml.set("display-name", "Pumpkin");
        yaml.set("block-material", Material.PUMPKIN.name());
        yaml.set("item-material", Material.PUMPKIN.name());
        // The migrated file opts in to player-placed tracking even though loadCrop defaults this
        // key to false.
        yaml.set("track-player-placed-blocks", true);

        for (RarityId rarity : RarityId.values()) {
            String legacyBase = "pumpkin.rarities." + rarity.id();
            String base = "rarities." + rarity.id();
            yaml.set(base + ".enabled", globalConfig.getBoolean(legacyBase + ".enabled", true));
            yaml.set(base + ".chance-per-million", globalConfig.getInt(legacyBase + ".chance-per-million", 0));
            yaml.set(base + ".display-name", globalConfig.getString(legacyBase + ".display-name", rarity.displayName() + " Pumpkin"));
            yaml.set(base + ".glint", globalConfig.getBoolean(legacyBase + ".glint", false));
            yaml.set(base + ".lore", globalConfig.getStringList(legacyBase + ".lore"));
        }

        try {
            yaml.save(target);
            warnings.add("Migrated legacy pumpkin rarity settings from config.yml to crops/pumpkin.yml.");
        } catch (IOException exception) {
            warnings.add("Could not migrate legacy pumpkin config to crops/pumpkin.yml: " + exception.getMessage() + ". Drop rolls disabled.");
        }
    }

    /**
     * Reads every *.yml in crops/, matching the extension case-insensitively. listFiles returns
     * null when the directory is missing or unreadable, and that is handled like an empty folder.
     */
    private List<CropDefinition> loadCrops(List<String> warnings) {
        File cropsDirectory = new File(plugin.getDataFolder(), "crops");
        File[] files = cropsDirectory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        if (files == null || files.length == 0) {
            warnings.add("No crop config files were found in crops/*.yml. Drop rolls disabled.");
            return List.of();
        }
        // Sorting by file name while ignoring case keeps the load order and warning order stable
        // across file systems. Crops that fail to load come back as null and are dropped here.
        return Arrays.stream(files)
                .sorted((left, right) -> left.getName().compareToIgnoreCase(right.getName()))
                .map(file -> loadCrop(file, warnings))
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Parses one crop file, returning null with a warning when either material is invalid or the
     * block material has no known mechanic. The id is the file name without its extension,
     * lowercased; for example, Nether_Wart.YML becomes nether_wart.
     */
    private CropDefinition loadCrop(File file, List<String> warnings) {
        String fileName = file.getName();
        String cropId = fileName.substring(0, fileName.length() - ".yml".length()).toLowerCase(Locale.ROOT);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        String cropDisplayName = yaml.getString("display-name", defaultCropDisplayName(cropId));
        // An absent key yields "", which Material.valueOf rejects, so both materials are
        // effectively required.
        Material blockMaterial = material(yaml.getString("block-material", ""), "block-material", cropId, warnings);
        Material itemMaterial = material(yaml.getString("item-material", ""), "item-material", cropId, warnings);
        if (blockMaterial == null || itemMaterial == null) {
            warnings.add("Crop '" + cropId + "' has invalid material settings. Drop rolls disabled.");
            return null;
        }
        // An unsupported material only skips this crop; its warning lacks the disabling phrase, so
        // other crops still roll.
        CropMechanic mechanic = detectMechanic(blockMaterial).orElse(null);
        if (mechanic == null) {
            warnings.add("Crop '" + cropId + "' uses unsupported block-material '" + blockMaterial.name() + "' for custom crops v1; skipping.");
            return null;
        }
        // The key itself is ignored; maturity follows from the mechanic passed below.
        if (yaml.contains("requires-mature")) {
            warnings.add("Crop '" + cropId + "' uses legacy requires-mature; maturity is now auto-detected from block-material.");
        }

        List<RarityDefinition> rarities = loadRarities(yaml, warnings, cropId, cropDisplayName, itemMaterial);
        // Disabled rarities are left out of the sum. An excessive total still returns the crop,
        // but its warning turns off rolls for every crop.
        int totalChance = rarities.stream().filter(RarityDefinition::enabled).mapToInt(RarityDefinition::chancePerMillion).sum();
        if (totalChance > MAX_CHANCE) {
            warnings.add("Crop '" + cropId + "' total enabled rarity chance is " + totalChance + ", above " + MAX_CHANCE + ". Drop rolls disabled.");
        }
        return new CropDefinition(
                cropId,
                cropDisplayName,
                blockMaterial,
                itemMaterial,
                mechanic,
                yaml.getBoolean("enabled", true),
                mechanic == CropMechanic.AGEABLE,
                yaml.getBoolean("track-player-placed-blocks", false),
                rarities
        );
    }

    /**
     * Public so other code can classify a block the same way the loader does; returns empty for
     * any material outside both sets.
     */
    public static Optional<CropMechanic> detectMechanic(Material blockMaterial) {
        if (BLOCK_CROPS.contains(blockMaterial)) {
            return Optional.of(CropMechanic.BLOCK);
        }
        if (AGEABLE_CROPS.contains(blockMaterial)) {
            return Optional.of(CropMechanic.AGEABLE);
        }
        return Optional.empty();
    }

    /**
     * Resolves a material name leniently: null counts as empty, surrounding spaces are trimmed and
     * case is ignored, so " pumpkin " gives PUMPKIN. Unknown names and the three air types get a
     * warning and null, and the caller adds the warning that disables rolls.
     */
    private Material material(String value, String path, String cropId, List<String> warnings) {
        Material material;
        try {
            material = Material.valueOf((value == null ? "" : value.trim()).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            warnings.add("Crop '" + cropId + "' has invalid " + path + " value '" + value + "'.");
            return null;
        }
        // The air types are valid enum constants, but they are refused here as crop materials.
        if (material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            warnings.add("Crop '" + cropId + "' has invalid " + path + " value '" + value + "'.");
            return null;
        }
        return material;
    }

    /**
     * Returns exactly one definition per RarityId, in both the missing-section path and the loop,
     * so later tier lookups never come back empty. Keys under rarities that match no RarityId are
     * reported but not loaded.
     */
    private List<RarityDefinition> loadRarities(YamlConfiguration config, List<String> warnings, String cropId, String cropDisplayName, Material itemMaterial) {
        ConfigurationSection section = config.getConfigurationSection("rarities");
        if (section == null) {
            warnings.add("Crop '" + cropId + "' is missing rarities. Drop rolls disabled.");
            return defaultDisabledRarities(cropId, cropDisplayName, itemMaterial);
        }

        List<RarityDefinition> definitions = new ArrayList<>();
        // getKeys(false) lists only the direct children, which are the rarity ids themselves.
        for (String key : section.getKeys(false)) {
            if (RarityId.find(key).isEmpty()) {
                warnings.add("Crop '" + cropId + "' has unknown rarity id '" + key + "'. Valid IDs are fine, golden, enchanted, giant. Drop rolls disabled.");
            }
        }
        for (RarityId rarity : RarityId.values()) {
            String base = "rarities." + rarity.id();
            if (!config.isConfigurationSection(base)) {
                warnings.add("Crop '" + cropId + "' is missing rarity section '" + rarity.id() + "'. Drop rolls disabled.");
                // A missing tier is filled with a disabled, zero-chance placeholder so the list
                // stays complete.
                definitions.add(defaultDisabledRarity(cropId, cropDisplayName, itemMaterial, rarity));
                continue;
            }
            int chance = config.getInt(base + ".chance-per-million", 0);
            // An out-of-range chance is still stored as read; only the disabling warning stops it
            // from taking effect, by turning all rolls off.
            if (chance < 0 || chance > MAX_CHANCE) {
                warnings.add("Crop '" + cropId + "' has invalid chance for rarity '" + rarity.id() + "': " + chance + ". Drop rolls disabled.");
            }
            // The default display-name joins the rarity's display name and the crop display name
            // with a space.
            definitions.add(new RarityDefinition(
                    cropId,
                    cropDisplayName,
                    itemMaterial,
                    rarity,
                    config.getBoolean(base + ".enabled", true),
                    chance,
                    config.getString(base + ".display-name", rarity.displayName() + " " + cropDisplayName),
                    config.getBoolean(base + ".glint", false),
                    config.getStringList(base + ".lore")
            ));
        }
        return List.copyOf(definitions);
    }

    /**
     * Leaderboard problems never disable drops: each invalid value falls back with a warning that
     * lacks the disabling phrase.
     */
    private LeaderboardSettings loadLeaderboard(FileConfiguration config, List<String> warnings) {
        LeaderboardPeriod defaultPeriod = LeaderboardPeriod.find(config.getString("leaderboard.default-period", "weekly"))
                .orElseGet(() -> {
                    warnings.add("Invalid leaderboard.default-period. Falling back to weekly.");
                    return LeaderboardPeriod.WEEKLY;
                });
        Set<LeaderboardPeriod> enabledPeriods = EnumSet.noneOf(LeaderboardPeriod.class);
        for (LeaderboardPeriod period : LeaderboardPeriod.values()) {
            // Every period is on unless its enabled key is explicitly false.
            if (config.getBoolean("leaderboard.periods." + period.id() + ".enabled", true)) {
                enabledPeriods.add(period);
            }
        }
        // When every period is switched off, weekly alone is forced back on.
        if (enabledPeriods.isEmpty()) {
            warnings.add("At least one leaderboard period should be enabled. Falling back to weekly.");
            enabledPeriods.add(LeaderboardPeriod.WEEKLY);
        }
        DayOfWeek weekStart;
        try {
            // The day name is case-insensitive, so "sunday" becomes SUNDAY; any other text falls
            // back to MONDAY.
            weekStart = DayOfWeek.valueOf(config.getString("leaderboard.periods.weekly.week-start", "MONDAY").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            warnings.add("Invalid leaderboard weekly week-start. Falling back to MONDAY.");
            weekStart = DayOfWeek.MONDAY;
        }
        int eligibleHarvestPoints = nonNegative(config, warnings, "leaderboard.points.eligible-pumpkin-harvested", 0);
        int fineDropPoints = nonNegative(config, warnings, "leaderboard.points.fine-drop", 1);
        int goldenDropPoints = nonNegative(config, warnings, "leaderboard.points.golden-drop", 2);
        int enchantedDropPoints = nonNegative(config, warnings, "leaderboard.points.enchanted-drop", 3);
        int giantDropPoints = nonNegative(config, warnings, "leaderboard.points.giant-drop", 4);
        // Only the exact old default set 1/25/100/500/2500 is replaced with 0/1/2/3/4. If any one
        // value differs, for example fine-drop 26, all configured values are kept as they are.
        if (eligibleHarvestPoints == 1
                && fineDropPoints == 25
                && goldenDropPoints == 100
                && enchantedDropPoints == 500
                && giantDropPoints == 2500) {
            warnings.add("Detected old leaderboard point defaults; using new rare-only 0/1/2/3/4 scoring. Update config.yml to remove this warning.");
            eligibleHarvestPoints = 0;
            fineDropPoints = 1;
            goldenDropPoints = 2;
            enchantedDropPoints = 3;
            giantDropPoints = 4;
        }
        LeaderboardPoints points = new LeaderboardPoints(
                eligibleHarvestPoints,
                fineDropPoints,
                goldenDropPoints,
                enchantedDropPoints,
                giantDropPoints
        );
        // cache-seconds and max-results are raised to at least 1, so 0 or a negative number
        // becomes 1.
        return new LeaderboardSettings(
                config.getBoolean("leaderboard.enabled", true),
                defaultPeriod,
                Math.max(1, config.getInt("leaderboard.cache-seconds", 60)),
                Math.max(1, config.getInt("leaderboard.max-results", 10)),
                points,
                enabledPeriods,
                weekStart
        );
    }

    /**
     * Zero is accepted; only a negative value is replaced by the fallback, so -5 for golden-drop
     * gives 2.
     */
    private int nonNegative(FileConfiguration config, List<String> warnings, String path, int fallback) {
        int value = config.getInt(path, fallback);
        if (value < 0) {
            warnings.add(path + " cannot be negative. Falling back to " + fallback + ".");
            return fallback;
        }
        return value;
    }

    /**
     * Used when a crop file has no rarities section at all: every tier is disabled with chance 0
     * and no lore.
     */
    private List<RarityDefinition> defaultDisabledRarities(String cropId, String cropDisplayName, Material itemMaterial) {
        List<RarityDefinition> definitions = new ArrayList<>();
        for (RarityId rarity : RarityId.values()) {
            definitions.add(defaultDisabledRarity(cropId, cropDisplayName, itemMaterial, rarity));
        }
        return List.copyOf(definitions);
    }

    private RarityDefinition defaultDisabledRarity(String cropId, String cropDisplayName, Material itemMaterial, RarityId rarity) {
        return new RarityDefinition(
                cropId,
                cropDisplayName,
                itemMaterial,
                rarity,
                false,
                0,
                rarity.displayName() + " " + cropDisplayName,
                false,
                List.of()
        );
    }

    /**
     * Title-cases the id word by word after turning hyphens into underscores, so nether_wart or
     * nether-wart becomes "Nether Wart". Empty pieces from doubled separators are skipped.
     */
    private String defaultCropDisplayName(String cropId) {
        String[] parts = cropId.replace('-', '_').split("_");
        List<String> words = new ArrayList<>();
        for (String part : parts) {
            if (!part.isBlank()) {
                words.add(part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return String.join(" ", words);
    }
}
