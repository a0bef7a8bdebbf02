// Stand-in for the maker's core plug-in: opens storage and hands its services to dependent plug-ins.
package com.torreria.xzcore;

import com.torreria.xzcore.api.XzConfigService;
import com.torreria.xzcore.api.XzCoreApi;
import com.torreria.xzcore.api.XzKeyService;
import com.torreria.xzcore.api.XzStorageService;
import com.torreria.xzcore.api.XzTaskService;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class XzCore extends JavaPlugin {
    private static volatile XzCoreApi api;

    public static XzCoreApi getApi() {
        XzCoreApi current = api;
        if (current == null) throw new IllegalStateException("XzCore is not enabled");
        return current;
    }

    /**
     * config.yml is optional: storage.type mysql with storage.mysql.url (a JDBC URL), .user and
     * .password selects MySQL/MariaDB; anything else keeps one SQLite file per plug-in.
     */
    @Override
    public void onEnable() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "config.yml"));
        boolean mysql = "mysql".equalsIgnoreCase(config.getString("storage.type"));
        String mysqlUrl = mysql ? config.getString("storage.mysql.url") : null;
        if (mysql && mysqlUrl == null) {
            getLogger().warning("storage.mysql.url is not set; using SQLite");
        }
        XzStorageService storage = new XzStorageService(getDataFolder(), mysqlUrl,
                config.getString("storage.mysql.user"), config.getString("storage.mysql.password"));
        api = new XzCoreApi(storage, new XzKeyService(), new XzTaskService(), new XzConfigService());
        getLogger().info("Storage: " + (mysqlUrl == null ? "SQLite in " + getDataFolder() : "MySQL"));
    }

    @Override
    public void onDisable() {
        XzCoreApi current = api;
        api = null;
        if (current != null) current.storage().close();
    }
}
