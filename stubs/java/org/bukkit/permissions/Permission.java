// Stand-in for the Paper/Bukkit API: a permission node with its default and its children.
package org.bukkit.permissions;

import java.util.Map;

public class Permission {
    private final String name;
    private final PermissionDefault defaultValue;
    private final Map<String, Boolean> children;

    public Permission(String name, PermissionDefault defaultValue, Map<String, Boolean> children) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.children = children;
    }

    public String getName() {
        return name;
    }

    public PermissionDefault getDefault() {
        return defaultValue;
    }

    /** Child nodes granted (true) or denied (false) along with this one. */
    public Map<String, Boolean> getChildren() {
        return children;
    }
}
