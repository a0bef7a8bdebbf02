// Stand-in for the Paper/Bukkit API: how strongly a service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
