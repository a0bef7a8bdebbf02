// Stand-in for the Paper/Bukkit API: a player's 36 storage slots; slot 0 is held in the main hand.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {
    /** The held stack, or an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    @Override
    HumanEntity getHolder();
}
