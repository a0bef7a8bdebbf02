// Stand-in for the Paper/Bukkit API: what a plug-in's plugin.yml declares.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.depend = List.of();
    }

    /** Reads plugin.yml: name, version, main, author(s), depend, commands and permissions. */
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing name, version or main becomes the text "null" here, whereas Bukkit rejects
        // such a file with an InvalidDescriptionException.
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        if (map.get("author") != null) authors.add(map.get("author").toString());
        authors.addAll(strings(map.get("authors")));
        // Names are kept as written here, whereas Bukkit replaces spaces in dependency names with
        // underscores.
        this.depend = strings(map.get("depend"));
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, properties) -> commands.put(command.toString(),
                    properties instanceof Map<?, ?> values ? copy(values) : new LinkedHashMap<>()));
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, properties) -> {
                Map<String, Object> values = properties instanceof Map<?, ?> given ? copy(given) : Map.of();
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (values.get("children") instanceof Map<?, ?> childMap) {
                    childMap.forEach((child, value) -> children.put(child.toString(), !Boolean.FALSE.equals(value)));
                } else {
                    strings(values.get("children")).forEach(child -> children.put(child, true));
                }
                // An unknown default falls back to OP here, whereas Bukkit throws, and the file's
                // default-permission key is not read.
                PermissionDefault defaultValue = values.get("default") == null
                        ? null : PermissionDefault.getByName(values.get("default").toString());
                permissions.add(new Permission(node.toString(),
                        defaultValue == null ? PermissionDefault.OP : defaultValue, children));
            });
        }
    }

    /** Stand-in helper, not in Bukkit: a YAML list or single value as strings; empty when absent. */
    public static List<String> strings(Object value) {
        if (value instanceof List<?> list) return list.stream().map(String::valueOf).toList();
        return value == null ? List.of() : List.of(value.toString());
    }

    private static Map<String, Object> copy(Map<?, ?> values) {
        Map<String, Object> copy = new LinkedHashMap<>();
        values.forEach((key, value) -> copy.put(key.toString(), value));
        return copy;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return authors;
    }

    public List<String> getDepend() {
        return depend;
    }

    /** Each command's properties (description, usage, aliases, permission) by command name. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
