// Stand-in for the Paper/Bukkit API: the loaded plug-ins and the event bus.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers each @EventHandler method of the listener for the plug-in. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Runs the matching handlers from LOWEST to MONITOR. */
    void callEvent(Event event);

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    boolean isPluginEnabled(String name);

    void enablePlugin(Plugin plugin);

    /** Calls onDisable, then drops the plug-in's tasks, listeners and services. */
    void disablePlugin(Plugin plugin);
}
