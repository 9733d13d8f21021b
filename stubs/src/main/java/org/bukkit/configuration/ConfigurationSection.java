// Stand-in for the host's configuration section (not the real Bukkit API): dotted paths over
// nested maps, kept in file order.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> map;

    public ConfigurationSection() {
        this(new LinkedHashMap<>());
    }

    protected ConfigurationSection(Map<String, Object> map) {
        this.map = map;
    }

    /** Section and leaf paths, in file order; deep lists the paths below each section too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        collect(map, "", deep, out);
        return out;
    }

    private static void collect(Map<String, Object> map, String prefix, boolean deep, Set<String> out) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collect(cast(child), prefix + entry.getKey() + ".", true, out);
            }
        }
    }

    /** The raw value: a map for a section. */
    private Object raw(String path) {
        // Looks only in this map, so a value given by addDefault is never returned for a missing
        // path, where Bukkit's getters fall back to the defaults.
        Object value = map;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> current) || !current.containsKey(part)) return null;
            value = current.get(part);
        }
        return value;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        Object value = raw(path);
        if (value == null) return def;
        return value instanceof Map<?, ?> child ? new ConfigurationSection(cast(child)) : value;
    }

    /** A null value removes the path; a map or a section becomes a section. */
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> current = map;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = current.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                current.put(parts[i], child);
            }
            current = cast((Map<?, ?>) child);
        }
        if (value == null) current.remove(parts[parts.length - 1]);
        else current.put(parts[parts.length - 1], normalize(value));
    }

    /** Maps get string keys (so "2: 50" is the path part "2") and sections are copied. */
    protected static Object normalize(Object value) {
        if (value instanceof ConfigurationSection section) value = section.map;
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> copy = new LinkedHashMap<>();
            source.forEach((key, child) -> copy.put(String.valueOf(key), normalize(child)));
            return copy;
        }
        return value;
    }

    public boolean contains(String path) {
        return raw(path) != null;
    }

    public boolean isSet(String path) {
        return contains(path);
    }

    public boolean isString(String path) {
        return raw(path) instanceof String;
    }

    public boolean isConfigurationSection(String path) {
        return raw(path) instanceof Map;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return raw(path) instanceof Map<?, ?> child ? new ConfigurationSection(cast(child)) : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = raw(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return raw(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0D);
    }

    public double getDouble(String path, double def) {
        return raw(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return raw(path) instanceof Boolean bool ? bool : def;
    }

    /** Scalars in the list become strings; maps and lists in it are left out. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (raw(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    out.add(item.toString());
                }
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }
}
