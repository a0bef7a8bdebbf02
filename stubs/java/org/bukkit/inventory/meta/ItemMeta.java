// Stand-in for the Paper/Bukkit API: an item's name, lore, enchantments, flags and stored data.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {
    /** Null when no name is set. */
    Component displayName();

    void displayName(Component displayName);

    /** A copy of the lore lines, or null when none are set. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    void setEnchantmentGlintOverride(Boolean override);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... itemFlags);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
