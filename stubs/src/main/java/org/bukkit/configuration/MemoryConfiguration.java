// Stand-in for the host's in-memory configuration (not the real Bukkit API).
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryConfiguration extends ConfigurationSection {

    /** Values addDefault gave; a save with copyDefaults on writes those the file lacks. */
    protected final Map<String, Object> defaults = new LinkedHashMap<>();

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }
}
