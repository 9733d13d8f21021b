package xyz.beltevio.donutsell.managers;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionType;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;

/**
 * PlaceholderAPI expansion backed by the live in-memory price data of the {@code PriceManager}.
 *
 * <p>Supported placeholders (all namespaced, <b>case-insensitive</b> — {@code onRequest}
 * uppercases the request internally):</p>
 * <ul>
 *   <li>{@code %donutsell_<MATERIAL>_PRICE%} &mdash; e.g. {@code %donutsell_diamond_price%}</li>
 *   <li>{@code %donutsell_potion_<TYPE>_<LEVEL>_PRICE%} &mdash; e.g.
 *       {@code %donutsell_potion_SPEED_2_price%}</li>
 *   <li>{@code %donutsell_lingering_potion_<TYPE>_<LEVEL>_PRICE%}</li>
 *   <li>{@code %donutsell_splash_potion_<TYPE>_<LEVEL>_PRICE%}</li>
 *   <li>{@code %donutsell_enchanted_book_<ENCHANT>_<LEVEL>_PRICE%} &mdash; e.g.
 *       {@code %donutsell_enchanted_book_sharpness_5_price%}</li>
 * </ul>
 * <p>Unparseable requests return {@code null}, letting PlaceholderAPI fall through
 * to any other expansion (or render the placeholder unchanged).</p>
 */
public final class PlaceholderManager extends PlaceholderExpansion {

    private static final String PRICE_SUFFIX = "_PRICE";
    private final DonutSell plugin;

    public PlaceholderManager(DonutSell plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "donutsell";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        return plugin.getPluginVersion();
    }

    @Override
    public boolean persist() {
        // Survive PlaceholderAPI reloads — the backing data is a live in-memory cache.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Uppercasing with the root locale keeps the match stable on servers with locales such as
        // Turkish, where a lowercase "i" would not map to "I".
        String key = params.toUpperCase(Locale.ROOT);
        // Anything not ending in _PRICE is left to other expansions by returning null.
        if (!key.endsWith(PRICE_SUFFIX)) return null;

        // Specific potion/enchanted-book routes first; a request they cannot parse returns null
        // instead of falling back to the material route.
        if (matchesRoute(key, "ENCHANTED_BOOK_")) return enchantedBookPrice(key);
        // LINGERING_ and SPLASH_ prefixes are checked before plain POTION_, since "POTION_" is
        // only a prefix of the other two keys and order decides which route wins.
        if (matchesRoute(key, "LINGERING_POTION_")) return potionPrice(Material.LINGERING_POTION, "LINGERING_POTION_", key);
        if (matchesRoute(key, "SPLASH_POTION_")) return potionPrice(Material.SPLASH_POTION, "SPLASH_POTION_", key);
        if (matchesRoute(key, "POTION_")) return potionPrice(Material.POTION, "POTION_", key);

        // donutsell_<MATERIAL>_PRICE -> that material's unit price.
        return materialPrice(key.substring(0, key.length() - PRICE_SUFFIX.length()));
    }

    /** Whether the key takes the given route; a bare route name like POTION_PRICE is a plain material. */
    private static boolean matchesRoute(String key, String routePrefix) {
        // The length check keeps "POTION_PRICE" out of the potion route, so it is priced as the
        // POTION material instead of failing to parse.
        return key.startsWith(routePrefix) && key.length() >= routePrefix.length() + PRICE_SUFFIX.length();
    }

    /** Blacklisted items render as 0. */
    private String enchantedBookPrice(String key) {
        // The body sits between the route prefix and the suffix, e.g.
        // "ENCHANTED_BOOK_SHARPNESS_5_PRICE" gives "SHARPNESS_5".
        String body = key.substring("ENCHANTED_BOOK_".length(), key.length() - PRICE_SUFFIX.length());
        // The last underscore splits off the level, so enchantment names that contain underscores
        // stay whole.
        int underscore = body.lastIndexOf('_');
        if (underscore == -1) return null;
        int level;
        try {
            level = Integer.parseInt(body.substring(underscore + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        Enchantment ench = plugin.getPriceManager().getEnchantmentByName(body.substring(0, underscore));
        if (ench == null) return null;
        // The blacklist is checked only after the name resolves, so an unknown enchantment still
        // returns null rather than "0".
        if (plugin.getBlacklistManager().isBlacklisted(Material.ENCHANTED_BOOK)) return "0";
        return ColorUtil.money(plugin.getPriceManager().getEnchantedBookPrice(ench, level));
    }

    private String potionPrice(Material material, String routePrefix, String key) {
        // The body is TYPE_LEVEL, e.g. "SPEED_2" from "POTION_SPEED_2_PRICE"; the split is on the
        // last underscore for the same reason as the book route.
        String body = key.substring(routePrefix.length(), key.length() - PRICE_SUFFIX.length());
        int underscore = body.lastIndexOf('_');
        if (underscore == -1) return null;
        int level;
        try {
            level = Integer.parseInt(body.substring(underscore + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        PotionType type;
        try {
            type = PotionType.valueOf(body.substring(0, underscore));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The blacklist applies to the potion item material as a whole, not to individual potion
        // types.
        if (plugin.getBlacklistManager().isBlacklisted(material)) return "0";
        return ColorUtil.money(plugin.getPriceManager().getPotionPrice(material, type, level));
    }

    private String materialPrice(String materialName) {
        Material material;
        try {
            // Material.valueOf needs the exact uppercase enum name; display names or namespaced
            // ids are not accepted here.
            material = Material.valueOf(materialName);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (plugin.getBlacklistManager().isBlacklisted(material)) return "0";
        return ColorUtil.money(plugin.getPriceManager().getPrice(material));
    }
}
