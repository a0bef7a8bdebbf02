/*
 * Starts the harvest plugin on top of XzCore. onEnable writes any missing resource files, loads
 * the configs, migrates and copies the database tables, and refills the placed-block cache. It
 * then wires the item, audit, shop, leaderboard and listener components and starts a repeating
 * audit flush. Configs sit in volatile fields and are handed to components as method references
 * such as this::config, so a reload that swaps a field is seen on each reader's next call. A
 * successful audit flush clears the leaderboard cache and may broadcast a change of daily leader.
 * onDisable cancels tasks, drains the audit queue with a time limit and clears most references.
 */
package com.torreria.xzharvest;

import com.torreria.xzcore.XzCore;
import com.torreria.xzcore.api.XzCoreApi;
import com.torreria.xzcore.api.XzDataStatus;
import com.torreria.xzcore.api.XzDatabaseService;
import com.torreria.xzharvest.audit.AuditRepository;
import com.torreria.xzharvest.audit.AuditService;
import com.torreria.xzharvest.command.XzHarvestCommand;
import com.torreria.xzharvest.config.ConfigLoader;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.config.MiniText;
import com.torreria.xzharvest.db.CreateHarvestTablesMigration;
import com.torreria.xzharvest.db.CreateShopSaleAuditMigration;
import com.torreria.xzharvest.integration.VaultHook;
import com.torreria.xzharvest.integration.XzHarvestPlaceholderExpansion;
import com.torreria.xzharvest.item.HarvestItemFactory;
import com.torreria.xzharvest.item.HarvestItemInspector;
import com.torreria.xzharvest.item.HarvestItemKeys;
import com.torreria.xzharvest.leaderboard.LeaderboardConfig;
import com.torreria.xzharvest.leaderboard.LeaderboardGUI;
import com.torreria.xzharvest.leaderboard.LeaderboardService;
import com.torreria.xzharvest.listener.CropHarvestListener;
import com.torreria.xzharvest.listener.CropPlaceListener;
import com.torreria.xzharvest.placed.PlacedBlockRepository;
import com.torreria.xzharvest.placed.PlacedBlockTracker;
import com.torreria.xzharvest.rarity.RarityRoller;
import com.torreria.xzharvest.shop.SellHandler;
import com.torreria.xzharvest.shop.ShopConfig;
import com.torreria.xzharvest.shop.ShopGUI;
import com.torreria.xzharvest.shop.ShopSaleAuditRepository;
import com.torreria.xzharvest.update.ConfigUpdateService;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Main plugin class: its public accessors give commands and integrations the components built
 * during onEnable, and most of them return null once onDisable has run.
 */
public final class XzHarvestPlugin extends JavaPlugin {

    private XzCoreApi core;
    private XzDatabaseService database;
    private ConfigLoader configLoader;
    /**
     * Written by reloadHarvest and read through suppliers, possibly from async flush work;
     * volatile makes each reader see the latest assigned config object.
     */
    private volatile HarvestConfig config;
    private PlacedBlockTracker placedBlockTracker;
    private AuditRepository auditRepository;
    private AuditService auditService;
    private LeaderboardService leaderboardService;
    private volatile LeaderboardConfig leaderboardConfig;
    private LeaderboardGUI leaderboardGUI;
    private HarvestItemFactory itemFactory;
    private HarvestItemInspector itemInspector;
    private volatile ShopConfig shopConfig;
    private VaultHook vaultHook;
    private SellHandler sellHandler;
    private ShopGUI shopGUI;
    private ConfigUpdateService configUpdateService;
    /**
     * Handle to the repeating flush scheduler; reloadHarvest replaces it so that a changed flush
     * interval takes effect.
     */
    private BukkitTask flushTask;
    /**
     * Typed as Object so no field of this class names a PlaceholderAPI type; it is non-null only
     * after register() has returned true.
     */
    private Object placeholderExpansion;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Bukkit's saveResource with replace set to false logs a warning when the file already
        // exists, so the existence check skips it for files that were kept.
        saveResourceIfMissing("messages.yml");
        saveResourceIfMissing("shop.yml");
        saveResourceIfMissing("leaderboard.yml");

        // Any exception from here on disables the plugin, which runs onDisable; fields assigned
        // before the failure stay set, and onDisable's null checks cover the rest.
        try {
            this.core = XzCore.getApi();
            if (!core.isReady()) {
                throw new IllegalStateException("XzCore is not ready");
            }
            this.configLoader = new ConfigLoader(this);
            this.configUpdateService = new ConfigUpdateService(this);
            this.config = configLoader.load();
            logConfigWarnings("startup", config.warnings());

            this.database = core.storage().database(this);
            // Migrations run before the legacy copy and before any repository reads, so every
            // table those steps touch already exists.
            core.storage().migrate(this, List.of(
                    new CreateHarvestTablesMigration(),
                    new CreateShopSaleAuditMigration()));
            // Uses the same table list that dataStatus reports on.
            core.storage().copyLegacyTables(this, dataTables(), true);

            this.placedBlockTracker = new PlacedBlockTracker();
            PlacedBlockRepository placedBlockRepository = new PlacedBlockRepository(database);
            // join blocks enabling until every stored placed pumpkin is loaded, so the tracker is
            // full before the crop listeners are registered further down.
            placedBlockTracker.hydrate(placedBlockRepository.loadAllPlacedPumpkins().join());

            HarvestItemKeys itemKeys = new HarvestItemKeys(core.keys());
            this.itemFactory = new HarvestItemFactory(core.keys(), itemKeys, getLogger());
            this.itemInspector = new HarvestItemInspector(core.keys(), itemKeys);
            // The shop and leaderboard configs are built from the harvest config, so they must be
            // loaded after it; reloadHarvest keeps the same order.
            this.shopConfig = ShopConfig.load(this, config);
            logConfigWarnings("shop startup", shopConfig.warnings());
            this.leaderboardConfig = LeaderboardConfig.load(this, config);
            logConfigWarnings("leaderboard GUI startup", leaderboardConfig.warnings());
            this.vaultHook = new VaultHook(this);
            // Initialized before SellHandler receives it; the startup log counts the shop as
            // active only when shopConfig.available() and vaultHook.isHooked() are both true.
            vaultHook.initialize();
            this.auditRepository = new AuditRepository(database);
            this.auditService = new AuditService(
                    getLogger(),
                    auditRepository,
                    this::config,
                    getServer().getVersion(),
                    getDescription().getVersion());
            this.leaderboardService = new LeaderboardService(database, this::config);
            this.sellHandler = new SellHandler(
                    getLogger(), this::shopConfig, vaultHook, itemInspector,
                    new ShopSaleAuditRepository(database),
                    getServer().getVersion(), getDescription().getVersion());
            this.shopGUI = new ShopGUI(this::shopConfig, sellHandler);
            this.leaderboardGUI = new LeaderboardGUI(this, this::leaderboardConfig);
            // Set before startFlushTask, so the first scheduled flush already triggers the
            // leaderboard follow-up.
            auditService.setSuccessfulFlushListener(this::afterSuccessfulAuditFlush);
            // Throws when the command is missing from plugin.yml, which the catch below turns into
            // a disabled plugin.
            registerCommands();
            registerPlaceholderExpansion();

            getServer().getPluginManager().registerEvents(shopGUI, this);
            getServer().getPluginManager().registerEvents(leaderboardGUI, this);
            getServer().getPluginManager().registerEvents(
                    new CropPlaceListener(this::config, placedBlockTracker, auditService),
                    this);
            getServer().getPluginManager().registerEvents(
                    new CropHarvestListener(this::config, placedBlockTracker, auditService,
                            new RarityRoller(), itemFactory),
                    this);

            startFlushTask();

            getLogger().info("XzHarvest v" + getDescription().getVersion()
                    + " enabled; crops=" + config.enabledCrops().size()
                    + ", rarities=" + config.enabledRarityCount()
                    + ", audit=" + config.audit().enabled()
                    + ", leaderboard=" + config.leaderboard().enabled()
                    + ", shop=" + (shopConfig.available() && vaultHook.isHooked())
                    + ", placed-cache=" + placedBlockTracker.size());
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to enable XzHarvest", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Cancelled first so that no new flush gets scheduled while the queue is drained below.
        if (flushTask != null) {
            flushTask.cancel();
            flushTask = null;
        }
        if (core != null) core.tasks().cancelAll(this);
        if (auditService != null) {
            try {
                // Blocks shutdown for at most 10 seconds; a timeout or a failed flush is only
                // logged, and shutdown continues.
                auditService.flushUntilEmpty().get(10, TimeUnit.SECONDS);
            } catch (Exception exception) {
                getLogger().log(Level.WARNING, "Failed to flush XzHarvest audit queue during shutdown", exception);
            }
        }
        this.itemInspector = null;
        this.itemFactory = null;
        this.leaderboardGUI = null;
        this.leaderboardConfig = null;
        this.shopGUI = null;
        this.sellHandler = null;
        this.configUpdateService = null;
        unregisterPlaceholderExpansion();
        if (vaultHook != null) vaultHook.shutdown();
        this.vaultHook = null;
        this.shopConfig = null;
        this.leaderboardService = null;
        this.auditService = null;
        this.auditRepository = null;
        this.placedBlockTracker = null;
        this.configLoader = null;
        this.core = null;
        this.database = null;
    }

    /**
     * Each config is assigned to its field before the next one loads, because ShopConfig and
     * LeaderboardConfig read the freshly assigned harvest config; between these steps, readers can
     * briefly see the new harvest config with the old shop or leaderboard config.
     */
    public void reloadHarvest() {
        HarvestConfig loaded = configLoader.load();
        this.config = loaded;
        logConfigWarnings("reload", loaded.warnings());
        ShopConfig loadedShop = ShopConfig.load(this, config);
        this.shopConfig = loadedShop;
        logConfigWarnings("shop reload", loadedShop.warnings());
        LeaderboardConfig loadedLeaderboardConfig = LeaderboardConfig.load(this, config);
        this.leaderboardConfig = loadedLeaderboardConfig;
        logConfigWarnings("leaderboard GUI reload", loadedLeaderboardConfig.warnings());
        // The leaderboard cache is cleared because the scoring settings may have changed.
        if (leaderboardService != null) leaderboardService.invalidate();
        // The old repeating task is cancelled and a new one starts with the new interval, so
        // exactly one flush scheduler stays active.
        if (flushTask != null) flushTask.cancel();
        startFlushTask();
        getLogger().info("XzHarvest reload complete; crops=" + loaded.enabledCrops().size()
                + ", rarities=" + loaded.enabledRarityCount()
                + ", drops-valid=" + loaded.validForDrops());
    }

    public void runSync(Runnable task) {
        core.tasks().runSync(this, task);
    }

    public Component renderMessage(String path) {
        return renderMessage(path, Map.of());
    }

    /**
     * messages.yml is fetched through the core config service on every call; a missing key falls
     * back to the key string itself, so the player sees the path as text instead of an error.
     */
    public Component renderMessage(String path, Map<String, String> placeholders) {
        return MiniText.render(core.config().loadConfiguration(this, "messages.yml").getString(path, path), placeholders);
    }

    public void sendPrefixed(CommandSender sender, String path) {
        sendPrefixed(sender, path, Map.of());
    }

    public void sendPrefixed(CommandSender sender, String path, Map<String, String> placeholders) {
        // The prefix defaults to empty; prefix and message are joined before rendering, so
        // placeholders and MiniMessage-style tags in either part are resolved in one pass.
        String prefix = core.config().loadConfiguration(this, "messages.yml").getString("prefix", "");
        String message = core.config().loadConfiguration(this, "messages.yml").getString(path, path);
        sender.sendMessage(MiniText.render(prefix + message, placeholders));
    }

    public HarvestConfig config() {
        return config;
    }

    public XzCoreApi core() {
        return core;
    }

    public XzDatabaseService database() {
        return database;
    }

    public XzDataStatus dataStatus() {
        return core.storage().status(this, dataTables());
    }

    public AuditRepository auditRepository() {
        return auditRepository;
    }

    public AuditService auditService() {
        return auditService;
    }

    public LeaderboardService leaderboards() {
        return leaderboardService;
    }

    public LeaderboardConfig leaderboardConfig() {
        return leaderboardConfig;
    }

    public LeaderboardGUI leaderboardGUI() {
        return leaderboardGUI;
    }

    public HarvestItemFactory itemFactory() {
        return itemFactory;
    }

    public HarvestItemInspector itemInspector() {
        return itemInspector;
    }

    public ShopConfig shopConfig() {
        return shopConfig;
    }

    public VaultHook vaultHook() {
        return vaultHook;
    }

    public SellHandler sellHandler() {
        return sellHandler;
    }

    public ShopGUI shopGUI() {
        return shopGUI;
    }

    public ConfigUpdateService configUpdateService() {
        return configUpdateService;
    }

    private void registerCommands() {
        // Bukkit returns null for a command that plugin.yml does not declare.
        PluginCommand command = getCommand("xzharvest");
        if (command == null) {
            throw new IllegalStateException("Command 'xzharvest' is not declared in plugin.yml");
        }
        XzHarvestCommand executor = new XzHarvestCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);
    }

    private void registerPlaceholderExpansion() {
        // Returning early keeps XzHarvestPlaceholderExpansion from being loaded at all when
        // PlaceholderAPI is absent or disabled.
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return;
        }
        try {
            XzHarvestPlaceholderExpansion expansion = new XzHarvestPlaceholderExpansion(this);
            if (expansion.register()) {
                this.placeholderExpansion = expansion;
                getLogger().info("Registered XzHarvest PlaceholderAPI expansion for ajLeaderboards-compatible stats.");
            }
        } catch (NoClassDefFoundError error) {
            getLogger().warning("PlaceholderAPI was detected but its API was unavailable; "
                    + "XzHarvest placeholders were not registered.");
        }
    }

    private void unregisterPlaceholderExpansion() {
        if (placeholderExpansion == null) return;
        // Unregistered reflectively so this class never links against PlaceholderAPI types
        try {
            placeholderExpansion.getClass().getMethod("unregister").invoke(placeholderExpansion);
        } catch (ReflectiveOperationException exception) {
            getLogger().warning("Could not unregister XzHarvest PlaceholderAPI expansion: " + exception.getMessage());
        }
        // Cleared even when the reflective call failed, so a second call does nothing.
        placeholderExpansion = null;
    }

    private void startFlushTask() {
        // The interval is converted from seconds to ticks at 20 per second with a floor of one
        // second: 30 seconds gives 600 ticks, while 0 or a negative value gives 20.
        long periodTicks = Math.max(20L, config.audit().flushIntervalSeconds() * 20L);
        // The repeating task only hands the flush to runAsync, so the flush's database work runs
        // on an async task.
        this.flushTask = core.tasks().runRepeating(this, () -> {
            try {
                core.tasks().runAsync(this, () -> auditService.flush());
            } catch (RuntimeException exception) {
                // Scheduling can fail while the plugin is shutting down; the warning is logged
                // only while the plugin is still enabled.
                if (isEnabled()) {
                    getLogger().log(Level.WARNING, "Could not schedule XzHarvest audit flush", exception);
                }
            }
        }, periodTicks, periodTicks);
    }

    /**
     * Called after each successful audit flush: it clears the leaderboard cache so new rows count,
     * then checks whether the daily leader changed.
     */
    private void afterSuccessfulAuditFlush() {
        if (leaderboardService == null) return;
        leaderboardService.invalidate();
        // The config is captured once, so the enabled flag, the cooldown and the broadcast text
        // all come from the same config even if a reload happens mid-check.
        HarvestConfig snapshot = config();
        if (!snapshot.messages().dailyTopChangedEnabled()) return;
        // The broadcast is sent through runSync, back on the server thread; exceptionally logs any
        // failure of the check or of its callback instead of leaving it unobserved.
        leaderboardService.checkDailyLeaderChange(snapshot.messages().dailyTopChangedCooldownSeconds())
                .thenAccept(change -> change.ifPresent(event -> runSync(() -> getServer().broadcast(MiniText.render(
                        snapshot.messages().dailyTopChangedText(),
                        Map.of(
                                "player", event.playerName(),
                                "points", String.valueOf(event.points()))))))).exceptionally(throwable -> {
                    getLogger().log(Level.WARNING, "Failed to check XzHarvest daily leaderboard leader change", throwable);
                    return null;
                });
    }

    private void logConfigWarnings(String context, List<String> warnings) {
        // An empty list logs nothing; otherwise a count line comes first, then one line per
        // warning.
        if (warnings.isEmpty()) return;
        getLogger().warning("XzHarvest " + context + " loaded with " + warnings.size() + " warning(s).");
        for (String warning : warnings) {
            getLogger().warning(warning);
        }
    }

    /**
     * The same five tables drive both the legacy copy at startup and dataStatus, so the two always
     * cover the same set.
     */
    private List<String> dataTables() {
        return List.of(
                "xzharvest_rare_drop_audit",
                "xzharvest_aggregate_audit",
                "xzharvest_placed_pumpkins",
                "xzharvest_player_daily_stats",
                "xzharvest_shop_sale_audit");
    }

    private void saveResourceIfMissing(String resource) {
        // Checks the plugin data folder by file name, so a user-edited file is never overwritten.
        if (!new File(getDataFolder(), resource).exists()) saveResource(resource, false);
    }
}
