// Stand-in for the Paper/Bukkit API: the order handlers run in, NORMAL before MONITOR.
package org.bukkit.event;

public enum EventPriority {
    NORMAL,
    MONITOR
}
