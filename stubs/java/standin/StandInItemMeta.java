// Stand-in for the Paper/Bukkit API: the item meta behind ItemStack, with its data container.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private Boolean glintOverride;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Data data = new Data();

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public void setEnchantmentGlintOverride(Boolean override) {
        this.glintOverride = override;
    }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The restriction flag is ignored; Bukkit's meta refuses a level outside the enchantment's
        // start and maximum levels, returning false, unless the flag is set.
        return !Objects.equals(enchants.put(enchantment, level), level);
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** True when nothing is set, so an item with this meta counts as having none. */
    public boolean isEmpty() {
        return displayName == null && lore == null && glintOverride == null && enchants.isEmpty()
                && flags.isEmpty() && data.values.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new Data();
            copy.data.values.putAll(data.values);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInItemMeta that && Objects.equals(displayName, that.displayName)
                && Objects.equals(lore, that.lore) && Objects.equals(glintOverride, that.glintOverride)
                && enchants.equals(that.enchants) && flags.equals(that.flags) && data.values.equals(that.data.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, glintOverride, enchants, flags, data.values);
    }

    /** Values are kept as given; every supported type is stored as it is. */
    private static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            // Stored as given and the type goes unused; Bukkit stores type.toPrimitive(value) and
            // converts back with fromPrimitive on get, so custom types' conversions never run
            // here.
            values.put(key, Objects.requireNonNull(value, "value"));
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = values.get(key);
            if (value != null && !type.getComplexType().isInstance(value)) {
                throw new IllegalArgumentException("The value under " + key + " is not a " + type.getComplexType().getSimpleName());
            }
            return type.getComplexType().cast(value);
        }
    }
}
