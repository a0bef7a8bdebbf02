// Stand-in for the Paper/Bukkit API: a block at a position in a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    BlockData getBlockData();
}
