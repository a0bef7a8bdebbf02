// Stand-in for the Paper/Bukkit API: suggests completions for a command's last argument.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    /** Returns null to fall back to online player names. */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
