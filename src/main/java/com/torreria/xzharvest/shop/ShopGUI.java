/*
 * Shows a paged sell menu and turns clicks into sales through SellHandler. draw reads the current
 * ShopConfig, counts what the player holds of every entry and lays the current page's entries onto
 * the sell slots. It then opens a new inventory whose Holder records that config, the page and the
 * page count. onInventoryClick uses that Holder: it redraws when the config has been replaced, and
 * otherwise maps the slot to an entry or button, sells or turns the page, then redraws so the
 * counts and balance refresh.
 */
package com.torreria.xzharvest.shop;

import com.torreria.xzharvest.config.MiniText;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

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
 * Paged sell menu laid out by shop.yml: one entry per '1' slot, with page, sell-all and close
 * buttons.
 */
public final class ShopGUI implements Listener {
    private final Supplier<ShopConfig> shopConfig;
    private final SellHandler sellHandler;

    public ShopGUI(Supplier<ShopConfig> shopConfig, SellHandler sellHandler) {
        this.shopConfig = shopConfig;
        this.sellHandler = sellHandler;
    }

    /**
     * canUse gates opening; when it refuses, nothing is drawn here.
     */
    public void open(Player player) {
        if (sellHandler.canUse(player)) {
            draw(player, 1);
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Holder holder)) {
            return;
        }
        // Every click in a shop view is cancelled before any slot check, including clicks in the
        // player's own inventory part.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Negative raw slots, as from clicks outside the window, and slots beyond the menu are
        // ignored.
        if (!(event.getWhoClicked() instanceof Player player) || slot < 0 || slot >= event.getInventory().getSize()) {
            return;
        }
        // This is a reference comparison: any new ShopConfig object from the supplier counts as a
        // reload, even when its contents are equal.
        if (holder.config != shopConfig.get()) {
            // Reloaded since drawn: show the new layout instead of acting on the old one.
            if (sellHandler.canUse(player)) {
                draw(player, holder.page);
            } else {
                player.closeInventory();
            }
            return;
        }

        ShopMenuConfig menu = holder.config.menu();
        // Entry index = (page − 1) × sell slots per page + position of the slot among the sell
        // slots; with 7 sell slots, page 2 and the fourth sell slot it is 7 + 3 = 10. For a slot
        // that is not a sell slot, indexOf gives -1, but contains is checked first on the next
        // line.
        int index = (holder.page - 1) * menu.sellSlots().size() + menu.sellSlots().indexOf(slot);
        // The index bound matters on the last page, whose trailing sell slots may have no entry.
        if (menu.sellSlots().contains(slot) && index < holder.config.entries().size()) {
            sellHandler.sell(player, holder.config.entries().get(index));
            draw(player, holder.page);
        } else if (slot == menu.sellAllSlot()) {
            sellHandler.sellAll(player);
            draw(player, holder.page);
        } else if (menu.previousPageSlots().contains(slot) && holder.page > 1) {
            draw(player, holder.page - 1);
        } else if (menu.nextPageSlots().contains(slot) && holder.page < holder.pages) {
            draw(player, holder.page + 1);
        } else if (slot == menu.closeSlot()) {
            player.closeInventory();
        }
    }

    private void draw(Player player, int requestedPage) {
        ShopConfig config = shopConfig.get();
        ShopMenuConfig menu = config.menu();
        List<ShopEntry> entries = config.entries();
        int perPage = menu.sellSlots().size();
        // Ceiling division with at least one page: 10 entries over 7 slots gives (10 + 6) / 7 = 2
        // pages, and no entries still gives 1.
        int pages = Math.max(1, (entries.size() + perPage - 1) / perPage);
        // Clamping lets a redraw after a reload ask for a page that no longer exists.
        int page = Math.clamp(requestedPage, 1, pages);
        String pageText = String.valueOf(page);
        String pagesText = String.valueOf(pages);
        Holder holder = new Holder(config, page, pages);
        Inventory inventory = Bukkit.createInventory(holder, menu.rows() * 9,
                MiniText.render(menu.title(), Map.of("page", pageText, "pages", pagesText)));
        holder.inventory = inventory;

        // With the filler disabled this is null, so put clears those slots, and absent page
        // buttons leave empty slots.
        ItemStack filler = menu.fillerEnabled() ? item(menu.filler(), Map.of()) : null;
        put(inventory, menu.fillerSlots(), filler);

        int sellableAmount = 0;
        double sellableTotal = 0D;
        // Counting runs over all entries, not just this page, so the sell-all button's amount and
        // total cover every page; only entries whose slot falls on this page are drawn. On page 2
        // with 7 per page, entry 8 goes to sell slot 1.
        for (int index = 0; index < entries.size(); index++) {
            ShopEntry entry = entries.get(index);
            int amount = sellHandler.count(player, entry);
            sellableAmount += amount;
            sellableTotal += amount * entry.price();
            int slot = index - (page - 1) * perPage;
            if (slot < 0 || slot >= perPage) {
                continue;
            }
            ShopDisplayTemplate display = amount > 0 ? menu.display().available() : menu.display().unavailable();
            Map<String, String> placeholders = Map.of(
                    "display_name", entry.displayName(),
                    "plain_display_name", PlainTextComponentSerializer.plainText().serialize(MiniText.render(entry.displayName())),
                    "price", sellHandler.formatMoney(entry.price()),
                    "amount", String.valueOf(amount),
                    "total", sellHandler.formatMoney(amount * entry.price()));
            inventory.setItem(menu.sellSlots().get(slot),
                    item(entry.matcher().material(), display.name(), display.lore(), placeholders, entry.glint()));
        }

        ShopButtonTemplates buttons = menu.buttons();
        put(inventory, menu.previousPageSlots(), page > 1
                ? item(buttons.previousPage(), Map.of("previous_page", String.valueOf(page - 1), "pages", pagesText))
                : filler);
        put(inventory, menu.nextPageSlots(), page < pages
                ? item(buttons.nextPage(), Map.of("next_page", String.valueOf(page + 1), "pages", pagesText))
                : filler);
        put(inventory, menu.pageInfoSlots(), item(buttons.pageInfo(), Map.of("page", pageText, "pages", pagesText,
                "balance", sellHandler.formatMoney(sellHandler.balance(player)))));
        put(inventory, List.of(menu.sellAllSlot()), item(buttons.sellAll(), Map.of(
                "sellable_amount", String.valueOf(sellableAmount),
                "sellable_total", sellHandler.formatMoney(sellableTotal))));
        put(inventory, List.of(menu.closeSlot()), item(buttons.close(), Map.of()));
        player.openInventory(inventory);
    }

    private static void put(Inventory inventory, List<Integer> slots, ItemStack item) {
        for (int slot : slots) {
            // Skips -1, the value sell-all or close has when the layout has none.
            if (slot >= 0) {
                inventory.setItem(slot, item);
            }
        }
    }

    private static ItemStack item(ShopButtonTemplate template, Map<String, String> placeholders) {
        return item(template.material(), template.name(), template.lore(), placeholders, false);
    }

    private static ItemStack item(Material material, String name, List<String> lore, Map<String, String> placeholders, boolean glint) {
        ItemStack item = new ItemStack(material, 1);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(text(name, placeholders));
        meta.lore(lore.stream().map(line -> text(line, placeholders)).toList());
        if (glint) {
            meta.setEnchantmentGlintOverride(true);
        }
        item.setItemMeta(meta);
        return item;
    }

    private static Component text(String input, Map<String, String> placeholders) {
        return MiniText.render(input, placeholders).decoration(TextDecoration.ITALIC, false);
    }

    static final class Holder implements InventoryHolder {
        private final ShopConfig config;
        private final int page;
        private final int pages;
        private Inventory inventory;

        private Holder(ShopConfig config, int page, int pages) {
            this.config = config;
            this.page = page;
            this.pages = pages;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
