// Stand-in for the maker's core plug-in: reads YAML files from a plug-in's data folder.
package com.torreria.xzcore.api;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public final class XzConfigService {
    /** Read afresh on each call; a missing file gives an empty configuration. */
    public YamlConfiguration loadConfiguration(Plugin plugin, String fileName) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), fileName));
    }
}
