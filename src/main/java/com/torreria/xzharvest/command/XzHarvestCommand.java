/*
 * Handles the plugin's chat command: it sends each subcommand to a handler that checks
 * permissions, reads arguments and replies with Adventure text components. No arguments or "top"
 * open the leaderboard, known words go through a lowercase switch, and anything else prints help.
 * The leaderboard and stats handlers query asynchronously and use plugin.runSync to send their
 * replies. Both share parseCropPeriod for the optional crop and period words, and tab completion
 * mirrors that grammar through isCropArgument and periods. The plugin reference is the only state,
 * and config values are read on each call.
 */
package com.torreria.xzharvest.command;

import com.torreria.xzcore.api.XzDataStatus;
import com.torreria.xzharvest.XzHarvestPlugin;
import com.torreria.xzharvest.audit.HarvestStatsSummary;
import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.RarityDefinition;
import com.torreria.xzharvest.item.HarvestItemData;
import com.torreria.xzharvest.leaderboard.LeaderboardEntry;
import com.torreria.xzharvest.leaderboard.LeaderboardPeriod;
import com.torreria.xzharvest.rarity.RarityId;
import com.torreria.xzharvest.update.ConfigUpdateReport;

import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Implements both Bukkit interfaces, so one instance can serve as the command executor and as its
 * tab completer.
 */
public final class XzHarvestCommand implements CommandExecutor, TabCompleter {
    /**
     * Groups thousands, for example 1234567 becomes "1,234,567"; the separator symbol comes from
     * the JVM default locale.
     */
    private static final DecimalFormat INTEGER_FORMAT = new DecimalFormat("#,###");
    /**
     * Always shows four decimals, so small drop percentages stay visible, for example 0.015
     * becomes "0.0150".
     */
    private static final DecimalFormat RATE_FORMAT = new DecimalFormat("0.0000");

    /**
     * Supplies config, services, GUIs and message rendering; the tab completion helpers also
     * handle it being null.
     */
    private final XzHarvestPlugin plugin;

    public XzHarvestCommand(XzHarvestPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every branch returns true, so Bukkit never prints the plugin.yml usage text; bad input gets
     * its own message or the help list instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the switch so an empty args array never reaches args[0]; "top" with no
        // further words uses the default period for all crops.
        if (args.length == 0 || args[0].equalsIgnoreCase("top")) {
            return top(sender, args, true);
        }
        // Locale.ROOT keeps case mapping independent of the server locale, for example the Turkish
        // dotless i.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> reload(sender);
            case "shop" -> shop(sender);
            case "give" -> give(sender, args);
            case "iteminfo" -> itemInfo(sender);
            case "update" -> update(sender, args);
            case "stats" -> stats(sender, args);
            case "data" -> data(sender);
            case "version" -> version(sender);
            // Unknown subcommands print help rather than an error.
            default -> { help(sender, label); yield true; }
        };
    }

    /**
     * Players get the leaderboard GUI when it exists and reports itself available; console
     * senders, or players without the GUI, get a chat listing loaded asynchronously.
     */
    private boolean top(CommandSender sender, String[] args, boolean requirePublicPermission) {
        if (requirePublicPermission && !sender.hasPermission("xzharvest.top")) {
            plugin.sendPrefixed(sender, "no-permission");
            return true;
        }
        // A null query means the parser already told the sender what was wrong.
        CropPeriodQuery query = parseCropPeriod(sender, args, 1);
        if (query == null) {
            return true;
        }

        if (sender instanceof Player player) {
            if (plugin.leaderboardGUI() != null && plugin.leaderboardGUI().available()) {
                // Without an explicit crop word the period-only overload is used, even though the
                // query's cropId is "all".
                if (query.cropSpecified()) {
                    plugin.leaderboardGUI().open(player, query.cropId(), query.period());
                } else {
                    plugin.leaderboardGUI().open(player, query.period());
                }
                return true;
            }
        }

        // Sent right away because the query below completes later.
        sender.sendMessage(plugin.renderMessage("loading"));
        plugin.leaderboards().top(query.cropId(), query.period()).whenComplete((entries, throwable) ->
                plugin.runSync(() -> {
                    if (throwable != null) {
                        sender.sendMessage(Component.text("Failed to load leaderboard: " + throwable.getMessage(), NamedTextColor.RED));
                        return;
                    }
                    sendLeaderboard(sender, query.cropId(), query.period(), entries);
                }));
        return true;
    }

    /**
     * The reload runs even when the new config is unusable; the reply then reports it as invalid
     * instead of quoting an enabled-rarity count.
     */
    private boolean reload(CommandSender sender) {
        if (!admin(sender, "xzharvest.admin.reload")) {
            return true;
        }
        plugin.reloadHarvest();
        if (plugin.config().validForDrops()) {
            plugin.sendPrefixed(sender, "reload-success",
                    Map.of("rarities", String.valueOf(plugin.config().enabledRarityCount())));
        } else {
            plugin.sendPrefixed(sender, "reload-invalid");
        }
        return true;
    }

    private boolean shop(CommandSender sender) {
        if (!sender.hasPermission("xzharvest.shop")) {
            plugin.sendPrefixed(sender, "no-permission");
            return true;
        }
        if (sender instanceof Player player) {
            plugin.shopGUI().open(player);
            return true;
        }
        plugin.sendPrefixed(sender, "player-only");
        return true;
    }

    /**
     * Accepts two shapes. "give Steve golden" means pumpkin, golden, amount 1, and "give Steve
     * wheat golden 10" means wheat, golden, 10. The crop form needs at least four arguments, so
     * "give Steve wheat" reads wheat as a rarity and fails as an unknown rarity.
     */
    private boolean give(CommandSender sender, String[] args) {
        if (!admin(sender, "xzharvest.admin.give")) {
            return true;
        }
        if (args.length < 3) {
            sender.sendMessage(Component.text("Usage: /xzharvest give <player> [crop] <rarity> [amount]", NamedTextColor.YELLOW));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            plugin.sendPrefixed(sender, "unknown-player", Map.of("player", args[1]));
            return true;
        }
        String cropId = "pumpkin";
        String rarityArg = args[2];
        int amountIndex = 3;
        // A word matching a configured crop is always read as the crop here, and the next argument
        // then becomes the rarity.
        if (args.length >= 4 && plugin.config().crop(args[2]).isPresent()) {
            cropId = args[2].toLowerCase(Locale.ROOT);
            rarityArg = args[3];
            amountIndex = 4;
        }
        Optional<RarityId> rarity = RarityId.find(rarityArg);
        if (rarity.isEmpty()) {
            plugin.sendPrefixed(sender, "unknown-rarity", Map.of("rarity", rarityArg));
            return true;
        }
        int amount = 1;
        // Without an amount argument the amount stays 1.
        if (args.length > amountIndex) {
            try {
                amount = Integer.parseInt(args[amountIndex]);
            } catch (NumberFormatException ignored) {
                // An unparsable amount becomes -1 so it fails the range check below with the same
                // message as an out-of-range one.
                amount = -1;
            }
        }
        // The upper bound is 36 * 64 = 2304, the number of items that fit in 36 slots of 64.
        if (amount < 1 || amount > 36 * 64) {
            plugin.sendPrefixed(sender, "invalid-amount");
            return true;
        }
        // A rarity can be valid in general but have no definition for this crop; that case gets
        // its own red message.
        RarityDefinition definition = plugin.config().rarity(cropId, rarity.get()).orElse(null);
        if (definition == null) {
            sender.sendMessage(Component.text("Unknown crop or rarity: " + cropId + " " + rarityArg, NamedTextColor.RED));
            return true;
        }
        // addItem returns whatever did not fit, and that remainder is dropped at the player's
        // location, so a full inventory still receives the whole amount.
        for (ItemStack stack : plugin.itemFactory().createStacks(definition, amount)) {
            Map<Integer, ItemStack> leftovers = target.getInventory().addItem(stack);
            leftovers.values().forEach(item -> target.getWorld().dropItemNaturally(target.getLocation(), item));
        }
        // The success message shows the definition's display names, not the raw arguments.
        plugin.sendPrefixed(sender, "give-success", Map.of(
                "amount", String.valueOf(amount),
                "rarity", definition.cropDisplayName() + " " + definition.rarity().displayName(),
                "player", target.getName()));
        return true;
    }

    /**
     * Reads only the main-hand item; an empty Optional from the inspector means it is not a
     * harvest item.
     */
    private boolean itemInfo(CommandSender sender) {
        if (!admin(sender, "xzharvest.admin.iteminfo")) {
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.sendPrefixed(sender, "player-only");
            return true;
        }
        Optional<HarvestItemData> data = plugin.itemInspector().inspect(player.getInventory().getItemInMainHand());
        if (data.isEmpty()) {
            plugin.sendPrefixed(sender, "not-harvest-item");
            return true;
        }

        HarvestItemData item = data.get();
        sender.sendMessage(Component.text("XzHarvest Item", NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
        sender.sendMessage(Component.text("Crop: ", NamedTextColor.GRAY).append(Component.text(item.crop(), NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text("Rarity: ", NamedTextColor.GRAY).append(Component.text(item.rarity().id(), NamedTextColor.YELLOW)));
        sender.sendMessage(Component.text("Item version: ", NamedTextColor.GRAY).append(Component.text(item.itemVersion(), NamedTextColor.YELLOW)));
        return true;
    }

    /**
     * Uses the same crop and period grammar as top, then turns the period into a date range that
     * ends today.
     */
    private boolean stats(CommandSender sender, String[] args) {
        if (!sender.hasPermission("xzharvest.stats")) {
            plugin.sendPrefixed(sender, "no-permission");
            return true;
        }
        CropPeriodQuery request = parseCropPeriod(sender, args, 1);
        if (request == null) {
            return true;
        }
        // LocalDate.now() uses the system default time zone, so "today" follows the server clock.
        LocalDate today = LocalDate.now();
        LocalDate from = fromDate(request.period(), today);
        // The title is taken before the async chain so the callback only needs plain values.
        String title = request.period().title();
        // Pending audit records are flushed first, and a flush already running is waited for, so
        // the query includes harvests that have not been written yet.
        plugin.auditService().flushUntilEmpty()
                .thenCompose(ignored -> plugin.auditRepository().statsForDates(request.cropId(), from, today))
                .whenComplete((summary, throwable) -> plugin.runSync(() -> {
                    if (throwable != null) {
                        sender.sendMessage(Component.text("Failed to load stats: " + throwable.getMessage(), NamedTextColor.RED));
                        return;
                    }
                    sendStats(sender, request.cropId(), title, summary);
                }));
        return true;
    }

    /**
     * Without "confirm" it only checks and reports. With "confirm" it applies, and it reloads only
     * when files were written and still validate; otherwise it points to the backup.
     */
    private boolean update(CommandSender sender, String[] args) {
        if (!admin(sender, "xzharvest.admin.update")) {
            return true;
        }
        // Any second word other than "confirm" falls back to a check.
        boolean apply = args.length >= 2 && args[1].equalsIgnoreCase("confirm");
        ConfigUpdateReport report = apply ? plugin.configUpdateService().apply() : plugin.configUpdateService().check();
        sender.sendMessage(Component.text("XzHarvest Config Update", NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
        for (String line : report.lines()) {
            sender.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
        if (!apply && report.changesNeeded()) {
            sender.sendMessage(Component.text("Run /harvest update confirm to back up and apply safe migrations.", NamedTextColor.YELLOW));
        }
        // If apply wrote nothing, only the report lines are shown and no reload happens.
        if (apply && report.applied() && report.validAfterApply()) {
            plugin.reloadHarvest();
            sender.sendMessage(Component.text("Update applied and XzHarvest reloaded.", NamedTextColor.GREEN));
        }
        if (apply && report.applied() && !report.validAfterApply()) {
            sender.sendMessage(Component.text("Update wrote files but validation failed; backup: " + report.backupPath(), NamedTextColor.RED));
        }
        return true;
    }

    /**
     * Has no permission check; the database type is shown only when the database reports healthy.
     */
    private boolean version(CommandSender sender) {
        sender.sendMessage(plugin.renderMessage("version", Map.of(
                "version", plugin.getDescription().getVersion(),
                "db_status", plugin.database().isHealthy()
                        ? plugin.database().getDatabaseType() + " healthy"
                        : "unhealthy",
                "rarities", String.valueOf(plugin.config().enabledRarityCount()),
                "audit", plugin.config().audit().enabled() ? "enabled" : "disabled",
                "leaderboard", plugin.config().leaderboard().enabled() ? "enabled" : "disabled")));
        return true;
    }

    /**
     * Prints backend, path, health, one row count per table and any warnings from a single status
     * snapshot.
     */
    private boolean data(CommandSender sender) {
        if (!admin(sender, "xzharvest.admin.data")) {
            return true;
        }

        XzDataStatus status = plugin.dataStatus();

        sender.sendMessage(Component.text("XzHarvest Data Storage", NamedTextColor.GOLD)
                .decorate(TextDecoration.BOLD));

        sender.sendMessage(Component.text("Backend: ", NamedTextColor.GRAY)
                .append(Component.text(status.databaseType(), NamedTextColor.YELLOW)));

        sender.sendMessage(Component.text("Database: ", NamedTextColor.GRAY)
                .append(Component.text(status.databasePath(), NamedTextColor.WHITE)));

        sender.sendMessage(Component.text("Healthy: ", NamedTextColor.GRAY)
                .append(Component.text(
                        Boolean.toString(status.healthy()),
                        status.healthy() ? NamedTextColor.GREEN : NamedTextColor.RED
                )));

        // A negative row count means the table is missing and is shown as a red "missing" instead
        // of a number.
        status.tableRows().forEach((table, rows) -> sender.sendMessage(
                Component.text("- " + table + ": ", NamedTextColor.GRAY)
                        .append(Component.text(
                                rows < 0 ? "missing" : INTEGER_FORMAT.format(rows),
                                rows < 0 ? NamedTextColor.RED : NamedTextColor.YELLOW
                        ))
        ));

        for (String warning : status.warnings()) {
            sender.sendMessage(Component.text("Warning: " + warning, NamedTextColor.YELLOW));
        }

        return true;
    }

    /**
     * Lines are printed in the order given, and each shows the entry's own rank, not its position
     * in the list.
     */
    private void sendLeaderboard(CommandSender sender, String cropId, LeaderboardPeriod period, List<LeaderboardEntry> entries) {
        sender.sendMessage(Component.text("Top " + cropTitle(cropId) + " Farmers - " + period.title(), NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
        if (entries.isEmpty()) {
            sender.sendMessage(Component.text("No " + cropTitle(cropId).toLowerCase(Locale.ROOT) + " farmers recorded yet.", NamedTextColor.GRAY));
            return;
        }
        // Points use the grouping format, for example rank 1 with 12500 points prints "#1 Steve -
        // 12,500 pts".
        for (LeaderboardEntry entry : entries) {
            sender.sendMessage(Component.text("#" + entry.rank() + " ", NamedTextColor.YELLOW)
                    .append(Component.text(entry.playerName(), NamedTextColor.WHITE))
                    .append(Component.text(" - " + INTEGER_FORMAT.format(entry.points()) + " pts", NamedTextColor.GRAY)));
        }
    }

    /**
     * Each rarity rate uses eligible natural harvests as its base, so ignored player-placed
     * harvests do not lower the percentages. The accessor names say pumpkins, but the labels are
     * crop-neutral because the summary is loaded for the chosen crop.
     */
    private void sendStats(CommandSender sender, String cropId, String title, HarvestStatsSummary summary) {
        sender.sendMessage(Component.text(cropTitle(cropId) + " Stats - " + title, NamedTextColor.GOLD).decorate(TextDecoration.BOLD));
        sender.sendMessage(line("Total harvests", summary.totalPumpkinsBroken()));
        sender.sendMessage(line("Eligible natural harvests", summary.totalEligibleNaturalPumpkins()));
        sender.sendMessage(line("Ignored player-placed harvests", summary.totalPlayerPlacedPumpkinsIgnored()));
        sender.sendMessage(line("Fine drops", summary.fineDrops(), summary.totalEligibleNaturalPumpkins()));
        sender.sendMessage(line("Golden drops", summary.goldenDrops(), summary.totalEligibleNaturalPumpkins()));
        sender.sendMessage(line("Enchanted drops", summary.enchantedDrops(), summary.totalEligibleNaturalPumpkins()));
        sender.sendMessage(line("Giant drops", summary.giantDrops(), summary.totalEligibleNaturalPumpkins()));
    }

    /**
     * Count-only line used for the three harvest totals.
     */
    private Component line(String label, long value) {
        return Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(INTEGER_FORMAT.format(value), NamedTextColor.YELLOW));
    }

    private Component line(String label, long value, long denominator) {
        // Multiplying by 100.0D first makes the division floating-point, for example 3 of 2000
        // gives 3 * 100.0 / 2000 = 0.15, shown as "3 (0.1500%)". A zero or negative base gives 0.0
        // instead of NaN or Infinity.
        double rate = denominator <= 0L ? 0.0D : (value * 100.0D / denominator);
        return Component.text(label + ": ", NamedTextColor.GRAY)
                .append(Component.text(INTEGER_FORMAT.format(value), NamedTextColor.YELLOW))
                .append(Component.text(" (" + RATE_FORMAT.format(rate) + "%)", NamedTextColor.DARK_GRAY));
    }

    /**
     * Passes with either the specific node or the blanket admin node, and sends the no-permission
     * message itself so callers only return.
     */
    private boolean admin(CommandSender sender, String node) {
        if (sender.hasPermission(node) || sender.hasPermission("xzharvest.admin")) {
            return true;
        }
        plugin.sendPrefixed(sender, "no-permission");
        return false;
    }

    /**
     * Uses the label as typed, so aliases echo in the help lines.
     */
    private void help(CommandSender sender, String label) {
        sender.sendMessage(Component.text("/" + label + " top [crop|all] [today|weekly|all]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " stats [crop|all] [today|weekly|all]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " shop", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " reload", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " give <player> [crop] <rarity> [amount]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " iteminfo", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " update [confirm]", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " data", NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("/" + label + " version", NamedTextColor.YELLOW));
    }

    /**
     * Suggestions depend on the subcommand and on how many arguments have been typed; amounts and
     * player names are not suggested.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return filter(List.of("top", "stats", "shop", "reload", "give", "iteminfo", "update", "data", "version"), args[0]);
        }
        // After "update" only "confirm" is offered, the one word that changes its behaviour.
        if (args.length == 2 && args[0].equalsIgnoreCase("update")) {
            return filter(List.of("confirm"), args[1]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("top")) {
            return filter(cropsAndPeriods(), args[1]);
        }
        // Periods are offered third only when the second word was a crop or "all"; after a period
        // word the parser ignores later arguments, so nothing is offered.
        if (args.length == 3 && args[0].equalsIgnoreCase("top") && isCropArgument(args[1])) {
            return filter(periods(), args[2]);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            return filter(cropsAndPeriods(), args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("stats") && isCropArgument(args[1])) {
            return filter(periods(), args[2]);
        }
        // The third give slot can hold a crop or a rarity, so both lists are merged; the fixed
        // crop list is used when no plugin is set.
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            List<String> cropsAndRarities = new ArrayList<>(plugin == null
                    ? List.of("pumpkin", "wheat", "carrot")
                    : plugin.config().enabledCrops().stream().map(CropDefinition::id).toList());
            cropsAndRarities.addAll(Arrays.stream(RarityId.values()).map(RarityId::id).toList());
            return filter(cropsAndRarities, args[2]);
        }
        // Rarities are offered fourth only when the third word is a configured crop, matching the
        // four-argument give form.
        if (args.length == 4 && args[0].equalsIgnoreCase("give") && plugin != null && plugin.config().crop(args[2]).isPresent()) {
            return filter(Arrays.stream(RarityId.values()).map(RarityId::id).toList(), args[3]);
        }
        return List.of();
    }

    /**
     * Fixed list for suggestions only; parsing itself goes through LeaderboardPeriod.find.
     */
    private List<String> periods() {
        return List.of("today", "weekly", "all");
    }

    /**
     * Builds "all", then the enabled crop ids, then the periods, skipping duplicates; the period
     * "all" is therefore dropped and the single "all" acts as the all-crops word.
     */
    private List<String> cropsAndPeriods() {
        List<String> values = new ArrayList<>();
        values.add("all");
        if (plugin != null) {
            values.addAll(plugin.config().enabledCrops().stream().map(CropDefinition::id).toList());
        } else {
            values.addAll(List.of("pumpkin", "wheat", "carrot"));
        }
        for (String period : periods()) {
            if (!values.contains(period)) {
                values.add(period);
            }
        }
        return values;
    }

    /**
     * Matches the prefix without regard to case but returns values with their original casing; an
     * empty prefix returns every value.
     */
    private List<String> filter(List<String> values, String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(normalized)) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Period words are checked before crop words, except "all", which in the crop slot is the
     * all-crops word. A period in the crop slot means crop "all" with that period, and any later
     * argument is not read.
     */
    private CropPeriodQuery parseCropPeriod(CommandSender sender, String[] args, int argIndex) {
        // Examples: no word gives all crops with the configured default period; "weekly" gives all
        // crops, weekly, cropSpecified false; "wheat today" gives wheat, today; "all weekly" gives
        // all, weekly, cropSpecified true; an unknown word returns null after an error message.
        String cropId = "all";
        LeaderboardPeriod period = plugin.config().leaderboard().defaultPeriod();
        if (args.length <= argIndex) {
            return new CropPeriodQuery(cropId, period, false);
        }
        String first = args[argIndex];
        // "all" is kept out of the period lookup so that it reaches the crop check below.
        Optional<LeaderboardPeriod> firstPeriod = first.equalsIgnoreCase("all") ? Optional.empty() : LeaderboardPeriod.find(first);
        if (firstPeriod.isPresent()) {
            return new CropPeriodQuery(cropId, firstPeriod.get(), false);
        }
        if (!isCropArgument(first)) {
            sender.sendMessage(Component.text("Unknown crop or period: " + first, NamedTextColor.RED));
            return null;
        }
        // Lowercased so config lookups, the GUI and the queries all get the same id whatever
        // casing was typed.
        cropId = first.toLowerCase(Locale.ROOT);
        // A crop with no following word keeps the default period; a following word that is not a
        // period is an error, not ignored.
        if (args.length > argIndex + 1) {
            Optional<LeaderboardPeriod> parsedPeriod = LeaderboardPeriod.find(args[argIndex + 1]);
            if (parsedPeriod.isEmpty()) {
                sender.sendMessage(Component.text("Unknown leaderboard period: " + args[argIndex + 1], NamedTextColor.RED));
                return null;
            }
            period = parsedPeriod.get();
        }
        // The flag is true even for an explicit "all", which routes the GUI to its crop-aware
        // overload.
        return new CropPeriodQuery(cropId, period, true);
    }

    private boolean isCropArgument(String raw) {
        // && binds tighter than ||, so "all" is accepted even when no plugin is set.
        return raw.equalsIgnoreCase("all") || plugin != null && plugin.config().crop(raw).isPresent();
    }

    /**
     * Examples: TODAY starts today. For WEEKLY with a Monday week start, a Thursday maps back to
     * that week's Monday, and a Monday maps to itself. Any other period starts at 1970-01-01,
     * which covers all records.
     */
    private LocalDate fromDate(LeaderboardPeriod period, LocalDate today) {
        if (period == LeaderboardPeriod.TODAY) {
            return today;
        }
        if (period == LeaderboardPeriod.WEEKLY) {
            DayOfWeek weekStart = plugin.config().leaderboard().weekStart();
            return today.with(TemporalAdjusters.previousOrSame(weekStart));
        }
        return LocalDate.of(1970, 1, 1);
    }

    /**
     * An id with no configured crop falls back to the raw id rather than failing.
     */
    private String cropTitle(String cropId) {
        if (cropId.equalsIgnoreCase("all")) {
            return "All Crops";
        }
        return plugin.config().crop(cropId).map(CropDefinition::displayName).orElse(cropId);
    }

    /**
     * cropSpecified records whether a crop word was typed, since cropId alone cannot tell an
     * explicit "all" from the default.
     */
    private record CropPeriodQuery(String cropId, LeaderboardPeriod period, boolean cropSpecified) {
    }
}
