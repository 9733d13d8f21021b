/*
 * Loads unit prices from prices.yml into two concurrent maps: plain material prices keyed by
 * Material, and nested "special" entries (potion type and level, enchanted book enchantment and
 * level) keyed by their uppercased dotted path. Each lookup tries the special key first, then the
 * material's price, then the default price from config.yml, and multiplies the result by the
 * plugin's player multiplier. writePrice edits prices.yml as text rather than through the YAML
 * serializer, then reparses the file and rebuilds both maps. The readable-name helpers build
 * lazily cached indexes over all item materials, which load does not reset.
 */
package xyz.beltevio.donutsell.managers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionType;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;

public final class PriceManager {

    private final DonutSell plugin;
    private final File priceFile;
    private FileConfiguration priceConfig;

    /**
     * Holds only top-level keys that name a valid Material once uppercased. Values are clamped to
     * 0 or above.
     */
    private final ConcurrentHashMap<Material, Double> prices = new ConcurrentHashMap<>();
    /**
     * Holds every nested leaf under its full uppercased path, e.g. "potion.speed.2" becomes
     * "POTION.SPEED.2". These keys are not checked against materials, potion types or
     * enchantments.
     */
    private final ConcurrentHashMap<String, Double> specialPrices = new ConcurrentHashMap<>();
    private volatile double defaultPrice = 1.0D;
    /**
     * Null until first use, then reused; neither field is rebuilt by load or reloadPrices.
     */
    private volatile Map<String, Material> readableMaterials;
    private volatile List<String> readableMaterialNames;

    public PriceManager(DonutSell plugin) {
        this.plugin = plugin;
        this.priceFile = new File(plugin.getDataFolder(), "prices.yml");
    }

    public void load() {
        // With replace=false the bundled default is copied only when no file exists, so a user's
        // edited file is kept.
        if (!priceFile.exists()) {
            plugin.saveResource("prices.yml", false);
        }

        // If parsing throws, the user's file is overwritten with the bundled default and read
        // again with loadConfiguration, which does not throw.
        try {
            priceConfig = new YamlConfiguration();
            priceConfig.load(priceFile);
        } catch (Exception e) {
            plugin.getLogger().severe("prices.yml is broken - regenerating defaults.");
            plugin.saveResource("prices.yml", true);
            priceConfig = YamlConfiguration.loadConfiguration(priceFile);
        }

        // The fallback price comes from the main config, not prices.yml, and defaults to 1.0 when
        // the key is absent.
        defaultPrice = plugin.getConfig().getDouble("default-price", 1.0D);
        prices.clear();
        specialPrices.clear();

        // getKeys(true) yields every path at every depth, e.g. "potion", "potion.speed" and
        // "potion.speed.2". Skipping sections leaves only the leaf values.
        for (String key : priceConfig.getKeys(true)) {
            if (priceConfig.isConfigurationSection(key)) continue;
            double price = parsePrice(key);
            if (price < 0D) price = 0D;

            String upperKey = key.toUpperCase(Locale.ROOT);
            // A dot means the key was nested, so it goes to specialPrices. A top-level key such as
            // "diamond" must match DIAMOND, or it is logged and dropped.
            if (upperKey.contains(".")) {
                specialPrices.put(upperKey, price);
            } else {
                try {
                    prices.put(Material.valueOf(upperKey), price);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid material in prices.yml: " + key);
                }
            }
        }

        plugin.getLogger().info("Loaded " + prices.size() + " prices and " + specialPrices.size() + " special prices.");
    }

    /**
     * A null material or an unlisted one uses defaultPrice. Example: DIAMOND configured at 10 with
     * a multiplier of 1.5 gives 15.
     */
    public double getPrice(Material material, Player player) {
        double base = material == null ? defaultPrice : prices.getOrDefault(material, defaultPrice);
        return base * plugin.getPlayerMultiplier(player);
    }

    public double getPrice(Material material) {
        return getPrice(material, null);
    }

    /**
     * Builds MATERIAL.TYPE.LEVEL, e.g. POTION, SPEED and 2 give "POTION.SPEED.2", matching potion:
     * speed: 2: in prices.yml. Without that entry the potion material's own price, then the
     * default, is used.
     */
    public double getPotionPrice(Material material, PotionType type, int level, Player player) {
        if (material == null || type == null) return getPrice(material, player);
        String key = (material.name() + "." + type.name() + "." + level).toUpperCase(Locale.ROOT);
        Double specific = specialPrices.get(key);
        double base = specific != null ? specific : prices.getOrDefault(material, defaultPrice);
        return base * plugin.getPlayerMultiplier(player);
    }

    public double getPotionPrice(Material material, PotionType type, int level) {
        return getPotionPrice(material, type, level, null);
    }

    /**
     * Only the key part of the enchantment's namespaced key is used, so minecraft:sharpness at
     * level 5 looks up "ENCHANTED_BOOK.SHARPNESS.5".
     */
    public double getEnchantedBookPrice(Enchantment enchantment, int level, Player player) {
        if (enchantment == null) return getPrice(Material.ENCHANTED_BOOK, player);
        String key = "ENCHANTED_BOOK." + enchantment.getKey().getKey().toUpperCase(Locale.ROOT) + "." + level;
        Double specific = specialPrices.get(key);
        double base = specific != null ? specific : prices.getOrDefault(Material.ENCHANTED_BOOK, defaultPrice);
        return base * plugin.getPlayerMultiplier(player);
    }

    public double getEnchantedBookPrice(Enchantment enchantment, int level) {
        return getEnchantedBookPrice(enchantment, level, null);
    }

    /** The default price with the multiplier applied for no specific player. */
    public double getDefaultPrice() {
        return defaultPrice * plugin.getPlayerMultiplier(null);
    }

    /** The raw default-price from config.yml, without any sell multiplier. */
    public double getRawDefaultPrice() {
        return defaultPrice;
    }

    /**
     * Returns the backing map itself, not a copy, so callers see later reloads and any change they
     * make alters live prices.
     */
    public Map<Material, Double> getAllPrices() {
        return prices;
    }

    public Map<String, Double> getAllSpecialPrices() {
        return specialPrices;
    }

    /**
     * Maps both the lowercased display name and the lowercased enum name of each item material
     * (AIR excluded) to that material. If two materials share a display name, the one later in
     * enum order wins.
     */
    private Map<String, Material> readableMaterialIndex() {
        Map<String, Material> index = readableMaterials;
        if (index != null) return index;
        index = new HashMap<>();
        for (Material material : Material.values()) {
            if (!material.isItem() || material == Material.AIR) continue;
            index.put(ColorUtil.displayName(material.name()).toLowerCase(Locale.ROOT), material);
            index.put(material.name().toLowerCase(Locale.ROOT), material);
        }
        readableMaterials = index;
        return index;
    }

    /**
     * Checks the trimmed, lowercased input against the index first, then falls back to
     * Material.matchMaterial with spaces turned into underscores. Example: " DIAMOND_SWORD " hits
     * the index as "diamond_sword". A null or blank input, or a non-item result, gives null.
     */
    public Material getMaterialByReadableName(String input) {
        if (input == null || input.isBlank()) return null;
        Material cached = readableMaterialIndex().get(input.trim().toLowerCase(Locale.ROOT));
        if (cached != null) {
            return cached.isItem() ? cached : null;
        }
        Material fallback = Material.matchMaterial(input.trim().replace(" ", "_"));
        return fallback != null && fallback.isItem() ? fallback : null;
    }

    /**
     * Display names of all item materials except AIR, sorted case-insensitively. The cached list
     * instance itself is returned each time.
     */
    public List<String> getReadableMaterialNames() {
        List<String> names = readableMaterialNames;
        if (names != null) return names;
        names = new ArrayList<>();
        for (Material material : Material.values()) {
            if (material.isItem() && material != Material.AIR) {
                names.add(ColorUtil.displayName(material.name()));
            }
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        readableMaterialNames = names;
        return names;
    }

    /**
     * First tries the name as a minecraft: key; NamespacedKey rejects characters such as spaces by
     * throwing, which is swallowed here. Then it scans the whole registry comparing key parts
     * case-insensitively, which also finds enchantments in other namespaces.
     */
    public Enchantment getEnchantmentByName(String name) {
        if (name == null) return null;
        try {
            Enchantment ench = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT)));
            if (ench != null) return ench;
        } catch (Exception ignored) {}

        for (Enchantment ench : Registry.ENCHANTMENT) {
            if (ench.getKey().getKey().equalsIgnoreCase(name)) {
                return ench;
            }
        }
        return null;
    }

    /** Raw configured unit price (no multiplier), or -1 when the material
     *  has no entry in prices.yml. */
    public double getRawPrice(Material material) {
        // -1 separates "no entry" from an entry configured as 0.
        Double stored = material == null ? null : prices.get(material);
        return stored == null ? -1D : stored;
    }

    /** Whether the material has a configured price entry in prices.yml. */
    public boolean hasPrice(Material material) {
        return material != null && prices.containsKey(material);
    }

    /**
     * Sets the price at {@code nodePath} (one key per nesting level) inside prices.yml
     * WITHOUT rewriting it through the YAML serializer: the file is edited as text, lines
     * are matched by indentation, and only the target node's value changes. New keys are
     * appended under their parent (creating it if needed); an inline comment on the replaced
     * line is carried over.
     *
     * @return true if written, false when the path is empty or on I/O failure.
     */
    public boolean writePrice(List<String> nodePath, double newValue) {
        // Reads the file, edits the line list, writes it back, then reparses it. Only IOException
        // is caught; an empty path returns false before any file access.
        if (nodePath == null || nodePath.isEmpty()) return false;
        try {
            String text = priceFile.exists()
                    ? Files.readString(priceFile.toPath(), StandardCharsets.UTF_8)
                    : "";
            // If any CRLF is present, the whole file is written back with CRLF.
            String eol = text.contains("\r\n") ? "\r\n" : "\n";
            // The split limit of -1 keeps trailing empty segments, which the loop below then
            // strips.
            List<String> lines = new ArrayList<>(Arrays.asList(text.split("\r?\n", -1)));
            // Drop trailing blank lines so appended keys don't pile up after them.
            while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) {
                lines.remove(lines.size() - 1);
            }

            String formatted = formatValue(newValue);
            applyLine(lines, nodePath, 0, formatted);

            // Joining and adding one line ending leaves exactly one newline at the end of the
            // file.
            Files.writeString(priceFile.toPath(), String.join(eol, lines) + eol, StandardCharsets.UTF_8);
            // Refresh the in-memory config and the price maps from the new file.
            priceConfig = YamlConfiguration.loadConfiguration(priceFile);
            // reloadPrices rebuilds only the maps. It does not re-read default-price from
            // config.yml.
            reloadPrices();
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("Could not write prices.yml: " + e.getMessage());
            return false;
        }
    }

    /** Recursively edits/appends so that the line(s) under {@code path[depth]} hold the value. */
    private void applyLine(List<String> lines, List<String> path, int depth, String value) {
        // Assumes two spaces of indentation per depth. A line matches if it starts with the key at
        // the expected indent (which also catches a leaf with a value, "  diamond: 10"), or if it
        // is exactly "key:" at any indent. Keys are compared with the case they have in the file.
        String key = path.get(depth);
        boolean leaf = depth == path.size() - 1;
        int indent = depth * 2;
        String head = " ".repeat(indent) + key + ":";

        int found = -1;
        // The first match wins; in recursive calls the search covers only the parent's child
        // block.
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith(head) || line.trim().equals(key + ":")) {
                found = i;
                break;
            }
        }

        if (found >= 0) {
            if (leaf) {
                lines.set(found, replaceValue(lines.get(found), value));
                return;
            }
            // Descend: within the child's direct lines, find/create path[depth+1].
            int start = found + 1;
            int end = start;
            while (end < lines.size()) {
                String line = lines.get(end);
                if (!line.isBlank() && !line.startsWith(" ".repeat(indent + 1))) break;
                end++;
            }
            List<String> child = new ArrayList<>(lines.subList(start, end));
            applyLine(child, path, depth + 1, value);
            lines.subList(start, end).clear();
            lines.addAll(start, child);
            return;
        }

        // A missing leaf is appended at the end of the current list, indented for its depth.
        if (leaf) {
            lines.add(head + " " + value);
            return;
        }
        // Missing intermediate: append a fresh parent line and descend there.
        lines.add(head);
        List<String> child = new ArrayList<>();
        applyLine(child, path, depth + 1, value);
        lines.addAll(child);
    }

    /** Rewrites a leaf line's value while preserving its key and inline comment. */
    private static String replaceValue(String line, String value) {
        // Keeps everything up to the first colon, writes the new value after one space, and
        // reattaches anything from the first '#' after the colon. Example: "  diamond: 10 # ore"
        // with "25" becomes "  diamond: 25 # ore".
        int colon = line.indexOf(':');
        if (colon < 0) return line + " " + value;
        String after = line.substring(colon + 1);
        int hash = after.indexOf('#');
        String comment = hash < 0 ? "" : after.substring(hash);
        return line.substring(0, colon + 1) + " " + value
                + (comment.isEmpty() ? "" : " " + comment.trim());
    }

    /** Whole numbers write bare ("50"), fractions as two decimals ("0.75"). */
    private static String formatValue(double value) {
        // The 1e15 bound keeps the long cast exact. Other values are rounded to two decimals, e.g.
        // 2.5 gives "2.50" and 50.0 gives "50".
        if (value == Math.rint(value) && Math.abs(value) < 1e15) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /** Rebuilds the in-memory price maps from {@link #priceConfig} (after a text write). */
    private void reloadPrices() {
        // Parses the same way as load, but invalid material keys are dropped silently instead of
        // logged.
        prices.clear();
        specialPrices.clear();
        for (String key : priceConfig.getKeys(true)) {
            if (priceConfig.isConfigurationSection(key)) continue;
            double price = parsePrice(key);
            if (price < 0D) price = 0D;
            String upperKey = key.toUpperCase(Locale.ROOT);
            if (upperKey.contains(".")) {
                specialPrices.put(upperKey, price);
            } else {
                try {
                    prices.put(Material.valueOf(upperKey), price);
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    /** Formats a price value the same way the file does, for editor display. */
    public String format(double value) {
        return formatValue(value);
    }

    /**
     * Numbers are used as-is and strings are parsed after trimming, e.g. "  7 " gives 7.0. A
     * missing value gives 0, and an unparsable value gives 0 with a warning.
     */
    private double parsePrice(String key) {
        Object raw = priceConfig.get(key);
        if (raw == null) return 0D;
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(raw.toString().trim());
        } catch (NumberFormatException e) {
            plugin.getLogger().warning("Invalid price value for " + key + ": " + raw);
            return 0D;
        }
    }
}
