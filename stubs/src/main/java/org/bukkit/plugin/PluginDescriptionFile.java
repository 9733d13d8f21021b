// Stand-in for the host's plugin.yml reader (not the real Bukkit API): name, version, main and
// commands.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final Map<String, ConfigurationSection> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(Reader reader) throws IOException, InvalidConfigurationException {
        YamlConfiguration yml = new YamlConfiguration();
        yml.load(reader);
        // A missing name, version or main gives null here, whereas Bukkit rejects such a
        // plugin.yml with InvalidDescriptionException.
        this.name = yml.getString("name");
        this.version = yml.getString("version");
        this.main = yml.getString("main");
        ConfigurationSection section = yml.getConfigurationSection("commands");
        if (section != null) {
            for (String command : section.getKeys(false)) {
                ConfigurationSection properties = section.getConfigurationSection(command);
                commands.put(command, properties == null ? new ConfigurationSection() : properties);
            }
        }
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

    /** Each command with its properties (description, usage, aliases). */
    public Map<String, ConfigurationSection> getCommands() {
        return commands;
    }
}
