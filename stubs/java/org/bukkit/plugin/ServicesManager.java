// Stand-in for the Paper/Bukkit API: services (such as an economy) plug-ins provide to each other.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    /** The provider with the highest priority, the earliest one on a tie; null when none. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);

    /** The preferred provider itself, or null. */
    <T> T load(Class<T> service);

    void unregisterAll(Plugin plugin);
}
