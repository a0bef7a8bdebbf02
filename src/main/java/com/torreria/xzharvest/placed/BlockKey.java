package com.torreria.xzharvest.placed;

import org.bukkit.block.Block;

/**
 * A block position. Equal positions give equal keys, which the tracker's set and the placed-block
 * rows rely on.
 */
public record BlockKey(String world, int x, int y, int z) {
    public static BlockKey from(Block block) {
        return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }
}
