/*
 * Sells harvest items from a player's main storage slots for economy money and reports the result.
 * Both sale paths first pass canUse, which checks the current shop config and the economy hook.
 * For each shop entry they count matching items, pay for that count, then remove the items and
 * write an asynchronous audit record. Because payment comes first, a failed payment leaves the
 * items in place. The shop config is read through a supplier on each call.
 */
package com.torreria.xzharvest.shop;

import com.torreria.xzharvest.config.MiniText;
import com.torreria.xzharvest.integration.VaultHook;
import com.torreria.xzharvest.item.HarvestItemData;
import com.torreria.xzharvest.item.HarvestItemInspector;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class SellHandler {
    private final Logger logger;
    private final Supplier<ShopConfig> shopConfig;
    private final VaultHook vaultHook;
    private final HarvestItemInspector itemInspector;
    private final ShopSaleAuditRepository auditRepository;
    private final String serverVersion;
    private final String pluginVersion;

    public SellHandler(
            Logger logger,
            Supplier<ShopConfig> shopConfig,
            VaultHook vaultHook,
            HarvestItemInspector itemInspector,
            ShopSaleAuditRepository auditRepository,
            String serverVersion,
            String pluginVersion
    ) {
        this.logger = logger;
        this.shopConfig = shopConfig;
        this.vaultHook = vaultHook;
        this.itemInspector = itemInspector;
        this.auditRepository = auditRepository;
        this.serverVersion = serverVersion;
        this.pluginVersion = pluginVersion;
    }

    public SellResult sell(Player player, ShopEntry entry) {
        if (!canUse(player)) {
            return SellResult.EMPTY;
        }

        int count = count(player, entry);
        if (count <= 0) {
            player.sendMessage(MiniText.render("<yellow>You do not have any " + entry.displayName() + "<yellow> to sell."));
            return SellResult.EMPTY;
        }

        // Example: 10 items at 2.5 each pay 25.0.
        double total = count * entry.price();
        if (!vaultHook.pay(player, total)) {
            player.sendMessage(MiniText.render("<red>Payment failed. Your items were not removed."));
            return SellResult.EMPTY;
        }

        // If fewer items are removed than were counted, a warning is logged. The audit, the
        // message and the result then use the removed amount, while the payment was already made
        // for the full count.
        int removed = remove(player, entry, count);
        if (removed != count) {
            logger.warning("Expected to remove " + count + " " + entry.key() + " from " + player.getName()
                    + " but removed " + removed);
        }

        audit(player, entry, removed, totalFor(entry, removed));
        player.sendMessage(MiniText.render(
                "<green>Sold <amount>x " + entry.displayName() + "<green> for <total>.",
                Map.of("amount", String.valueOf(removed), "total", vaultHook.format(totalFor(entry, removed)))
        ));
        return new SellResult(removed, totalFor(entry, removed));
    }

    /**
     * Entries are sold in config order, and each one is paid and removed before the next starts.
     */
    public SellResult sellAll(Player player) {
        if (!canUse(player)) {
            return SellResult.EMPTY;
        }

        int totalItems = 0;
        double totalPaid = 0D;
        for (ShopEntry entry : shopConfig.get().entries()) {
            int count = count(player, entry);
            if (count <= 0) {
                continue;
            }

            double total = count * entry.price();
            // A failed payment stops the loop, but earlier entries stay sold and are still counted
            // in the totals.
            if (!vaultHook.pay(player, total)) {
                player.sendMessage(MiniText.render("<red>Payment failed while selling " + entry.displayName() + "<red>. Remaining items were not removed."));
                break;
            }

            int removed = remove(player, entry, count);
            audit(player, entry, removed, totalFor(entry, removed));
            totalItems += removed;
            totalPaid += totalFor(entry, removed);
        }

        // If the first payment fails, the player gets both the failure message and this no-items
        // message.
        if (totalItems <= 0) {
            player.sendMessage(MiniText.render("<yellow>You do not have any sellable harvest items."));
            return SellResult.EMPTY;
        }

        player.sendMessage(MiniText.render(
                "<green>Sold <amount>x harvest item(s) for <total>.",
                Map.of("amount", String.valueOf(totalItems), "total", vaultHook.format(totalPaid))
        ));
        return new SellResult(totalItems, totalPaid);
    }

    public int count(Player player, ShopEntry entry) {
        int total = 0;
        // Only storage contents are scanned, and the stack amounts of all matching stacks are
        // added together.
        for (ItemStack itemStack : player.getInventory().getStorageContents()) {
            if (matches(entry, itemStack)) {
                total += itemStack.getAmount();
            }
        }
        return total;
    }

    public boolean matches(ShopEntry entry, ItemStack itemStack) {
        Optional<HarvestItemData> itemData = itemInspector.inspect(itemStack);
        return entry.matcher().matches(itemStack, itemData);
    }

    /**
     * The checks run in a fixed order and stop at the first failure with its own message: enabled,
     * valid layout, at least one entry, economy hooked.
     */
    public boolean canUse(Player player) {
        ShopConfig config = shopConfig.get();
        if (!config.enabled()) {
            player.sendMessage(MiniText.render("<red>The harvest shop is currently disabled."));
            return false;
        }

        if (!config.layoutValid()) {
            // Shows only the first disabled reason. It falls back to a generic text when none is
            // listed.
            String reason = config.disabledReasons().isEmpty()
                    ? "invalid layout"
                    : config.disabledReasons().getFirst();
            player.sendMessage(MiniText.render("<red>The harvest shop layout is invalid: <gray>" + reason));
            return false;
        }

        if (config.entries().isEmpty()) {
            player.sendMessage(MiniText.render("<red>The harvest shop has no sellable items configured."));
            return false;
        }

        if (!vaultHook.isHooked()) {
            player.sendMessage(MiniText.render("<red>Economy is not available right now."));
            return false;
        }

        return true;
    }

    public String formatMoney(double amount) {
        return vaultHook.format(amount);
    }

    public double balance(Player player) {
        return vaultHook.balance(player);
    }

    /**
     * Takes from slots in ascending index order until the requested amount is reached. Example:
     * asking for 70 from stacks of 64 and 20 empties the first stack and leaves 14 in the second.
     */
    private int remove(Player player, ShopEntry entry, int amount) {
        ItemStack[] contents = player.getInventory().getStorageContents();
        int remaining = amount;
        int removed = 0;

        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack itemStack = contents[index];
            if (!matches(entry, itemStack)) {
                continue;
            }

            int remove = Math.min(remaining, itemStack.getAmount());
            itemStack.setAmount(itemStack.getAmount() - remove);
            // A stack emptied to zero is cleared from the slot.
            if (itemStack.getAmount() <= 0) {
                contents[index] = null;
            }
            remaining -= remove;
            removed += remove;
        }

        // Writes the changed array back so that cleared slots take effect in the inventory.
        player.getInventory().setStorageContents(contents);
        return removed;
    }

    private double totalFor(ShopEntry entry, int amount) {
        return amount * entry.price();
    }

    private void audit(Player player, ShopEntry entry, int amount, double total) {
        // A sale that removed nothing is never recorded.
        if (amount <= 0) {
            return;
        }

        ShopSaleAuditRecord record = new ShopSaleAuditRecord(
                System.currentTimeMillis(),
                player.getUniqueId().toString(),
                player.getName(),
                entry.key(),
                entry.cropId(),
                entry.matcher().auditRarity(),
                amount,
                entry.price(),
                total,
                vaultHook.providerName(),
                serverVersion,
                pluginVersion
        );

        // The insert is not awaited, so a failed write is only logged and does not affect the
        // sale.
        CompletableFuture<Void> future = auditRepository.insert(record);
        future.exceptionally(throwable -> {
            logger.log(Level.WARNING, "Failed to record XzHarvest shop sale audit for " + player.getName(), throwable);
            return null;
        });
    }
}
