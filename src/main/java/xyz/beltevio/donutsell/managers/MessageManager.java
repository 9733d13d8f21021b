package xyz.beltevio.donutsell.managers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;

/**
 * Every piece of text the player sees, from messages.yml.
 *
 * A message can go to the chat line, the action bar, a title and a sound, and
 * each of those channels can be switched on or off from the file.
 */
public final class MessageManager {

    /** Resource copied in on first run. */
    public static final String RESOURCE = "messages.yml";

    /** The token that expands to the prefix. */
    public static final String PREFIX_TOKEN = "[prefix]";

    private final DonutSell plugin;
    private final File file;
    private final Set<String> reported = new HashSet<>();

    /**
     * This starts empty so lookups before load return missing instead of throwing.
     */
    private YamlConfiguration config = new YamlConfiguration();

    /** Bundled defaults, the yardstick for telling a live key from a dead one. */
    private YamlConfiguration defaults = new YamlConfiguration();

    /** Set when the loaded config holds changes not yet saved. */
    private boolean dirty;

    public MessageManager(DonutSell plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), RESOURCE);
    }

    public void load() {
        boolean existed = file.exists();
        if (!existed) plugin.saveResource(RESOURCE, false);
        this.config = YamlConfiguration.loadConfiguration(file);
        this.defaults = readDefaults();
        this.reported.clear();
        // A file just written by saveResource already matches the bundle.
        if (!existed) return;

        // Pruning runs before adding so the removed count covers only keys the bundle no longer
        // has.
        int removed = pruneUnknown();
        int added = addMissingKeys(this.defaults);
        if (removed + added == 0) return;
        flush();

        if (added > 0) {
            plugin.getLogger().warning("Re-added " + added + (added == 1 ? " key" : " keys")
                    + " that " + (added == 1 ? "was" : "were") + " missing from messages.yml.");
        }
        if (removed > 0) {
            plugin.getLogger().info("Removed " + removed + (removed == 1 ? " retired key" : " retired keys")
                    + " from messages.yml.");
        }
    }

    public File getFile() {
        return file;
    }

    public String prefix() {
        // The prefix is fixed here, not read from messages.yml.
        return "<gradient:#9B01F5:#E23BE8><bold>[DonutSell]</bold><reset>";
    }

    public boolean has(String key) {
        return key != null && config.isString(key);
    }

    /** The stored text, before any expansion. */
    public String raw(String key) {
        if (key == null) return "";
        String value = config.getString(key);
        if (value == null) {
            reportMissing(key);
            return "";
        }
        return value;
    }

    /**
     * A message as coloured text, with a fallback for when the key is missing.
     */
    public String string(String key, String fallback, String... replacements) {
        String value = config.getString(key);
        if (value == null) {
            reportMissing(key);
            value = fallback == null ? "" : fallback;
        }
        return ColorUtil.colorize(expand(value, replacements));
    }

    /** The message as coloured text, with [prefix] and any placeholders expanded. */
    public String text(String key, String... replacements) {
        return ColorUtil.colorize(expand(raw(key), replacements));
    }

    /** The same, collapsed to legacy colours for anything that is not a chat line. */
    public String legacyText(String key, String... replacements) {
        return ColorUtil.colorizeLegacy(expand(raw(key), replacements));
    }

    public boolean enabled(String key, boolean fallback) {
        return config.getBoolean(key, fallback);
    }

    public List<String> list(String key, String... replacements) {
        List<String> configured = config.getStringList(key);
        // An empty list that is present in the file is valid and not reported. Only an absent key
        // is reported.
        if (configured.isEmpty() && !config.contains(key)) reportMissing(key);

        List<String> out = new ArrayList<>(configured.size());
        for (String line : configured) out.add(ColorUtil.colorize(expand(line, replacements)));
        return out;
    }

    public void send(CommandSender receiver, String key, String... replacements) {
        emit(receiver, expand(raw(key), replacements));
    }

    /**
     * Sends either a messages.yml key by name, or a line of text as written.
     */
    public void sendText(CommandSender receiver, String textOrKey) {
        if (receiver == null || textOrKey == null || textOrKey.isBlank()) return;
        if (has(textOrKey)) {
            send(receiver, textOrKey);
        } else {
            emit(receiver, textOrKey);
        }
    }

    public void sendList(CommandSender receiver, String key, String... replacements) {
        for (String line : config.getStringList(key)) emit(receiver, expand(line, replacements));
    }

    public void actionBar(Player player, String key, String... replacements) {
        if (player == null) return;

        String value = expand(raw(key), replacements);
        if (value.isEmpty()) return;

        BaseComponent[] parts = ColorUtil.components(value);
        if (parts.length == 0) return;

        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, parts);
    }

    public void title(Player player, String base, String... replacements) {
        if (player == null) return;

        String title = legacyText(base + ".title", replacements);
        String subtitle = legacyText(base + ".subtitle", replacements);
        int fadeIn = Math.max(0, config.getInt(base + ".fade-in", 10));
        int stay = Math.max(0, config.getInt(base + ".stay", 40));
        int fadeOut = Math.max(0, config.getInt(base + ".fade-out", 10));

        // The timings are read before this check but only used when there is text to show.
        if (title.isEmpty() && subtitle.isEmpty()) return;
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    public void sound(Player player, String base) {
        if (player == null) return;

        String sound = config.getString(base + ".sound", "");
        if (sound == null || sound.isEmpty()) return;

        float volume = (float) config.getDouble(base + ".volume", 1.0);
        float pitch = (float) config.getDouble(base + ".pitch", 1.0);
        try {
            player.playSound(player.getLocation(), sound.toLowerCase(Locale.ROOT), volume, pitch);
        } catch (Exception ex) {
            plugin.getLogger().warning("Unknown sound '" + sound + "' in messages.yml.");
        }
    }

    /**
     * Deliver one event across the chat line, the action bar, the title and the
     * sound, each switched on or off in the file. The title is off unless enabled.
     */
    public void feedback(CommandSender receiver, String base, String... replacements) {
        if (receiver == null || base == null) return;
        Player player = receiver instanceof Player p ? p : null;

        // The chat text is read through raw, so a missing key is reported once and then sends
        // nothing.
        if (enabled(base + ".chat.enabled", true) && !raw(base + ".chat.message").isEmpty()) {
            emit(receiver, expand(raw(base + ".chat.message"), replacements));
        }
        if (enabled(base + ".actionbar.enabled", true) && player != null) {
            actionBar(player, base + ".actionbar.message", replacements);
        }
        // The title defaults to off, unlike the other channels, so a file lacking the switch shows
        // no title.
        if (enabled(base + ".title.enabled", false) && player != null) {
            title(player, base + ".title", replacements);
        }
        if (enabled(base + ".sound.enabled", true) && player != null) {
            sound(player, base + ".sound");
        }
    }

    /** Players get chat components, other receivers get plain colour codes. */
    private void emit(CommandSender receiver, String value) {
        if (receiver == null || value == null || value.isEmpty()) return;

        if (receiver instanceof Player player) {
            BaseComponent[] parts = ColorUtil.components(value);
            if (parts.length > 0) player.spigot().sendMessage(parts);
            return;
        }
        receiver.sendMessage(ColorUtil.colorize(value));
    }

    private String expand(String value, String... replacements) {
        // Placeholders are expanded before the prefix, so [prefix] given as a replacement value
        // still expands.
        return replace(value, replacements).replace(PREFIX_TOKEN, prefix());
    }

    public static String replace(String value, String... replacements) {
        if (value == null || value.isEmpty() || replacements.length == 0) return value == null ? "" : value;
        String out = value;
        // Replacements come as name, value pairs. An odd trailing name is ignored. For example
        // ("amount", "5") turns "[amount]" into "5".
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace("[" + replacements[i] + "]", replacements[i + 1]);
        }
        return out;
    }

    /**
     * Put back any key the bundle knows that the file has lost or never had. This
     * runs on load when the file already existed, so a key that goes missing is
     * replaced rather than reported as missing on every send.
     */
    private int addMissingKeys(YamlConfiguration defaults) {
        if (defaults == null || defaults.getKeys(true).isEmpty()) return 0;

        int added = 0;
        for (String key : defaults.getKeys(true)) {
            if (!defaults.isConfigurationSection(key)) {
                added += setIfAbsent(key, defaults.get(key)) ? 1 : 0;
            }
        }
        return added;
    }

    /**
     * Drop every key the bundle does not know, so the file keeps only the keys it
     * ships with.
     */
    private int pruneUnknown() {
        if (defaults == null || defaults.getKeys(true).isEmpty()) return 0;

        int removed = 0;
        // The key set is copied first because entries are removed while looping.
        for (String key : new ArrayList<>(config.getKeys(true))) {
            // Keys the bundle knows are kept even if the player changed them. Only keys absent
            // from the bundle are dropped.
            if (config.isConfigurationSection(key) || defaults.contains(key)) continue;
            config.set(key, null);
            dirty = true;
            removed++;
        }
        dropEmptySections();
        return removed;
    }

    /** Prunes can strand a parent section with nothing under it, so strip those too. */
    private void dropEmptySections() {
        // Two passes clear a section left empty by its emptied child. Deeper chains of empty
        // sections may remain.
        for (int pass = 0; pass < 2; pass++) {
            for (String key : new ArrayList<>(config.getKeys(true))) {
                ConfigurationSection section = config.isConfigurationSection(key)
                        ? config.getConfigurationSection(key) : null;
                if (section != null && section.getKeys(true).isEmpty()) {
                    config.set(key, null);
                    dirty = true;
                }
            }
        }
    }

    /**
     * Copy every value under oldKey in the source into messages.yml under newKey.
     * A message already in messages.yml is only replaced while it still holds the
     * shipped default.
     */
    public boolean adoptSection(ConfigurationSection source, String oldKey, String newKey) {
        ConfigurationSection section = source == null ? null : source.getConfigurationSection(oldKey);
        if (section == null) return false;

        boolean changed = false;
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) continue;
            changed |= adopt(newKey + "." + key, section.get(key));
        }
        return changed;
    }

    public YamlConfiguration configuration() {
        return config;
    }

    public boolean setIfAbsent(String key, Object value) {
        if (value == null || config.contains(key)) return false;
        return write(key, value);
    }

    /** Set a key, unless the file holds a value for it that differs from the default. */
    public boolean adopt(String key, Object value) {
        if (value == null) return false;
        if (config.contains(key)) {
            Object stock = defaults.get(key);
            // A key with no shipped default, or one the player has edited, is left alone.
            if (stock == null || !stock.equals(config.get(key))) return false;
        }
        return write(key, value);
    }

    private boolean write(String key, Object value) {
        config.set(key, value);
        dirty = true;
        return true;
    }

    private YamlConfiguration readDefaults() {
        try (InputStream in = plugin.getResource(RESOURCE)) {
            if (in == null) return new YamlConfiguration();
            YamlConfiguration loaded = new YamlConfiguration();
            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            return loaded;
        } catch (Exception ex) {
            return new YamlConfiguration();
        }
    }

    /** True when there are changes a save should write back out. */
    public boolean hasPendingChanges() {
        return dirty;
    }

    public void flush() {
        if (!dirty) return;
        try {
            config.save(file);
            // Reloading after the save means in-memory state matches what was written. dirty stays
            // set when the save fails, so a later flush retries.
            config = YamlConfiguration.loadConfiguration(file);
            dirty = false;
        } catch (IOException ex) {
            plugin.getLogger().warning("Could not update messages.yml: " + ex.getMessage());
        }
    }

    private void reportMissing(String key) {
        // add returns false for a key already reported. The set is cleared on load, so each
        // missing key warns once per load.
        if (reported.add(key)) {
            plugin.getLogger().warning("Missing key '" + key + "' in messages.yml.");
        }
    }
}
