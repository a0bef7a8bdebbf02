/*
 * Builds and drives the leaderboard inventory menu. open pairs crop slots with sorted crops from
 * the current config and starts one asynchronous top-list query per distinct crop id, plus one for
 * the selected id. Only after all of them finish does it hand back through plugin.runSync to build
 * and show the inventory. Each drawn inventory carries a Holder with the config snapshot,
 * selection, period and slot-to-crop map. onClick reads that Holder and turns a click into a fresh
 * open call with a changed crop or period, so each navigation queries again and redraws.
 */
package com.torreria.xzharvest.leaderboard;

import com.torreria.xzharvest.XzHarvestPlugin;
import com.torreria.xzharvest.config.CropDefinition;
import com.torreria.xzharvest.config.HarvestConfig;
import com.torreria.xzharvest.config.MiniText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The leaderboard menu: the crop list, or the same list with one crop (or all crops) selected and
 * its ranking shown in the '?' slots.
 */
public final class LeaderboardGUI implements Listener {
    private final XzHarvestPlugin plugin;
    private final Supplier<LeaderboardConfig> configSupplier;

    /**
     * The config is read through the supplier on every open, so a reload reaches the next menu
     * drawn, while menus already open keep the snapshot in their Holder.
     */
    public LeaderboardGUI(XzHarvestPlugin plugin, Supplier<LeaderboardConfig> configSupplier) {
        this.plugin = plugin;
        this.configSupplier = configSupplier;
    }

    public boolean available() {
        return configSupplier.get().available();
    }

    public void open(Player player, LeaderboardPeriod period) {
        open(player, null, period);
    }

    /**
     * A null cropId shows the crop list with nothing selected. The inventory opens once every
     * query has arrived.
     */
    public void open(Player player, String cropId, LeaderboardPeriod period) {
        LeaderboardConfig config = configSupplier.get();
        if (!config.available()) {
            return;
        }
        HarvestConfig harvest = plugin.config();
        Holder holder = new Holder(config, cropId, period);
        List<Integer> cropSlots = config.menu().cropSlots();
        List<CropDefinition> crops = config.sortedCrops(harvest);
        Map<String, CompletableFuture<List<LeaderboardEntry>>> queries = new LinkedHashMap<>();
        // Crops are paired with crop slots by position, and the surplus on either side is dropped:
        // with 3 crop slots and 5 sorted crops, only the first 3 crops are shown and queried.
        for (int index = 0; index < Math.min(crops.size(), cropSlots.size()); index++) {
            holder.crops.put(cropSlots.get(index), crops.get(index));
            // computeIfAbsent keeps one query per crop id, so two slots holding the same crop
            // share one query.
            queries.computeIfAbsent(crops.get(index).id(), id -> plugin.leaderboards().top(id, period));
        }
        // The selected id may not be among the shown crops, e.g. ALL_CROPS, so it gets its own
        // query for the detail item unless one already exists.
        if (cropId != null) {
            queries.computeIfAbsent(cropId, id -> plugin.leaderboards().top(id, period));
        }
        // allOf completes exceptionally if any query fails; then only an error message is sent and
        // no inventory opens. The join calls inside the callback do not block, because every
        // future has finished by then.
        CompletableFuture.allOf(queries.values().toArray(CompletableFuture[]::new))
                .whenComplete((ignored, throwable) -> plugin.runSync(() -> {
                    if (throwable != null) {
                        player.sendMessage(Component.text("Failed to load leaderboard: " + throwable.getMessage(), NamedTextColor.RED));
                        return;
                    }
                    Map<String, List<LeaderboardEntry>> entries = new HashMap<>();
                    queries.forEach((id, query) -> entries.put(id, query.join()));
                    player.openInventory(build(holder, harvest, entries));
                }));
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Only inventories drawn by this class carry a Holder, so clicks in other menus pass
        // through untouched.
        if (!(event.getInventory().getHolder() instanceof Holder holder)) {
            return;
        }
        // Cancelling before the slot check blocks item movement in the whole view, including
        // clicks in the player's own inventory below the menu.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (!(event.getWhoClicked() instanceof Player player) || slot >= holder.inventory.getSize()) {
            return;
        }
        LeaderboardMenuConfig menu = holder.config.menu();
        // The clicked period is worked out first but used only by the last branch, after crop,
        // all-crops, back and close slots have taken precedence.
        LeaderboardPeriod period = menu.todaySlots().contains(slot) ? LeaderboardPeriod.TODAY
                : menu.weeklySlots().contains(slot) ? LeaderboardPeriod.WEEKLY
                : menu.alltimeSlots().contains(slot) ? LeaderboardPeriod.ALL_TIME
                : null;
        if (holder.crops.containsKey(slot)) {
            // Navigation keeps the current period; the crop id comes from the Holder's slot map,
            // not from the item lying in the slot.
            open(player, holder.crops.get(slot).id(), holder.period);
        } else if (menu.allCropsSlots().contains(slot)) {
            open(player, LeaderboardService.ALL_CROPS, holder.period);
        } else if (menu.backSlots().contains(slot)) {
            open(player, null, holder.period);
        } else if (slot == menu.closeSlot()) {
            player.closeInventory();
        } else if (period != null && plugin.config().leaderboard().periodEnabled(period)) {
            open(player, holder.cropId, period);
        }
    }

    private Inventory build(Holder holder, HarvestConfig harvest, Map<String, List<LeaderboardEntry>> entries) {
        LeaderboardMenuConfig menu = holder.config.menu();
        LeaderboardButtonTemplates buttons = menu.buttons();
        Component title = holder.cropId == null
                ? MiniText.render(menu.title())
                : MiniText.render(menu.detailTitle(), Map.of("crop", cropName(harvest, holder.cropId)));
        // The Holder must exist before createInventory is called, so its inventory field is set
        // right after; getInventory returns null until then.
        Inventory inventory = Bukkit.createInventory(holder, menu.rows() * 9, title);
        holder.inventory = inventory;
        Map<String, String> status = Map.of("status", holder.period.title());
        // Filler goes in first so that every later setItem on the same slot overwrites it.
        if (menu.fillerEnabled()) {
            fill(inventory, menu.fillerSlots(), button(menu.filler(), status));
        }
        holder.crops.forEach((slot, crop) -> {
            LeaderboardCropOverride override = holder.config.cropOverride(crop.id());
            Map<String, String> placeholders = Map.of("crop", crop.displayName(), "period", holder.period.title());
            // Each crop slot uses the per-crop override where one is present, otherwise the shared
            // crop item template and the crop's own item material; its lore lists that crop's
            // query result.
            inventory.setItem(slot, item(
                    override.material().orElse(crop.itemMaterial()),
                    text(override.name().orElse(menu.cropItem().name()), placeholders),
                    lore(override.lore().orElse(menu.cropItem().lore()), placeholders, menu.cropItem(), entries.get(crop.id())),
                    override.glint().orElse(false)));
        });
        // All of these buttons share the status placeholder, which is the period title, e.g.
        // "Weekly".
        fill(inventory, menu.allCropsSlots(), button(buttons.allCrops(), status));
        fill(inventory, menu.todaySlots(), button(buttons.today(), status));
        fill(inventory, menu.weeklySlots(), button(buttons.weekly(), status));
        fill(inventory, menu.alltimeSlots(), button(buttons.alltime(), status));
        fill(inventory, menu.backSlots(), button(buttons.back(), status));
        inventory.setItem(menu.closeSlot(), button(buttons.close(), status));
        // With no selection, the info slots show the info button; with a selection, they show the
        // detail item listing the selected id's ranking.
        if (holder.cropId == null) {
            fill(inventory, menu.infoSlots(), button(buttons.info(), status));
        } else {
            // The detail item has no material of its own, so it keeps the info button's look.
            LeaderboardItemTemplate detail = menu.detailItem();
            Map<String, String> placeholders = Map.of("crop", cropName(harvest, holder.cropId), "period", holder.period.title());
            fill(inventory, menu.infoSlots(), item(buttons.info().material(), text(detail.name(), placeholders),
                    lore(detail.lore(), placeholders, detail, entries.get(holder.cropId)), buttons.info().glint()));
        }
        return inventory;
    }

    private static String cropName(HarvestConfig harvest, String cropId) {
        // ALL_CROPS matches in any case and needs no crop definition; an unknown id falls back to
        // the raw id as its name.
        if (LeaderboardService.ALL_CROPS.equalsIgnoreCase(cropId)) {
            return "All Crops";
        }
        return harvest.crop(cropId).map(CropDefinition::displayName).orElse(cropId);
    }

    /** The template lore, then one line per entry or the empty line when there is none. */
    private static List<Component> lore(List<String> lore, Map<String, String> placeholders,
            LeaderboardItemTemplate template, List<LeaderboardEntry> entries) {
        List<Component> lines = new ArrayList<>();
        lore.forEach(line -> lines.add(text(line, placeholders)));
        // An empty entry list gives exactly one line from the empty template after the fixed lore;
        // otherwise there is one line per entry in the order the query returned them, e.g. rank 1,
        // Alex, 8.
        if (entries.isEmpty()) {
            lines.add(text(template.empty(), placeholders));
        }
        for (LeaderboardEntry entry : entries) {
            lines.add(text(template.line(), Map.of(
                    "rank", String.valueOf(entry.rank()),
                    "player", entry.playerName(),
                    "points", String.valueOf(entry.points()))));
        }
        return lines;
    }

    private static ItemStack button(LeaderboardButtonTemplate template, Map<String, String> placeholders) {
        return item(template.material(), text(template.name(), placeholders),
                template.lore().stream().map(line -> text(line, placeholders)).toList(), template.glint());
    }

    private static ItemStack item(Material material, Component name, List<Component> lore, boolean glint) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        meta.lore(lore);
        if (glint) {
            meta.setEnchantmentGlintOverride(true);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Italic is switched off explicitly because item names and lore render italic by default.
     */
    private static Component text(String text, Map<String, String> placeholders) {
        return MiniText.render(text, placeholders).decoration(TextDecoration.ITALIC, false);
    }

    private static void fill(Inventory inventory, List<Integer> slots, ItemStack item) {
        slots.forEach(slot -> inventory.setItem(slot, item));
    }

    /** One per opened inventory: the config it was drawn from, the selection and the crop slots. */
    static final class Holder implements InventoryHolder {
        private final LeaderboardConfig config;
        private final String cropId;
        private final LeaderboardPeriod period;
        /**
         * Filled by open before build, mapping each inventory slot to the crop drawn there;
         * onClick reads it to tell crop slots apart from the rest.
         */
        private final Map<Integer, CropDefinition> crops = new HashMap<>();
        private Inventory inventory;

        private Holder(LeaderboardConfig config, String cropId, LeaderboardPeriod period) {
            this.config = config;
            this.cropId = cropId;
            this.period = period;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
