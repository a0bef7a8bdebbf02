/*
 * Loads leaderboard.yml into an immutable settings object. If the file is absent, the plugin's
 * bundled copy is saved first. The menu layout grid is turned into slot lists, one per symbol, and
 * button and item templates are read with built-in defaults as fallbacks. Per-crop overrides are
 * checked against the harvest configuration. Layout problems go into disabledReasons, and
 * layoutValid is true only when that list is empty. Every problem is also reported in warnings.
 * available() needs both the enabled flag and a valid layout, and sortedCrops orders the enabled
 * crops by override priority.
 */
package com.torreria.xzharvest.leaderboard;

import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.HarvestConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LeaderboardConfig {

    /**
     * Six rows of nine symbols used when the menu section or its layout is missing. It yields 19
     * crop slots and one close button at slot 40 (row index 4, column index 4).
     */
    private static final List<String> DEFAULT_LAYOUT = List.of(
        "0 0 0 0 0 0 0 0 0",
        "0 1 1 1 1 1 1 1 0",
        "0 1 1 1 a 1 1 1 0",
        "0 1 1 1 ? 1 1 1 0",
        "0 0 0 < x 0 0 0 0",
        "0 0 0 t w l 0 0 0"
    );

    private final boolean enabled;
    /**
     * True only when loadMenu recorded no disabled reason; a fallback default menu still counts as
     * invalid.
     */
    private final boolean layoutValid;
    private final LeaderboardMenuConfig menu;
    /**
     * Keyed by lower-cased crop id; cropOverride lower-cases its argument to match.
     */
    private final Map<String, LeaderboardCropOverride> cropOverrides;
    /**
     * Human-readable problems from loading, including each disabled reason with a suffix added.
     */
    private final List<String> warnings;
    /**
     * Each reason here makes the GUI unavailable.
     */
    private final List<String> disabledReasons;

    private LeaderboardConfig(
        boolean enabled,
        boolean layoutValid,
        LeaderboardMenuConfig menu,
        Map<String, LeaderboardCropOverride> cropOverrides,
        List<String> warnings,
        List<String> disabledReasons
    ) {
        this.enabled = enabled;
        this.layoutValid = layoutValid;
        this.menu = menu;
        // Unmodifiable copies, so callers cannot change the loaded settings through the returned
        // collections.
        this.cropOverrides = Map.copyOf(cropOverrides);
        this.warnings = List.copyOf(warnings);
        this.disabledReasons = List.copyOf(disabledReasons);
    }

    /**
     * The menu is parsed before the crop overrides; both append to the same warnings list. If
     * harvestConfig is null, override ids are accepted without being checked against known crops.
     */
    public static LeaderboardConfig load(JavaPlugin plugin, HarvestConfig harvestConfig) {
        saveResourceIfMissing(plugin, "leaderboard.yml");
        File file = new File(plugin.getDataFolder(), "leaderboard.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        List<String> warnings = new ArrayList<>();
        List<String> disabledReasons = new ArrayList<>();
        LeaderboardMenuConfig menu = loadMenu(yaml, warnings, disabledReasons);
        Map<String, LeaderboardCropOverride> cropOverrides = loadCropOverrides(yaml, warnings, harvestConfig);
        return new LeaderboardConfig(
            yaml.getBoolean("enabled", true),
            disabledReasons.isEmpty(),
            menu,
            cropOverrides,
            warnings,
            disabledReasons
        );
    }

    private static LeaderboardMenuConfig loadMenu(
        YamlConfiguration yaml,
        List<String> warnings,
        List<String> disabledReasons
    ) {
        ConfigurationSection menuSection = yaml.getConfigurationSection("menu");
        // The default menu only keeps menu() non-null. Because a reason was recorded, layoutValid
        // ends up false and the GUI stays unavailable.
        if (menuSection == null) {
            disabledReasons.add("leaderboard.yml menu section is missing.");
            warnings.add("leaderboard.yml menu section is missing; leaderboard GUI disabled.");
            return defaultMenu();
        }
        List<String> rows = menuSection.getStringList("item-layout");
        // An absent or non-list item-layout both give an empty list here.
        if (rows.isEmpty()) {
            disabledReasons.add("leaderboard.yml menu.item-layout is missing.");
            warnings.add("leaderboard.yml menu.item-layout is missing; leaderboard GUI disabled.");
            return defaultMenu();
        }
        // Parsing continues after a bad row count, so every other layout problem is reported at
        // the same time.
        if (rows.size() < 3 || rows.size() > 6) {
            disabledReasons.add("leaderboard.yml menu.item-layout must contain 3-6 rows, found " + rows.size() + '.');
        }

        // parseLayout appends its own per-row and per-symbol reasons to the same list before the
        // checks below.
        LayoutSlots slots = parseLayout(rows, disabledReasons);
        if (slots.cropSlots.isEmpty()) {
            disabledReasons.add("leaderboard.yml menu.item-layout must contain at least one '1' crop-entry slot.");
        }
        if (slots.closeSlots.isEmpty()) {
            disabledReasons.add("leaderboard.yml menu.item-layout must contain one 'x' close button.");
        }
        // A close slot is still chosen from the first 'x', but the extra buttons make the layout
        // invalid.
        if (slots.closeSlots.size() > 1) {
            disabledReasons.add("leaderboard.yml menu.item-layout must contain only one 'x' close button, found "
                + slots.closeSlots.size() + '.');
        }
        // Each disabled reason is copied into warnings with the suffix; the contains check keeps
        // identical reasons from being listed twice.
        for (String reason : disabledReasons) {
            if (!warnings.contains(reason + " Leaderboard GUI disabled.")) {
                warnings.add(reason + " Leaderboard GUI disabled.");
            }
        }

        // May be null; section() then returns null for each button, and that button falls back
        // wholly to its defaults.
        ConfigurationSection buttons = menuSection.getConfigurationSection("buttons");
        // Only the look of the filler is read here; whether it is drawn comes from filler.enabled
        // below.
        LeaderboardButtonTemplate filler = loadTemplate(menuSection.getConfigurationSection("filler"),
            "menu.filler", Material.GRAY_STAINED_GLASS_PANE, " ", List.of(), false, warnings);
        // The menu is built even when the layout is invalid. The row count is taken straight from
        // the config, and the close slot is -1 when no 'x' was found.
        return new LeaderboardMenuConfig(
            menuSection.getString("title", "<dark_gray>LEADERBOARDS"),
            menuSection.getString("detail-title", "<gold><crop> <gray>LEADERBOARD"),
            rows.size(),
            slots.cropSlots,
            slots.fillerSlots,
            slots.allCropsSlots,
            slots.todaySlots,
            slots.weeklySlots,
            slots.alltimeSlots,
            slots.backSlots,
            slots.infoSlots,
            slots.closeSlots.isEmpty() ? -1 : slots.closeSlots.getFirst(),
            menuSection.getBoolean("filler.enabled", true),
            filler,
            new LeaderboardButtonTemplates(
                loadTemplate(section(buttons, "all-crops"), "menu.buttons.all-crops", Material.HAY_BLOCK,
                    "<gold>All Crops", List.of("<gray>View combined harvest points."), false, warnings),
                loadTemplate(section(buttons, "today"), "menu.buttons.today", Material.CLOCK,
                    "<yellow>Today", List.of("<gray>Show today's leaderboard."), false, warnings),
                loadTemplate(section(buttons, "weekly"), "menu.buttons.weekly", Material.PAPER,
                    "<gold>Weekly", List.of("<gray>Show this week's leaderboard."), false, warnings),
                loadTemplate(section(buttons, "alltime"), "menu.buttons.alltime", Material.BOOK,
                    "<aqua>All-time", List.of("<gray>Show all-time leaderboard."), false, warnings),
                loadTemplate(section(buttons, "back"), "menu.buttons.back", Material.ARROW,
                    "<yellow>Back", List.of("<gray>Return to crop list."), false, warnings),
                loadTemplate(section(buttons, "info"), "menu.buttons.info", Material.BOOK,
                    "<gold><status>", List.of("<gray>Select a crop to view rankings."), false, warnings),
                loadTemplate(section(buttons, "close"), "menu.buttons.close", Material.BARRIER,
                    "<red>Close", List.of(), false, warnings)
            ),
            loadItemTemplate(yaml.getConfigurationSection("items.crop"), "<gold><crop> <gray>LEADERBOARD",
                List.of("<gray>Period: <yellow><period>"), "<gray><rank>. <gold><player> <yellow><points>",
                "<gray>No farmers recorded yet."),
            loadItemTemplate(yaml.getConfigurationSection("items.detail"), "<gold><crop> <gray>- <yellow><period>",
                List.of("<dark_gray>Top farmers"), "<gray><rank>. <gold><player> <yellow><points>",
                "<gray>No farmers recorded yet.")
        );
    }

    /**
     * Slots are numbered row-major across nine columns. For example, row index 2 and column index
     * 4 give slot 2*9+4 = 22. A row with the wrong symbol count adds nothing but still uses up its
     * index, so later rows keep their positions.
     */
    private static LayoutSlots parseLayout(List<String> rows, List<String> disabledReasons) {
        List<Integer> cropSlots = new ArrayList<>();
        List<Integer> fillerSlots = new ArrayList<>();
        List<Integer> allCropsSlots = new ArrayList<>();
        List<Integer> todaySlots = new ArrayList<>();
        List<Integer> weeklySlots = new ArrayList<>();
        List<Integer> alltimeSlots = new ArrayList<>();
        List<Integer> backSlots = new ArrayList<>();
        List<Integer> infoSlots = new ArrayList<>();
        List<Integer> closeSlots = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<String> symbols = parseLayoutRow(rows.get(rowIndex));
            if (symbols.size() != 9) {
                disabledReasons.add("leaderboard.yml menu.item-layout row " + (rowIndex + 1)
                    + " must contain exactly 9 symbols, found " + symbols.size() + '.');
                continue;
            }
            for (int column = 0; column < symbols.size(); column++) {
                int slot = rowIndex * 9 + column;
                String symbol = symbols.get(column);
                switch (symbol) {
                    case "1" -> cropSlots.add(slot);
                    case "0" -> fillerSlots.add(slot);
                    case "a" -> allCropsSlots.add(slot);
                    case "t" -> todaySlots.add(slot);
                    case "w" -> weeklySlots.add(slot);
                    case "l" -> alltimeSlots.add(slot);
                    case "<" -> backSlots.add(slot);
                    case "?" -> infoSlots.add(slot);
                    case "x" -> closeSlots.add(slot);
                    // An unknown symbol takes no slot and invalidates the layout; a
                    // multi-character token from a spaced row lands here too.
                    default -> disabledReasons.add("leaderboard.yml menu.item-layout row " + (rowIndex + 1)
                        + " column " + (column + 1) + " has unknown symbol '" + symbol + "'.");
                }
            }
        }
        return new LayoutSlots(cropSlots, fillerSlots, allCropsSlots, todaySlots, weeklySlots, alltimeSlots,
            backSlots, infoSlots, closeSlots);
    }

    /**
     * Accepts two forms. "0 1 1" splits on runs of whitespace into tokens, while "011" gives one
     * symbol per character. The spaced form is chosen only when a plain space is present. A null
     * or blank row gives zero symbols, which the caller reports as a wrong count.
     */
    private static List<String> parseLayoutRow(String row) {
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
     * Reads optional per-crop display overrides. Entries that are not sections, or that match no
     * known crop, are skipped with a warning. Ids that differ only in case collapse to one key,
     * and the later one iterated replaces the earlier.
     */
    private static Map<String, LeaderboardCropOverride> loadCropOverrides(
        YamlConfiguration yaml,
        List<String> warnings,
        HarvestConfig harvestConfig
    ) {
        Map<String, LeaderboardCropOverride> overrides = new HashMap<>();
        ConfigurationSection crops = yaml.getConfigurationSection("crops");
        if (crops == null) {
            return overrides;
        }
        for (String cropId : crops.getKeys(false)) {
            ConfigurationSection section = crops.getConfigurationSection(cropId);
            if (section == null) {
                warnings.add("leaderboard.yml crops." + cropId + " is not a section; skipping.");
                continue;
            }
            String normalized = cropId.toLowerCase(Locale.ROOT);
            if (harvestConfig != null && harvestConfig.crop(normalized).isEmpty()) {
                warnings.add("leaderboard.yml crops." + cropId + " has no matching crop definition; skipping override.");
                continue;
            }
            Optional<Material> material = Optional.empty();
            // A material that is present but invalid leaves the Optional empty and adds a warning;
            // it is not a reason to disable.
            if (section.contains("material")) {
                material = parseMaterial(section.getString("material", ""), "crops." + cropId + ".material", warnings);
            }
            Optional<List<String>> lore = section.contains("lore")
                ? Optional.of(section.getStringList("lore"))
                : Optional.empty();
            // Each field is present only when its key exists, so absent keys leave the caller to
            // apply its own default.
            overrides.put(normalized, new LeaderboardCropOverride(
                material,
                optionalString(section, "name"),
                lore,
                section.contains("glint") ? Optional.of(section.getBoolean("glint")) : Optional.empty(),
                section.contains("priority") ? Optional.of(section.getInt("priority")) : Optional.empty()
            ));
        }
        return overrides;
    }

    /**
     * Separates an absent key from a present one; a present key whose string value is null still
     * gives an empty result.
     */
    private static Optional<String> optionalString(ConfigurationSection section, String path) {
        if (!section.contains(path)) {
            return Optional.empty();
        }
        return Optional.ofNullable(section.getString(path));
    }

    /**
     * Builds one button. A null section gives all defaults. An invalid material logs a warning and
     * falls back to defaultMaterial, and each other field falls back on its own when its key is
     * missing.
     */
    private static LeaderboardButtonTemplate loadTemplate(
        ConfigurationSection section,
        String path,
        Material defaultMaterial,
        String defaultName,
        List<String> defaultLore,
        boolean defaultGlint,
        List<String> warnings
    ) {
        Material material = defaultMaterial;
        if (section != null && section.contains("material")) {
            material = parseMaterial(section.getString("material", ""), path + ".material", warnings)
                .orElse(defaultMaterial);
        }
        return new LeaderboardButtonTemplate(
            material,
            section == null ? defaultName : section.getString("name", defaultName),
            section != null && section.contains("lore") ? section.getStringList("lore") : defaultLore,
            section == null ? defaultGlint : section.getBoolean("glint", defaultGlint)
        );
    }

    /**
     * A null value is matched as an empty string, which matches nothing. The air variants are
     * rejected as well, because they cannot be shown as an item.
     */
    private static Optional<Material> parseMaterial(String value, String path, List<String> warnings) {
        Material material = Material.matchMaterial(value == null ? "" : value);
        if (material == null || material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
            warnings.add("leaderboard.yml " + path + " has unknown material '" + value + "'; using default.");
            return Optional.empty();
        }
        return Optional.of(material);
    }

    /**
     * Same per-field fallback as loadTemplate, without a material. The line text is used per
     * ranked entry, and the empty text when there are none.
     */
    private static LeaderboardItemTemplate loadItemTemplate(
        ConfigurationSection section,
        String defaultName,
        List<String> defaultLore,
        String defaultLine,
        String defaultEmptyLine
    ) {
        return new LeaderboardItemTemplate(
            section == null ? defaultName : section.getString("name", defaultName),
            section != null && section.contains("lore") ? section.getStringList("lore") : defaultLore,
            section == null ? defaultLine : section.getString("line", defaultLine),
            section == null ? defaultEmptyLine : section.getString("empty", defaultEmptyLine)
        );
    }

    /**
     * Uses the same defaults as loadMenu. Layout errors are discarded into a throwaway list
     * because DEFAULT_LAYOUT is fixed. getFirst relies on that layout containing exactly one 'x'.
     */
    private static LeaderboardMenuConfig defaultMenu() {
        LayoutSlots slots = parseLayout(DEFAULT_LAYOUT, new ArrayList<>());
        return new LeaderboardMenuConfig(
            "<dark_gray>LEADERBOARDS",
            "<gold><crop> <gray>LEADERBOARD",
            DEFAULT_LAYOUT.size(),
            slots.cropSlots,
            slots.fillerSlots,
            slots.allCropsSlots,
            slots.todaySlots,
            slots.weeklySlots,
            slots.alltimeSlots,
            slots.backSlots,
            slots.infoSlots,
            slots.closeSlots.getFirst(),
            true,
            new LeaderboardButtonTemplate(Material.GRAY_STAINED_GLASS_PANE, " ", List.of(), false),
            new LeaderboardButtonTemplates(
                new LeaderboardButtonTemplate(Material.HAY_BLOCK, "<gold>All Crops", List.of("<gray>View combined harvest points."), false),
                new LeaderboardButtonTemplate(Material.CLOCK, "<yellow>Today", List.of("<gray>Show today's leaderboard."), false),
                new LeaderboardButtonTemplate(Material.PAPER, "<gold>Weekly", List.of("<gray>Show this week's leaderboard."), false),
                new LeaderboardButtonTemplate(Material.BOOK, "<aqua>All-time", List.of("<gray>Show all-time leaderboard."), false),
                new LeaderboardButtonTemplate(Material.ARROW, "<yellow>Back", List.of("<gray>Return to crop list."), false),
                new LeaderboardButtonTemplate(Material.BOOK, "<gold><status>", List.of("<gray>Select a crop to view rankings."), false),
                new LeaderboardButtonTemplate(Material.BARRIER, "<red>Close", List.of(), false)
            ),
            new LeaderboardItemTemplate("<gold><crop> <gray>LEADERBOARD", List.of("<gray>Period: <yellow><period>"), "<gray><rank>. <gold><player> <yellow><points>", "<gray>No farmers recorded yet."),
            new LeaderboardItemTemplate("<gold><crop> <gray>- <yellow><period>", List.of("<dark_gray>Top farmers"), "<gray><rank>. <gold><player> <yellow><points>", "<gray>No farmers recorded yet.")
        );
    }

    /**
     * Null-tolerant child lookup, so a missing buttons section simply gives null templates.
     */
    private static ConfigurationSection section(ConfigurationSection parent, String child) {
        return parent == null ? null : parent.getConfigurationSection(child);
    }

    /**
     * Sorts ascending by override priority, with 1000 when there is no override or no priority,
     * then by id. For example, a crop with priority 5 comes before any unprioritised crop, and two
     * unprioritised crops fall into id order.
     */
    public List<CropDefinition> sortedCrops(HarvestConfig harvestConfig) {
        return harvestConfig.enabledCrops().stream()
            .sorted(Comparator.comparingInt((CropDefinition crop) -> cropOverrides
                .getOrDefault(crop.id(), emptyOverride()).priority().orElse(1000))
                .thenComparing(CropDefinition::id))
            .toList();
    }

    /**
     * A fresh all-empty override, so every field falls back to the caller's defaults.
     */
    private static LeaderboardCropOverride emptyOverride() {
        return new LeaderboardCropOverride(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Never returns null; an unknown id gives an all-empty override.
     */
    public LeaderboardCropOverride cropOverride(String cropId) {
        return cropOverrides.getOrDefault(cropId.toLowerCase(Locale.ROOT), emptyOverride());
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean layoutValid() {
        return layoutValid;
    }

    public LeaderboardMenuConfig menu() {
        return menu;
    }

    public List<String> warnings() {
        return warnings;
    }

    public List<String> disabledReasons() {
        return disabledReasons;
    }

    /** True when the GUI can be opened. */
    public boolean available() {
        return enabled && layoutValid;
    }

    /**
     * Copies the bundled resource only when no file exists, so edits to an existing file are kept.
     */
    private static void saveResourceIfMissing(JavaPlugin plugin, String resource) {
        File target = new File(plugin.getDataFolder(), resource);
        if (!target.exists()) {
            plugin.saveResource(resource, false);
        }
    }

    /**
     * Slot indexes for each layout symbol, in row-major order.
     */
    private record LayoutSlots(
        List<Integer> cropSlots,
        List<Integer> fillerSlots,
        List<Integer> allCropsSlots,
        List<Integer> todaySlots,
        List<Integer> weeklySlots,
        List<Integer> alltimeSlots,
        List<Integer> backSlots,
        List<Integer> infoSlots,
        List<Integer> closeSlots
    ) { }
}
