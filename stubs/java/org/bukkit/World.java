// Stand-in for the Paper/Bukkit API: a world blocks and items are in.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();

    UUID getUID();

    Item dropItemNaturally(Location location, ItemStack item);
}
