package xyz.beltevio.donutsell.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

import xyz.beltevio.donutsell.DonutSell;

/**
 * Brings the plugin's files up to the running version.
 *
 * Missing options are added to config.yml, old GUI files and message blocks are
 * moved to where they live now, retired keys are removed, and what happened is
 * left in notes for the caller to report.
 */
public final class ConfigEditor {

    /** Keys of the old sell section in config.yml that carry their value over verbatim. */
    private static final List<String> SELL_CARRIED = new ArrayList<>();
    /** Worded message blocks lifted out of config.yml, mapped to where they belong now. */
    private static final Map<String, String> RETIRED_MESSAGE_BLOCKS = new LinkedHashMap<>();
    /** Worded message blocks in the sell GUI, mapped to where they belong now. */
    private static final Map<String, String> SELL_MESSAGE_BLOCKS = new LinkedHashMap<>();
    /** Old wording key on the left, where it was moved to on the right; one key may go to two places. */
    private static final List<Map.Entry<String, String>> WORTH_MESSAGE_KEYS = new ArrayList<>();
    /** Keys no longer used in config.yml, removed on an upgrade. */
    private static final Set<String> RETIRED_CONFIG_KEYS = new LinkedHashSet<>();

    private static final String VERSION_KEY = "config-version";

    private final DonutSell plugin;
    private final MessageManager messages;
    private final GuiConfigManager guis;

    private final List<String> notes = new ArrayList<>();

    static {
        SELL_CARRIED.add("title");
        SELL_CARRIED.add("rows");
        SELL_CARRIED.add("open-sound");
        SELL_CARRIED.add("close-sound");
        SELL_CARRIED.add("confirm-button");

        RETIRED_MESSAGE_BLOCKS.put("sell-message", "sell.success");
        RETIRED_MESSAGE_BLOCKS.put("sell-empty", "sell.empty");
        RETIRED_MESSAGE_BLOCKS.put("blacklist-return", "sell.blacklist-return");

        SELL_MESSAGE_BLOCKS.put("sell-message", "sell.success");
        SELL_MESSAGE_BLOCKS.put("sell-empty", "sell.empty");
        SELL_MESSAGE_BLOCKS.put("blacklist-return", "sell.blacklist-return");

        WORTH_MESSAGE_KEYS.add(Map.entry("messages.worth-chat", "worth.item.chat.enabled"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.worth", "worth.item.chat.message"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.worth-actionbar", "worth.item.actionbar.enabled"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.worth", "worth.item.actionbar.message"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.not-found-chat", "worth.not-found.chat.enabled"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.not-found", "worth.not-found.chat.message"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.not-found-actionbar", "worth.not-found.actionbar.enabled"));
        WORTH_MESSAGE_KEYS.add(Map.entry("messages.not-found", "worth.not-found.actionbar.message"));
        WORTH_MESSAGE_KEYS.add(Map.entry("sounds.not-found.enabled", "worth.not-found.sound.enabled"));
        WORTH_MESSAGE_KEYS.add(Map.entry("sounds.not-found.sound", "worth.not-found.sound.sound"));
        WORTH_MESSAGE_KEYS.add(Map.entry("sounds.not-found.volume", "worth.not-found.sound.volume"));
        WORTH_MESSAGE_KEYS.add(Map.entry("sounds.not-found.pitch", "worth.not-found.sound.pitch"));

        RETIRED_CONFIG_KEYS.add("sell");
        RETIRED_CONFIG_KEYS.add("sellGUI");
        RETIRED_CONFIG_KEYS.add("worth-lore");
        RETIRED_CONFIG_KEYS.add("prefix");
        RETIRED_CONFIG_KEYS.add("blacklisted-items");
        RETIRED_CONFIG_KEYS.add("item-prices");
        RETIRED_CONFIG_KEYS.add("economy-plugin");
    }

    public ConfigEditor(DonutSell plugin, MessageManager messages, GuiConfigManager guis) {
        this.plugin = plugin;
        this.messages = messages;
        this.guis = guis;
    }

    /**
     * Brings files saved by an older release to the running version, and leaves
     * whatever happened in notes for the caller to report.
     */
    public void prepare() {
        // Cleared so that each run of prepare() reports only what that run did.
        notes.clear();

        String installed = readInstalledVersion();
        String wanted = bundledVersion();
        // A missing or blank config-version counts as an upgrade. The installed value is trimmed
        // and lower-cased, so " 2.1 " against "2.1" is not an upgrade.
        boolean upgrade = installed == null || !wanted.equalsIgnoreCase(installed);
        if (upgrade) {
            if (installed == null) {
                notes.add("Your files did not carry a version, so they were updated to version " + wanted + ".");
            } else {
                notes.add("Your files were written for version " + installed + ", so they were updated to version " + wanted + ".");
            }
            // The old files are moved before messages and guis load, so the files they read
            // already hold the carried values.
            carryLegacyGuiFiles();
            carrySellGui();
        }

        messages.load();
        guis.load();

        // Runs on every start, not only on an upgrade.
        addMissingConfigKeys();

        if (upgrade) {
            // Needs messages and the GUI files loaded, since it adopts into messages and edits
            // guis.sell() and guis.worth().
            carryMessageBlocks();
            // The GUI files were changed above, so they are read once more.
            guis.load();
            dropRetiredConfigKeys();
            // Stamped last. If an earlier step throws, the old version stays on disk and the
            // upgrade runs again on the next start. This save also writes the blocks cleared by
            // carryMessageBlocks().
            stampVersion(wanted);
        }
    }

    public List<String> notes() {
        return notes;
    }

    /* ------------------------------------------------------------------ */
    /*  The version                                                        */
    /* ------------------------------------------------------------------ */

    private String readInstalledVersion() {
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.isFile()) {
            return null;
        }
        try {
            YamlConfiguration installed = YamlConfiguration.loadConfiguration(file);
            Object raw = installed.get(VERSION_KEY);
            // Any read or parse failure counts as no version, which forces an upgrade.
            return raw == null ? null : normalizeVersion(String.valueOf(raw));
        } catch (Exception ex) {
            return null;
        }
    }

    private String bundledVersion() {
        YamlConfiguration bundled = readBundledConfig();
        Object raw = bundled == null ? null : bundled.get(VERSION_KEY);
        // Falls back to the version in plugin.yml when the shipped config.yml carries no
        // config-version.
        return raw == null ? plugin.getDescription().getVersion() : String.valueOf(raw);
    }

    /**
     * Every key the shipped config.yml offers that your file never had is added at
     * its shipped value, leaving everything you set alone. This only ever grows the
     * file.
     */
    private void addMissingConfigKeys() {
        YamlConfiguration bundled = readBundledConfig();
        if (bundled == null) {
            return;
        }
        File file = new File(plugin.getDataFolder(), "config.yml");
        if (!file.isFile()) {
            return;
        }
        // The file itself is read, so a key counts as present only if it is actually written
        // there.
        YamlConfiguration onDisk = YamlConfiguration.loadConfiguration(file);

        int added = 0;
        // getKeys(true) yields section paths and leaf paths. Sections are skipped so only leaves
        // are copied. A leaf already on disk keeps its value, whatever that value is.
        for (String key : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(key) || onDisk.get(key) != null) {
                continue;
            }
            plugin.getConfig().set(key, bundled.get(key));
            added++;
        }
        if (added > 0) {
            saveConfig();
            plugin.getLogger().info("Added " + added + " new options to config.yml.");
        }
    }

    /**
     * Null when the jar has no config.yml or it fails to parse. Callers then add nothing or fall
     * back to the plugin.yml version.
     */
    private YamlConfiguration readBundledConfig() {
        try (InputStream in = plugin.getResource("config.yml")) {
            if (in == null) {
                return null;
            }
            YamlConfiguration bundled = new YamlConfiguration();
            bundled.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return bundled;
        } catch (IOException | InvalidConfigurationException ex) {
            return null;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  sellGUI.yml and the old worth folder                                */
    /* ------------------------------------------------------------------ */

    private void carryLegacyGuiFiles() {
        File dataFolder = plugin.getDataFolder();
        mergeAway(new File(dataFolder, "sellGUI.yml"), new File(new File(dataFolder, "guis"), "sell.yml"), "guis/sell.yml");
        mergeAway(new File(new File(dataFolder, "Worth"), "config.yml"), new File(new File(dataFolder, "guis"), "worth.yml"), "guis/worth.yml");
    }

    /** Pours an old file's values into its new home and archives the old copy. */
    private void mergeAway(File legacy, File target, String resource) {
        // Runs only while the new file does not exist yet, so an existing guis file is never
        // overwritten. A legacy file with no keys stays where it is.
        if (legacy == null || !legacy.isFile() || target.exists()) {
            return;
        }
        YamlConfiguration source = YamlConfiguration.loadConfiguration(legacy);
        if (source.getKeys(true).isEmpty()) {
            return;
        }
        // The shipped file is written first, so keys the old file lacks get their shipped values.
        // The old leaf values are then laid over it.
        plugin.saveResource(resource, false);
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(target);
        for (String key : source.getKeys(true)) {
            if (!source.isConfigurationSection(key)) {
                merged.set(key, source.get(key));
            }
        }
        try {
            merged.save(target);
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not write " + resource + ": " + ex.getMessage());
            return;
        }
        // Archived only after the save succeeds. If the write fails, the legacy file stays in
        // place for the next upgrade. For example, Worth/config.yml becomes
        // Worth/config.yml.migrated, replacing any earlier backup.
        File backup = new File(legacy.getParentFile(), legacy.getName() + ".migrated");
        try {
            Files.move(legacy.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            notes.add("Your old " + relative(legacy) + " now lives in " + resource + ", the old file is kept as " + relative(backup) + ".");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not archive " + relative(legacy) + ": " + ex.getMessage());
        }
    }

    private String relative(File file) {
        String base = plugin.getDataFolder().getAbsolutePath();
        String path = file.getAbsolutePath();
        // With the data folder as the base, <data folder>/Worth/config.yml is shown as
        // Worth/config.yml. A file outside the data folder is shown by its name only.
        return path.startsWith(base) ? path.substring(base.length()).replaceFirst("^[\\/]+", "") : file.getName();
    }

    /* ------------------------------------------------------------------ */
    /*  config.yml to sell.yml                                             */
    /* ------------------------------------------------------------------ */

    /** Copies the old sell block out of config.yml into the sell GUI, once. */
    private void carrySellGui() {
        // Read from the in-memory config, which still holds "sell" because retired keys are
        // dropped only at the end of prepare().
        ConfigurationSection legacy = plugin.getConfig().getConfigurationSection("sell");
        if (legacy == null) {
            return;
        }
        File target = new File(new File(plugin.getDataFolder(), "guis"), "sell.yml");
        if (target.exists()) {
            return;
        }

        // The shipped file is written before the carried keys are laid over it. If none of the
        // carried keys exist, the shipped file stays and nothing is noted.
        plugin.saveResource("guis/sell.yml", false);
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(target);
        int moved = 0;
        for (String key : SELL_CARRIED) {
            Object value = legacy.get(key);
            if (value == null) {
                continue;
            }
            merged.set(key, value);
            moved++;
        }
        if (moved == 0) {
            return;
        }
        try {
            merged.save(target);
            notes.add("Your sell GUI settings were moved into guis/sell.yml.");
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not write guis/sell.yml: " + ex.getMessage());
        }
    }

    /**
     * Moves worded message blocks out of config.yml and the GUI files into the
     * messages, so a message someone typed a version earlier keeps working. Only
     * runs on an upgrade.
     */
    private void carryMessageBlocks() {
        int moved = 0;

        for (Map.Entry<String, String> block : RETIRED_MESSAGE_BLOCKS.entrySet()) {
            ConfigurationSection section = plugin.getConfig().getConfigurationSection(block.getKey());
            if (section == null) {
                continue;
            }
            // The old block is cleared whether or not it was adopted, so it is never carried
            // twice.
            if (messages.adoptSection(plugin.getConfig(), block.getKey(), block.getValue())) {
                moved++;
            }
            plugin.getConfig().set(block.getKey(), null);
        }

        YamlConfiguration sell = guis.sell();
        if (sell != null) {
            boolean sellChanged = false;
            for (Map.Entry<String, String> block : SELL_MESSAGE_BLOCKS.entrySet()) {
                if (messages.adoptSection(sell, block.getKey(), block.getValue())) {
                    sellChanged = true;
                }
                sell.set(block.getKey(), null);
            }
            if (sellChanged) {
                guis.saveSell();
                moved++;
            }
        }

        YamlConfiguration worth = guis.worth();
        if (worth != null) {
            boolean worthChanged = false;
            for (Map.Entry<String, String> move : WORTH_MESSAGE_KEYS) {
                if (!worth.contains(move.getKey())) {
                    continue;
                }
                if (messages.adopt(move.getValue(), worth.get(move.getKey()))) {
                    worthChanged = true;
                }
            }
            // The old keys are removed with their parent sections, after every move has read them,
            // even when they are empty, and that alone counts as a change.
            if (worth.contains("messages") || worth.contains("sounds.not-found")) {
                worth.set("messages", null);
                worth.set("sounds.not-found", null);
                worthChanged = true;
            }
            if (worthChanged) {
                guis.saveWorth();
                moved++;
                notes.add("Your worth GUI wording was moved into messages.yml.");
            }
        }

        // Messages are written once at the end rather than after each adopt.
        if (moved > 0 && messages.hasPendingChanges()) {
            messages.flush();
        }
    }

    /** Removes the keys config.yml no longer uses. */
    private void dropRetiredConfigKeys() {
        boolean changed = false;
        for (String key : RETIRED_CONFIG_KEYS) {
            if (plugin.getConfig().contains(key)) {
                plugin.getConfig().set(key, null);
                changed = true;
            }
        }
        if (changed) {
            saveConfig();
        }
    }

    private void stampVersion(String version) {
        plugin.getConfig().set(VERSION_KEY, version);
        saveConfig();
    }

    /**
     * The config is reloaded after saving, so getConfig() matches the file. A failure is logged,
     * not thrown.
     */
    private void saveConfig() {
        try {
            plugin.saveConfig();
            plugin.reloadConfig();
        } catch (RuntimeException ex) {
            plugin.getLogger().warning("Could not rewrite config.yml: " + ex.getMessage());
        }
    }

    /**
     * Trims and lower-cases the raw value, so " V2.1 " becomes "v2.1". A blank value gives null.
     */
    private static String normalizeVersion(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        return trimmed.isEmpty() ? null : trimmed;
    }
}
