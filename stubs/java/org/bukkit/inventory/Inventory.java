// Stand-in for the Paper/Bukkit API: a fixed number of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    /** The stack in the slot, or null when empty; changing it changes the slot. */
    ItemStack getItem(int index);

    /** Stores a copy of the item; null or air empties the slot. */
    void setItem(int index, ItemStack item);

    /** Merges into similar stacks, then fills empty slots; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** A fresh array of the slots' stacks (null for empty slots). */
    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    ItemStack[] getStorageContents();

    void setStorageContents(ItemStack[] items);

    InventoryHolder getHolder();
}
