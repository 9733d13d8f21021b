/*
 * Keeps the set of materials read from blacklist.yml together with an on/off switch, and answers
 * whether a material may not be sold. load rebuilds both from the file, recreating a default file
 * first when it is missing or fails to parse. add and remove change the set in memory and then
 * write the whole list back. isBlacklisted honours the switch, while isListed looks only at the
 * set.
 */
package xyz.beltevio.donutsell.managers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutsell.DonutSell;

/** Holds the non-sellable item list and the system on/off switch. */
public final class BlacklistManager {

    private final DonutSell plugin;
    private final File blacklistFile;

    private FileConfiguration blacklistConfig;
    /**
     * A concurrent key set, so contains can run while add or remove change the set without a lock.
     */
    private final Set<Material> blacklisted = ConcurrentHashMap.newKeySet();
    /**
     * Volatile, so a reload's new value is seen by threads that call isBlacklisted.
     */
    private volatile boolean systemEnabled = true;

    public BlacklistManager(DonutSell plugin) {
        this.plugin = plugin;
        this.blacklistFile = new File(plugin.getDataFolder(), "blacklist.yml");
    }

    public void load() {
        if (!blacklistFile.exists()) {
            createDefaultFile();
        }

        try {
            this.blacklistConfig = new YamlConfiguration();
            blacklistConfig.load(blacklistFile);
        } catch (Exception ex) {
            plugin.getLogger().severe("blacklist.yml is broken - resetting.");
            // loadConfiguration is used after the reset because it returns an empty configuration
            // rather than throwing when the file is still unreadable.
            createDefaultFile();
            this.blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);
        }

        systemEnabled = blacklistConfig.getBoolean("enabled", true);
        // Cleared before refilling, so materials dropped from the file do not linger after a
        // reload.
        blacklisted.clear();

        for (String item : blacklistConfig.getStringList("blacklisted-items")) {
            try {
                // Upper-casing with Locale.ROOT lets "stone" match STONE on any server locale; an
                // unknown name is logged and skipped while the rest still load.
                blacklisted.add(Material.valueOf(item.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ex) {
                plugin.getLogger().warning("Invalid material in blacklist.yml: " + item);
            }
        }

        plugin.getLogger().info("Loaded " + blacklisted.size() + " blacklisted items. System: "
                + (systemEnabled ? "ENABLED" : "DISABLED"));
    }

    public boolean add(Material material) {
        // Set.add returns false for a material already present, so a duplicate neither saves nor
        // reports success.
        if (material == null || !blacklisted.add(material)) {
            return false;
        }
        save();
        return true;
    }

    public boolean remove(Material material) {
        if (material == null || !blacklisted.remove(material)) {
            return false;
        }
        save();
        return true;
    }

    public boolean isListed(Material material) {
        return material != null && blacklisted.contains(material);
    }

    /**
     * Needs load to have run, since blacklistConfig is only assigned there or in
     * createDefaultFile. The names are sorted so the written file keeps a stable order.
     */
    private void save() {
        List<String> items = new ArrayList<>();
        for (Material material : blacklisted) {
            items.add(material.name());
        }
        items.sort(String.CASE_INSENSITIVE_ORDER);
        blacklistConfig.set("blacklisted-items", items);
        try {
            blacklistConfig.save(blacklistFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not write blacklist.yml: " + ex.getMessage());
        }
    }

    public boolean isBlacklisted(Material material) {
        // While the switch is off this answers false for every material, even one that is listed.
        return systemEnabled && blacklisted.contains(material);
    }

    private void createDefaultFile() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Failed to create plugin data folder.");
            }
            // An existing file is deleted first because load also calls this when the file fails
            // to parse.
            if (blacklistFile.exists() && !blacklistFile.delete()) {
                plugin.getLogger().warning("Failed to delete broken blacklist.yml.");
            }
            if (!blacklistFile.createNewFile()) {
                plugin.getLogger().warning("Failed to create blacklist.yml");
                return;
            }

            blacklistConfig = YamlConfiguration.loadConfiguration(blacklistFile);
            blacklistConfig.set("enabled", true);
            blacklistConfig.set("blacklisted-items", new ArrayList<>());
            blacklistConfig.save(blacklistFile);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to create blacklist.yml: " + ex.getMessage());
        }
    }
}
