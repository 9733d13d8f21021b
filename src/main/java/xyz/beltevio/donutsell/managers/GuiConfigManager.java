/*
 * Keeps the sell and worth menu configurations both on disk under the plugin's guis folder and in
 * memory. load() copies a bundled default into place when a file is absent and parses each file.
 * It then fills in any leaf options the bundled copy has that the player's file lacks. Last, it
 * regenerates any file whose required title key is missing. The parsed configurations are shared
 * through sell() and worth() and written back by saveSell() and saveWorth(), which rely on load()
 * having set the file fields first.
 */
package xyz.beltevio.donutsell.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutsell.DonutSell;

/**
 * Loads the two menu files under guis/.
 *
 * Same contract as MessageManager, a player file that loads is kept as is and
 * only has the options missing from it written into it. A file that will not
 * read is replaced by its default rather than failing.
 */
public final class GuiConfigManager {

    public static final String SELL_RESOURCE = "guis/sell.yml";
    public static final String WORTH_RESOURCE = "guis/worth.yml";
    public static final String FILTER_RESOURCE = "guis/worth-filter.yml";

    private final DonutSell plugin;
    private final MessageManager messages;

    private File sellFile;
    private File worthFile;

    private YamlConfiguration sell;
    private YamlConfiguration worth;

    public GuiConfigManager(DonutSell plugin, MessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void load() {
        File folder = new File(plugin.getDataFolder(), "guis");
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Failed to create guis/ folder.");
        }

        this.sellFile = new File(folder, "sell.yml");
        this.worthFile = new File(folder, "worth.yml");
        this.sell = loadOrSave(sellFile, SELL_RESOURCE);
        this.worth = loadOrSave(worthFile, WORTH_RESOURCE);

        // Healing runs before validate, so a file that lacks only its title gets the title back
        // from the bundle instead of being replaced wholesale.
        heal(sell, sellFile, SELL_RESOURCE);
        heal(worth, worthFile, WORTH_RESOURCE);
        validate();
    }

    public YamlConfiguration sell() { return sell; }
    public YamlConfiguration worth() { return worth; }

    public File getSellFile() { return sellFile; }
    public File getWorthFile() { return worthFile; }

    private YamlConfiguration loadOrSave(File file, String resource) {
        if (!file.exists()) plugin.saveResource(resource, false);
        try {
            return YamlConfiguration.loadConfiguration(file);
        } catch (Exception ex) {
            plugin.getLogger().severe(file.getName() + " is broken - regenerating defaults.");
            plugin.saveResource(resource, true);
            return YamlConfiguration.loadConfiguration(file);
        }
    }

    private void heal(YamlConfiguration target, File file, String resource) {
        if (target == null || !file.exists()) return;
        YamlConfiguration defaults = readResource(resource);
        if (defaults == null) return;

        int added = 0;
        for (String key : defaults.getKeys(true)) {
            // Section keys are skipped, so only leaf values are copied, and a value already in the
            // player's file is never overwritten. For example, defaults holding gui.title and
            // gui.rows, against a file holding only gui.title, add gui.rows, so added is 1 and the
            // file is saved once.
            if (defaults.isConfigurationSection(key)) continue;
            if (!target.contains(key)) {
                target.set(key, defaults.get(key));
                added++;
            }
        }
        if (added == 0) return;

        write(target, file, resource);
        plugin.getLogger().info("Added " + added + " new options to " + resource + ".");
    }

    private YamlConfiguration readResource(String resource) {
        try (InputStream in = plugin.getResource(resource)) {
            // A resource absent from the jar, or one that fails to parse, yields null, which makes
            // heal do nothing.
            if (in == null) return null;
            YamlConfiguration loaded = new YamlConfiguration();
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return loaded;
        } catch (Exception ex) {
            return null;
        }
    }

    private void validate() {
        // Each file is judged by one required string: title at the top of sell.yml, and gui.title
        // in worth.yml. A failing file is overwritten in full by its default, losing player edits.
        if (sell == null || sell.getString("title") == null) {
            plugin.getLogger().severe("guis/sell.yml is broken - regenerating defaults.");
            plugin.saveResource(SELL_RESOURCE, true);
            sell = YamlConfiguration.loadConfiguration(sellFile);
        }
        if (worth == null || worth.getString("gui.title") == null) {
            plugin.getLogger().severe("guis/worth.yml is broken - regenerating defaults.");
            plugin.saveResource(WORTH_RESOURCE, true);
            worth = YamlConfiguration.loadConfiguration(worthFile);
        }
    }

    private void write(YamlConfiguration config, File file, String resource) {
        try {
            // Save errors are logged and swallowed, so the in-memory configuration stays in use
            // even when the disk copy is stale.
            config.save(file);
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to save " + resource + ": " + ex.getMessage());
        }
    }

    public void saveSell() { write(sell, sellFile, SELL_RESOURCE); }
    public void saveWorth() { write(worth, worthFile, WORTH_RESOURCE); }
}
