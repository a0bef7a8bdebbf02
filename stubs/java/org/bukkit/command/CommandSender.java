// Stand-in for the Paper/Bukkit API: whoever runs a command (a player or the console).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    @Override
    void sendMessage(Component message);

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    void setOp(boolean value);
}
