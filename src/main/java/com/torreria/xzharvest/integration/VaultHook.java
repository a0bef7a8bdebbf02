/*
 * Wraps the Vault economy service so the shop can pay players, read balances and format money.
 * initialize must run once before the other methods; until it finds both the Vault plugin and a
 * registered Economy provider, the economy field stays null. While it is null, every other method
 * falls back: no payment, a zero balance, plain two-decimal text and "none". shutdown sets it back
 * to null.
 */
package com.torreria.xzharvest.integration;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Pays shop sales through Vault's economy. Without Vault or an economy provider the hook stays
 * unhooked and the shop refuses to open.
 */
public final class VaultHook {
    private final JavaPlugin plugin;
    private Economy economy;

    public VaultHook(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Either warning path returns with economy still null, so isHooked stays false.
     */
    public void initialize() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
            plugin.getLogger().warning("Vault is not enabled; the harvest shop is unavailable.");
            return;
        }
        RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            plugin.getLogger().warning("Vault has no economy provider; the harvest shop is unavailable.");
            return;
        }
        this.economy = registration.getProvider();
        plugin.getLogger().info("Hooked into Vault economy " + economy.getName() + ".");
    }

    public boolean isHooked() {
        return economy != null;
    }

    /**
     * A deposit; true only when the economy reports success.
     */
    public boolean pay(Player player, double amount) {
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    public double balance(Player player) {
        return economy == null ? 0D : economy.getBalance(player);
    }

    /**
     * Without a provider, 3.5 becomes "3.50"; Locale.ROOT keeps a dot as the decimal mark.
     */
    public String format(double amount) {
        return economy == null ? String.format(Locale.ROOT, "%.2f", amount) : economy.format(amount);
    }

    public String providerName() {
        return economy == null ? "none" : economy.getName();
    }

    public void shutdown() {
        economy = null;
    }
}
