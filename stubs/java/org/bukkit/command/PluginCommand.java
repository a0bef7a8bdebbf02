// Stand-in for the Paper/Bukkit API: a command a plug-in declares in its plugin.yml.
package org.bukkit.command;

import java.util.List;
import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    /** Protected in Bukkit; public here for the stand-in server, which creates the declared commands. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owningPlugin.isEnabled()) {
            // A disabled plug-in gets a message and false here, while Bukkit throws a
            // CommandException.
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin "
                    + owningPlugin.getName() + " - plugin is disabled.");
            return false;
        }
        if (!testPermission(sender)) {
            return true;
        }
        // A null executor leads to the usage text here, while in Bukkit the owning plug-in is the
        // default executor and an executor's exception is wrapped in a CommandException.
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) {
                if (!line.isEmpty()) sender.sendMessage(line);
            }
        }
        return success;
    }

    /** Asks the tab completer (or a completing executor); null from it gives matching player names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter own ? own : null;
        List<String> completions = source == null ? null : source.onTabComplete(sender, this, alias, args);
        if (completions != null) {
            return completions;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        return sender.getServer().getOnlinePlayers().stream()
                .map(player -> player.getName())
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last))
                .toList();
    }

    public Plugin getPlugin() {
        return owningPlugin;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
