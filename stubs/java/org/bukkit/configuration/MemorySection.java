// Stand-in for the Bukkit configuration API: a section kept in memory, keys in insertion order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Paths always split on '.', whereas Bukkit takes the separator from the root configuration's
 * options, and no default section is ever consulted here.
 */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    protected MemorySection() {
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path looks up the key "" in this section, whereas Bukkit returns the section
        // itself.
        MemorySection parent = parentOf(path, false);
        Object value = parent == null ? null : parent.map.get(lastKey(path));
        return value != null ? value : def;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection parent = parentOf(path, value != null);
        if (value == null) {
            if (parent != null) {
                parent.map.remove(lastKey(path));
            }
        } else {
            parent.map.put(lastKey(path), value instanceof Map<?, ?> values ? new MemorySection().fill(values) : value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = new MemorySection();
        parentOf(path, true).map.put(lastKey(path), section);
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every non-null element is kept as text here, whereas Bukkit keeps only strings and
            // primitive wrappers and skips other elements such as maps.
            list.stream().filter(Objects::nonNull).forEach(element -> result.add(String.valueOf(element)));
        }
        return result;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** Replaces this section's contents with the given map; nested maps become sections, null values are skipped. */
    protected MemorySection fill(Map<?, ?> values) {
        map.clear();
        values.forEach((key, value) -> {
            if (value != null) {
                map.put(String.valueOf(key), value instanceof Map<?, ?> child ? new MemorySection().fill(child) : value);
            }
        });
        return this;
    }

    /** This section as plain nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection section ? section.toMap() : value));
        return result;
    }

    // The section holding the last key of a dotted path; missing or scalar steps are replaced by new sections when create is set.
    private MemorySection parentOf(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        int dot;
        while ((dot = path.indexOf('.', start)) >= 0) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                next = new MemorySection();
                section.map.put(key, next);
            }
            section = (MemorySection) next;
            start = dot + 1;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
