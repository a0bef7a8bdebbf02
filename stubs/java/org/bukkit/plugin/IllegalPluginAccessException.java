// Stand-in for the Paper/Bukkit API: a disabled plug-in tried to schedule a task or register a listener.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
