// Stand-in for the Paper/Bukkit API: whatever owns an inventory (a player or a plug-in's menu).
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
