// Stand-in for the Paper/Bukkit API: block state of a block that grows through ages.
package org.bukkit.block.data;

public interface Ageable extends BlockData {
    int getAge();

    /** Throws IllegalArgumentException outside 0..getMaximumAge(). */
    void setAge(int age);

    int getMaximumAge();
}
