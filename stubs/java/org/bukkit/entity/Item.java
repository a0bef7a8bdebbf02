// Stand-in for the Paper/Bukkit API: an item lying in a world.
package org.bukkit.entity;

public interface Item {
}
