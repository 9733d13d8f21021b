/*
 * Loads guis/worth-filter.yml into an ordered map from category name to a list of materials. Each
 * top-level key is a category whose value is read as a list of material names. Unknown names are
 * logged and dropped. The getters expose the category names, a category's materials, and the
 * loaded configuration.
 */
package xyz.beltevio.donutsell.managers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutsell.DonutSell;

public final class WorthFilterManager {

    private static final String RESOURCE = "guis/worth-filter.yml";

    private final DonutSell plugin;
    private final File filterFile;
    private FileConfiguration filterConfig;

    /**
     * Insertion order follows the file's key order, which getCategoryNames returns.
     */
    private final Map<String, List<Material>> categories = new LinkedHashMap<>();

    public WorthFilterManager(DonutSell plugin) {
        this.plugin = plugin;
        this.filterFile = new File(new File(plugin.getDataFolder(), "guis"), "worth-filter.yml");
    }

    public void load() {
        File guisFolder = filterFile.getParentFile();
        // A failure here is only logged; loading still continues with saveResource and the read
        // below.
        if (!guisFolder.exists() && !guisFolder.mkdirs()) {
            plugin.getLogger().warning("Failed to create guis/ folder.");
        }

        if (!filterFile.exists()) {
            plugin.saveResource(RESOURCE, false);
        }

        try {
            filterConfig = new YamlConfiguration();
            filterConfig.load(filterFile);
        } catch (Exception e) {
            plugin.getLogger().severe("worth-filter.yml is broken, regenerating defaults.");
            plugin.saveResource(RESOURCE, true);
            filterConfig = YamlConfiguration.loadConfiguration(filterFile);
        }

        categories.clear();
        // Only top-level keys are read. A key whose value is not a list gets an empty list from
        // getStringList and becomes an empty category.
        for (String categoryKey : filterConfig.getKeys(false)) {
            List<String> materialNames = filterConfig.getStringList(categoryKey);
            List<Material> materials = new ArrayList<>();

            for (String name : materialNames) {
                // matchMaterial uppercases the name itself and also accepts namespaced names such as
                // "minecraft:stone"; unknown entries are logged and skipped, so a category can end
                // up empty.
                Material mat = Material.matchMaterial(name.trim());
                if (mat == null) {
                    plugin.getLogger().warning("Invalid material in worth-filter.yml [" + categoryKey + "]: " + name);
                    continue;
                }
                materials.add(mat);
            }

            categories.put(categoryKey, materials);
        }

        plugin.getLogger().info("Loaded " + categories.size() + " Worth filter categories.");
    }

    public List<String> getCategoryNames() {
        // A fresh copy, so callers cannot change the category set.
        return new ArrayList<>(categories.keySet());
    }

    public List<Material> getMaterialsInCategory(String category) {
        if (category == null) return Collections.emptyList();
        // An unknown or null category gives an empty list; a known one returns the stored list
        // itself.
        return categories.getOrDefault(category, Collections.emptyList());
    }

    public boolean hasCategory(String category) {
        return categories.containsKey(category);
    }

    public FileConfiguration getConfig() {
        return filterConfig;
    }
}
