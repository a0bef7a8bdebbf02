/*
 * Reads shop.yml from the plugin data folder and builds an immutable snapshot of the sell shop:
 * the menu layout, the button and item display templates, and the sellable entries. The bundled
 * shop.yml is copied into the data folder first if it is not there. load parses the menu first. It
 * then walks each child of items, sending sections that have a matcher key to the legacy parser
 * and every other section to the crop-keyed parser, which resolves crops and rarities through the
 * optional HarvestConfig. Parse problems are collected in two lists that the helpers share:
 * warnings, and disabledReasons, whose emptiness decides layoutValid.
 */
package com.torreria.xzharvest.shop;

import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.rarity.RarityId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopConfig {
    private final boolean enabled;
    /**
     * True only when loadMenu recorded no disabled reason; bad or skipped items entries never
     * change it.
     */
    private final boolean layoutValid;
    private final ShopMenuConfig menu;
    private final List<ShopEntry> entries;
    private final List<String> warnings;
    /**
     * Layout problems that make the menu unusable; loadMenu also adds a matching message to
     * warnings for each one.
     */
    private final List<String> disabledReasons;

    private ShopConfig(
        boolean enabled,
        boolean layoutValid,
        ShopMenuConfig menu,
        List<ShopEntry> entries,
        List<String> warnings,
        List<String> disabledReasons
    ) {
        this.enabled = enabled;
        this.layoutValid = layoutValid;
        this.menu = menu;
        // Copies keep the snapshot unaffected by later changes to the working lists that load
        // passes in.
        this.entries = List.copyOf(entries);
        this.warnings = List.copyOf(warnings);
        this.disabledReasons = List.copyOf(disabledReasons);
    }

    /**
     * Without crop definitions, every crop-keyed entry is skipped because crop() returns empty,
     * and legacy matchers fall back to the built-in pumpkin factories.
     */
    public static ShopConfig load(JavaPlugin plugin) {
        return load(plugin, null);
    }

    /**
     * The menu is parsed before the items, so menu warnings come first in the warnings list.
     */
    public static ShopConfig load(JavaPlugin plugin, HarvestConfig harvestConfig) {
        // saveResource runs only when the file is absent, and with replace false, so an edited
        // shop.yml is kept.
        saveResourceIfMissing(plugin, "shop.yml");
        File file = new File(plugin.getDataFolder(), "shop.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        List<String> warnings = new ArrayList<>();
        List<String> disabledReasons = new ArrayList<>();
        ShopMenuConfig menu = loadMenu(yaml, warnings, disabledReasons);
        List<ShopEntry> entries = new ArrayList<>();
        ConfigurationSection section = yaml.getConfigurationSection("items");
        // A missing items section is only a warning, and layoutValid still comes from the menu;
        // available() is false here anyway because entries is empty.
        if (section == null) {
            warnings.add("shop.yml is missing the items section; shop has no sellable items.");
            return new ShopConfig(
                yaml.getBoolean("enabled", true),
                disabledReasons.isEmpty(),
                menu,
                entries,
                warnings,
                disabledReasons
            );
        }

        // Only direct children are read; each key is either a crop id or a legacy item key.
        for (String key : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(key);
            if (itemSection == null) {
                warnings.add("Shop item '" + key + "' is not a configuration section; skipping.");
                continue;
            }

            // The presence of a matcher key alone selects the legacy format.
            if (itemSection.contains("matcher")) {
                loadLegacyEntry(key, itemSection, harvestConfig, entries, warnings);
                continue;
            }

            loadCropEntries(key, itemSection, harvestConfig, entries, warnings);
        }

        return new ShopConfig(
            yaml.getBoolean("enabled", true),
            disabledReasons.isEmpty(),
            menu,
            entries,
            warnings,
            disabledReasons
        );
    }

    /**
     * A missing menu section or an empty item-layout returns the fixed six-row defaultMenu but
     * still marks the shop disabled. Otherwise every layout problem is recorded and parsing goes
     * on, so all problems are reported together, and a menu is built from whatever slots were
     * found.
     */
    private static ShopMenuConfig loadMenu(YamlConfiguration yaml, List<String> warnings, List<String> disabledReasons) {
        ConfigurationSection menuSection = yaml.getConfigurationSection("menu");
        if (menuSection == null) {
            disabledReasons.add("shop.yml menu section is missing.");
            warnings.add("shop.yml menu section is missing; shop disabled.");
            return defaultMenu(warnings);
        }

        List<String> rows = menuSection.getStringList("item-layout");
        if (rows.isEmpty()) {
            disabledReasons.add("shop.yml menu.item-layout is missing.");
            warnings.add("shop.yml menu.item-layout is missing; shop disabled.");
            return defaultMenu(warnings);
        }
        // An out-of-range row count is recorded, but the rows are still parsed and the count is
        // passed into the menu as is.
        if (rows.size() < 3 || rows.size() > 6) {
            disabledReasons.add("shop.yml menu.item-layout must contain 3-6 rows, found " + rows.size() + ".");
        }

        List<Integer> sellSlots = new ArrayList<>();
        List<Integer> fillerSlots = new ArrayList<>();
        List<Integer> previousPageSlots = new ArrayList<>();
        List<Integer> pageInfoSlots = new ArrayList<>();
        List<Integer> nextPageSlots = new ArrayList<>();
        List<Integer> sellAllSlots = new ArrayList<>();
        List<Integer> closeSlots = new ArrayList<>();
        for (int rowIndex = 0; rowIndex < rows.size(); rowIndex++) {
            List<String> symbols = parseLayoutRow(rows.get(rowIndex));
            // A row of the wrong width is skipped as a whole, so none of its slots get a role.
            if (symbols.size() != 9) {
                disabledReasons.add("shop.yml menu.item-layout row " + (rowIndex + 1) + " must contain exactly 9 symbols, found " + symbols.size() + ".");
                continue;
            }
            for (int column = 0; column < symbols.size(); column++) {
                // Slots are numbered row by row across a 9-wide inventory; for example row index
                // 2, column 4 gives 2 * 9 + 4 = 22.
                int slot = rowIndex * 9 + column;
                String symbol = symbols.get(column);
                // Tokens are matched exactly, so a multi-character token from a space-separated
                // row, such as "ab", falls to the unknown-symbol case.
                switch (symbol) {
                    case "1" -> sellSlots.add(slot);
                    case "0" -> fillerSlots.add(slot);
                    case "<" -> previousPageSlots.add(slot);
                    case "?" -> pageInfoSlots.add(slot);
                    case ">" -> nextPageSlots.add(slot);
                    case "a" -> sellAllSlots.add(slot);
                    case "x" -> closeSlots.add(slot);
                    default -> disabledReasons.add("shop.yml menu.item-layout row " + (rowIndex + 1) + " column " + (column + 1) + " has unknown symbol '" + symbol + "'.");
                }
            }
        }

        if (sellSlots.isEmpty()) {
            disabledReasons.add("shop.yml menu.item-layout must contain at least one '1' sell-entry slot.");
        }
        // Exactly one 'a' and one 'x' are required; these checks and the two below treat missing
        // and duplicated buttons as separate reasons.
        if (sellAllSlots.isEmpty()) {
            disabledReasons.add("shop.yml menu.item-layout must contain one 'a' sell-all button.");
        }
        if (closeSlots.isEmpty()) {
            disabledReasons.add("shop.yml menu.item-layout must contain one 'x' close button.");
        }
        if (sellAllSlots.size() > 1) {
            disabledReasons.add("shop.yml menu.item-layout must contain only one 'a' sell-all button, found " + sellAllSlots.size() + ".");
        }
        if (closeSlots.size() > 1) {
            disabledReasons.add("shop.yml menu.item-layout must contain only one 'x' close button, found " + closeSlots.size() + ".");
        }
        // Runs before the templates are loaded, so every layout reason appears in warnings ahead
        // of any template warning.
        for (String reason : disabledReasons) {
            warnings.add(reason + " Shop disabled.");
        }

        // Template defaults apply field by field when the filler section or its keys are absent.
        ShopButtonTemplate filler = loadTemplate(
            menuSection.getConfigurationSection("filler"),
            "menu.filler",
            Material.GRAY_STAINED_GLASS_PANE,
            " ",
            List.of(),
            warnings
        );
        ConfigurationSection buttons = menuSection.getConfigurationSection("buttons");
        return new ShopMenuConfig(
            menuSection.getString("title", "<gold>Harvest Shop <dark_gray>(Page <page>/<pages>)"),
            rows.size(),
            sellSlots,
            fillerSlots,
            previousPageSlots,
            pageInfoSlots,
            nextPageSlots,
            sellAllSlots.isEmpty() ? -1 : sellAllSlots.getFirst(),
            closeSlots.isEmpty() ? -1 : closeSlots.getFirst(),
            menuSection.getBoolean("filler.enabled", true),
            filler,
            new ShopButtonTemplates(
                loadTemplate(section(buttons, "previous-page"), "menu.buttons.previous-page", Material.ARROW, "<yellow>Previous Page", List.of("<gray>Go to page <previous_page>/<pages>"), warnings),
                loadTemplate(section(buttons, "page-info"), "menu.buttons.page-info", Material.BOOK, "<gold>Page <page>/<pages>", List.of("<gray>Sell your harvest items here.", "<gray>Balance: <green><balance>"), warnings),
                loadTemplate(section(buttons, "next-page"), "menu.buttons.next-page", Material.ARROW, "<yellow>Next Page", List.of("<gray>Go to page <next_page>/<pages>"), warnings),
                loadTemplate(section(buttons, "sell-all"), "menu.buttons.sell-all", Material.EMERALD, "<green>Sell All", List.of("<gray>Sellable items: <yellow><sellable_amount>", "<gray>Total value: <green><sellable_total>"), warnings),
                loadTemplate(section(buttons, "close"), "menu.buttons.close", Material.BARRIER, "<red>Close", List.of(), warnings)
            ),
            loadDisplayTemplates(yaml)
        );
    }

    /**
     * A fixed six-row layout: three rows of seven sell slots, with 31 and 40 kept out of the sell
     * rows for sell-all and close, and navigation at 45, 49 and 53. The sell-all button here uses
     * green dye instead of emerald.
     */
    private static ShopMenuConfig defaultMenu(List<String> warnings) {
        List<Integer> sellSlots = List.of(10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25, 28, 29, 30, 32, 33, 34, 37, 38, 39, 41, 42, 43);
        List<Integer> fillerSlots = new ArrayList<>();
        // 54 is six rows of nine. Only sell slots, 31 and 40 are excluded, so 45, 49 and 53 appear
        // in both the filler list and their button lists.
        for (int slot = 0; slot < 54; slot++) {
            if (!sellSlots.contains(slot) && slot != 31 && slot != 40) {
                fillerSlots.add(slot);
            }
        }
        return new ShopMenuConfig(
            "<gold>Harvest Shop",
            6,
            sellSlots,
            fillerSlots,
            List.of(45),
            List.of(49),
            List.of(53),
            31,
            40,
            true,
            new ShopButtonTemplate(Material.GRAY_STAINED_GLASS_PANE, " ", List.of()),
            new ShopButtonTemplates(
                new ShopButtonTemplate(Material.ARROW, "<yellow>Previous Page", List.of("<gray>Go to page <previous_page>/<pages>")),
                new ShopButtonTemplate(Material.BOOK, "<gold>Page <page>/<pages>", List.of("<gray>Sell your harvest items here.", "<gray>Balance: <green><balance>")),
                new ShopButtonTemplate(Material.ARROW, "<yellow>Next Page", List.of("<gray>Go to page <next_page>/<pages>")),
                new ShopButtonTemplate(Material.GREEN_DYE, "<green>Sell All Crops", List.of("<gray>Sellable items: <yellow><sellable_amount>", "<gray>Total value: <green><sellable_total>")),
                new ShopButtonTemplate(Material.BARRIER, "<red>Close", List.of())
            ),
            defaultDisplayTemplates()
        );
    }

    /**
     * Accepts either whitespace-separated tokens or a compact string with one character per
     * symbol: "0 1 0" and "010" both give ["0", "1", "0"]. A null or blank row gives an empty
     * list, which then fails the nine-symbol check.
     */
    private static List<String> parseLayoutRow(String row) {
        String normalized = row == null ? "" : row.trim();
        if (normalized.isEmpty()) {
            return List.of();
        }
        // A single space switches the whole row to token mode, so "01 0" becomes ["01", "0"], not
        // three symbols.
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
     * Handles a missing parent, so an absent buttons section makes every button use its defaults.
     */
    private static ConfigurationSection section(ConfigurationSection parent, String child) {
        return parent == null ? null : parent.getConfigurationSection(child);
    }

    /**
     * With no section, all defaults are used. Otherwise material, name and lore each fall back on
     * their own. An unknown material is reported and replaced by the default, and a lore key set
     * to an empty list stays empty instead of taking the default lore.
     */
    private static ShopButtonTemplate loadTemplate(
        ConfigurationSection section,
        String path,
        Material defaultMaterial,
        String defaultName,
        List<String> defaultLore,
        List<String> warnings
    ) {
        Material material = defaultMaterial;
        if (section != null) {
            // A missing material key defaults to the default material's own name, which always
            // parses back to that material.
            String configuredMaterial = section.getString("material", defaultMaterial.name());
            Material parsed = Material.matchMaterial(configuredMaterial == null ? "" : configuredMaterial);
            if (parsed == null) {
                warnings.add("shop.yml " + path + ".material has unknown material '" + configuredMaterial + "'; using " + defaultMaterial.name() + ".");
            } else {
                material = parsed;
            }
        }
        return new ShopButtonTemplate(
            material,
            section == null ? defaultName : section.getString("name", defaultName),
            section != null && section.contains("lore") ? section.getStringList("lore") : defaultLore
        );
    }

    /**
     * Each of available and unavailable falls back on its own, so defining only one of them keeps
     * the defaults for the other.
     */
    private static ShopDisplayTemplates loadDisplayTemplates(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("item-display");
        if (section == null) {
            return defaultDisplayTemplates();
        }
        return new ShopDisplayTemplates(
            loadDisplayTemplate(
                section.getConfigurationSection("available"),
                "<display_name> <dark_gray>- <green><price> each",
                List.of("<gray>In your inventory: <yellow><amount>", "<gray>Click to sell all: <green><total>")
            ),
            loadDisplayTemplate(section.getConfigurationSection("unavailable"), "<gray><plain_display_name>", List.of("<gray>You have none of these"))
        );
    }

    /**
     * Same precedence as loadTemplate, without a material: a present lore key wins even when it is
     * empty.
     */
    private static ShopDisplayTemplate loadDisplayTemplate(ConfigurationSection section, String defaultName, List<String> defaultLore) {
        return new ShopDisplayTemplate(
            section == null ? defaultName : section.getString("name", defaultName),
            section != null && section.contains("lore") ? section.getStringList("lore") : defaultLore
        );
    }

    private static ShopDisplayTemplates defaultDisplayTemplates() {
        return new ShopDisplayTemplates(
            new ShopDisplayTemplate("<display_name> <dark_gray>- <green><price> each", List.of("<gray>In your inventory: <yellow><amount>", "<gray>Click to sell all: <green><total>")),
            new ShopDisplayTemplate("<gray><plain_display_name>", List.of("<gray>You have none of these"))
        );
    }

    /**
     * Each child of a crop section is a sale key, either "vanilla" or a rarity id, and each gives
     * at most one entry keyed cropId_saleKey; for example items.pumpkin.vanilla becomes
     * "pumpkin_vanilla".
     */
    private static void loadCropEntries(
        String cropId,
        ConfigurationSection cropSection,
        HarvestConfig harvestConfig,
        List<ShopEntry> entries,
        List<String> warnings
    ) {
        Optional<CropDefinition> crop = crop(harvestConfig, cropId);
        // This also covers a null harvestConfig, in which case the whole crop section is skipped
        // with a single warning.
        if (crop.isEmpty()) {
            warnings.add("shop.yml items." + cropId + " has no matching crops/" + cropId + ".yml definition; skipping.");
            return;
        }

        for (String saleKey : cropSection.getKeys(false)) {
            String path = saleKey + ".";
            // Disabled sale keys are skipped without a warning.
            if (!cropSection.getBoolean(path + "enabled", true)) {
                continue;
            }

            // A missing price reads as -1.0, so an absent price and a non-positive price both get
            // the invalid-price warning; a scalar child with no price key lands here too.
            double price = cropSection.getDouble(path + "price", -1.0D);
            if (price <= 0.0D) {
                warnings.add("Shop item '" + cropId + "." + saleKey + "' has invalid price " + price + "; skipping.");
                continue;
            }

            Optional<ShopItemMatcher> matcher = parseCropSaleKey(crop.get(), saleKey);
            if (matcher.isEmpty()) {
                warnings.add("shop.yml items." + cropId + "." + saleKey + " has no matching crop rarity; skipping.");
                continue;
            }

            // When not set, the display name and glint come from the crop's rarity definition, or
            // from the crop itself for non-rarity keys.
            String displayName = cropSection.getString(path + "display-name", defaultDisplayName(crop.get(), saleKey));
            boolean glint = cropSection.getBoolean(path + "glint", defaultGlint(crop.get(), saleKey));
            entries.add(new ShopEntry(cropId + "_" + saleKey, cropId, displayName, price, glint, matcher.get()));
        }
    }

    private static void loadLegacyEntry(
        String key,
        ConfigurationSection itemSection,
        HarvestConfig harvestConfig,
        List<ShopEntry> entries,
        List<String> warnings
    ) {
        // The deprecation warning is added before the enabled check, so a disabled legacy entry
        // still reports it.
        warnings.add("Shop item '" + key + "' uses legacy matcher format; use crop-keyed shop.yml entries instead.");
        if (!itemSection.getBoolean("enabled", true)) {
            return;
        }

        // The price is checked before the matcher, so an entry with both a bad price and a bad
        // matcher reports only the price.
        double price = itemSection.getDouble("price", -1.0D);
        if (price <= 0.0D) {
            warnings.add("Shop item '" + key + "' has invalid price " + price + "; skipping.");
            return;
        }

        Optional<ShopItemMatcher> matcher = parseLegacyMatcher(itemSection.getString("matcher", ""), harvestConfig);
        if (matcher.isEmpty()) {
            warnings.add("Shop item '" + key + "' has invalid matcher; use crop-keyed shop.yml entries.");
            return;
        }

        String displayName = itemSection.getString("display-name", defaultDisplayName(key));
        // When glint is not set, it is on for rare matchers and off for vanilla ones.
        boolean glint = itemSection.getBoolean("glint", matcher.get().type() == ShopItemMatcher.Type.RARE);
        entries.add(new ShopEntry(key, matcher.get().cropId(), displayName, price, glint, matcher.get()));
    }

    /**
     * The key is matched case-insensitively after trimming. A rarity key counts only if
     * RarityId.find knows it and the crop defines that rarity.
     */
    private static Optional<ShopItemMatcher> parseCropSaleKey(CropDefinition crop, String saleKey) {
        String normalized = saleKey == null ? "" : saleKey.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("vanilla")) {
            return Optional.of(ShopItemMatcher.vanilla(crop.id(), crop.itemMaterial()));
        }

        Optional<RarityId> rarity = RarityId.find(normalized);
        if (rarity.isEmpty() || crop.rarity(rarity.get()).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(ShopItemMatcher.rare(crop.id(), crop.itemMaterial(), rarity.get()));
    }

    /**
     * Legacy matchers only describe pumpkins. "vanilla-pumpkin" or a rarity id uses the configured
     * pumpkin crop when there is one, and otherwise the built-in pumpkin factory methods; any
     * other value gives empty.
     */
    private static Optional<ShopItemMatcher> parseLegacyMatcher(String value, HarvestConfig harvestConfig) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("vanilla-pumpkin")) {
            return crop(harvestConfig, "pumpkin")
                .map(crop -> ShopItemMatcher.vanilla(crop.id(), crop.itemMaterial()))
                .or(() -> Optional.of(ShopItemMatcher.vanillaPumpkin()));
        }

        return RarityId.find(normalized)
            .map(rarity -> crop(harvestConfig, "pumpkin")
                .map(crop -> ShopItemMatcher.rare(crop.id(), crop.itemMaterial(), rarity))
                .orElseGet(() -> ShopItemMatcher.rarePumpkin(rarity)));
    }

    /**
     * A null harvestConfig is treated as having no crops.
     */
    private static Optional<CropDefinition> crop(HarvestConfig harvestConfig, String cropId) {
        if (harvestConfig == null) {
            return Optional.empty();
        }
        return harvestConfig.crop(cropId);
    }

    /**
     * For a rarity key, this uses the rarity's display name, falling back to saleKey_cropId with
     * underscores turned into spaces when the crop lacks that rarity. For any other key, such as
     * "vanilla", it uses the crop's display name.
     */
    private static String defaultDisplayName(CropDefinition crop, String saleKey) {
        Optional<RarityId> rarity = RarityId.find(saleKey);
        if (rarity.isPresent()) {
            return crop.rarity(rarity.get())
                .map(definition -> definition.displayName())
                .orElse(defaultDisplayName(saleKey + "_" + crop.id()));
        }
        return crop.displayName();
    }

    /**
     * Non-rarity keys and rarities the crop does not define default to no glint.
     */
    private static boolean defaultGlint(CropDefinition crop, String saleKey) {
        Optional<RarityId> rarity = RarityId.find(saleKey);
        if (rarity.isEmpty()) {
            return false;
        }
        return crop.rarity(rarity.get()).map(definition -> definition.glint()).orElse(false);
    }

    /**
     * Turns a key into a readable name; for example "golden_pumpkin" becomes "golden pumpkin".
     */
    private static String defaultDisplayName(String key) {
        return key.replace('_', ' ');
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean layoutValid() {
        return layoutValid;
    }

    public ShopMenuConfig menu() {
        return menu;
    }

    public List<ShopEntry> entries() {
        return entries;
    }

    public List<String> warnings() {
        return warnings;
    }

    public List<String> disabledReasons() {
        return disabledReasons;
    }

    /**
     * The enabled flag, layout validity and having at least one entry are checked separately, and
     * all three must hold.
     */
    public boolean available() {
        return enabled && layoutValid && !entries.isEmpty();
    }

    private static void saveResourceIfMissing(JavaPlugin plugin, String resource) {
        File target = new File(plugin.getDataFolder(), resource);
        if (!target.exists()) {
            plugin.saveResource(resource, false);
        }
    }
}
