/*
 * Runs the admin command and its tab completion. After a label check and a permission check, the
 * first argument picks help, reload, blacklist editing or price setting. Anything else, including
 * no argument, falls to help. Every reply goes through plugin.messages() keys. The setprice path
 * checks the item, then the optional potion type or enchantment and level, then the price. Only
 * after all of these pass does it call writePrice and then rebuild the worth menu cache. Item
 * words resolve through the price manager's readable-name lookup in both commands and completions.
 */
package xyz.beltevio.donutsell.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionType;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;
import xyz.beltevio.donutsell.managers.PriceManager;

/** /donutsell: help, reload, the blacklist and prices, for admins. */
public final class DonutSellCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked in both onCommand and onTabComplete, so a sender without it gets the no-permission
     * reply and an empty suggestion list.
     */
    public static final String PERMISSION = "donutsell.admin";

    /**
     * Used only for first-word suggestions; onCommand treats any word outside its switch,
     * including "help", as help.
     */
    private static final List<String> SUBCOMMANDS = List.of("help", "reload", "blacklist", "setprice");

    private final DonutSell plugin;

    public DonutSellCommand(DonutSell plugin) {
        this.plugin = plugin;
    }

    private PriceManager prices() {
        return plugin.getPriceManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This runs before the permission check, so a blocked label looks like an unknown command
        // even to admins.
        if (DonutSell.isBlockedNamespace(label)) {
            plugin.messages().send(sender, "commands.unknown-command");
            return true;
        }
        if (!sender.hasPermission(PERMISSION)) {
            plugin.messages().send(sender, "commands.no-permission");
            return true;
        }

        // Root locale keeps the lower-casing independent of the server's language, so "RELOAD"
        // always matches "reload".
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload" -> reload(sender);
            case "blacklist" -> blacklist(sender, args);
            case "setprice" -> setPrice(sender, args);
            default -> help(sender);
        }
        // Every branch has already answered the sender, so the command always reports success and
        // Bukkit never prints its own usage text.
        return true;
    }

    private void help(CommandSender sender) {
        plugin.messages().sendList(sender, "commands.help");
        // The banner and the optional update note follow the configured help lines.
        sender.sendMessage(plugin.snaryo().banner());
        if (plugin.snaryo().isOutdated()) {
            plugin.messages().send(sender, "commands.update-available",
                    "version", plugin.snaryo().getLatestVersion());
        }
    }

    private void reload(CommandSender sender) {
        plugin.reload();
        plugin.menuItems().reset();
        plugin.messages().send(sender, "commands.reloaded");
    }

    private void blacklist(CommandSender sender, String[] args) {
        // The shortest valid form is "blacklist add dirt", three words. The item is resolved
        // before the action word is checked, so an unknown item is reported even when the action
        // word is also wrong.
        if (args.length < 3) {
            plugin.messages().send(sender, "commands.blacklist-usage");
            return;
        }
        Material material = material(sender, args[2]);
        if (material == null) return;
        // Turns the material name into a spaced title, e.g. DIAMOND_SWORD becomes "Diamond Sword".
        String item = ColorUtil.displayName(material.name());
        switch (args[1].toLowerCase(Locale.ROOT)) {
            // add and remove return whether the set changed, which picks between the done and the
            // already or not-listed replies.
            case "add" -> plugin.messages().send(sender, plugin.getBlacklistManager().add(material)
                    ? "commands.blacklist-added" : "commands.blacklist-already", "item", item);
            case "remove" -> plugin.messages().send(sender, plugin.getBlacklistManager().remove(material)
                    ? "commands.blacklist-removed" : "commands.blacklist-not-listed", "item", item);
            default -> plugin.messages().send(sender, "commands.blacklist-usage");
        }
    }

    /**
     * setprice &lt;item&gt; &lt;price&gt;, or for potions and books a type or enchantment and a level
     * before the price. Nothing is written unless every part is understood.
     */
    private void setPrice(CommandSender sender, String[] args) {
        // The shortest valid form is "setprice diamond 250", three words.
        if (args.length < 3) {
            plugin.messages().send(sender, "commands.setprice-usage");
            return;
        }
        Material material = material(sender, args[1]);
        if (material == null) return;

        boolean potion = isPotion(material);
        // A potion or enchanted book with exactly three words is priced as the plain material.
        // Only a longer line switches to the type and level form, which must then be five words,
        // e.g. "setprice enchanted_book sharpness V 900". Four words gets the usage reply.
        boolean special = (potion || material == Material.ENCHANTED_BOOK) && args.length > 3;
        if (special && args.length != 5) {
            plugin.messages().send(sender, "commands.setprice-usage");
            return;
        }

        // Holds the key path for writePrice, e.g. [ENCHANTED_BOOK, SHARPNESS, 5], or only the
        // material name for a plain price.
        List<String> path = new ArrayList<>();
        path.add(material.name());
        String item = ColorUtil.displayName(material.name());
        if (special) {
            String kind;
            if (potion) {
                PotionType type = potionType(args[2]);
                if (type == null) {
                    plugin.messages().send(sender, "commands.unknown-potion", "type", args[2]);
                    return;
                }
                kind = type.name();
            } else {
                Enchantment enchantment = prices().getEnchantmentByName(args[2]);
                if (enchantment == null) {
                    plugin.messages().send(sender, "commands.unknown-enchantment", "enchantment", args[2]);
                    return;
                }
                // The key's own part upper-cased, e.g. "sharpness" becomes SHARPNESS, the same
                // form potion types take from name().
                kind = enchantment.getKey().getKey().toUpperCase(Locale.ROOT);
            }
            // "2" parses directly; "V" fails parseInt and becomes 5 through fromRoman. "0" or "-3"
            // parse but fail the check below, and an unreadable word gives -1.
            int level = level(args[3]);
            if (level < 1) {
                plugin.messages().send(sender, "commands.invalid-level", "level", args[3]);
                return;
            }
            path.add(kind);
            // The level is always stored in digits, so "V" and "5" write the same key.
            path.add(String.valueOf(level));
            // Produces names like "Enchanted Book Sharpness V" for the reply.
            item += " " + ColorUtil.displayName(kind) + " " + ColorUtil.roman(level);
        }

        // The price is always the last word: index 2 in the plain form and index 4 in the special
        // form.
        String priceText = args[args.length - 1];
        double price;
        try {
            // Parsing comes after every name check, so an unknown item, type or enchantment is
            // reported ahead of a bad price. "abc" stops here with nothing written.
            price = Double.parseDouble(priceText);
        } catch (NumberFormatException ex) {
            plugin.messages().send(sender, "commands.invalid-price", "price", priceText);
            return;
        }

        // Special prices live in their own map, under the dotted path the loader builds.
        Double old = special ? prices().getAllSpecialPrices().get(String.join(".", path))
                : prices().hasPrice(material) ? Double.valueOf(prices().getRawPrice(material)) : null;
        // The old value was read before this write so the reply can show it. A failed write skips
        // the cache rebuild and the reply.
        if (!prices().writePrice(path, price)) {
            plugin.messages().send(sender, "commands.price-failed");
            return;
        }
        // Rebuilds the worth menu entries so the menu shows the new price at once.
        plugin.getWorthGUI().cacheEntries();

        // A missing old price gives e.g. "had no price; now 40", otherwise "went from 100 to 250".
        if (old == null) {
            plugin.messages().send(sender, "commands.price-added", "item", item, "price", prices().format(price));
        } else {
            plugin.messages().send(sender, "commands.price-changed", "item", item,
                    "old", prices().format(old), "price", prices().format(price));
        }
    }

    /** The named item, or null once the sender was told it is unknown. */
    private Material material(CommandSender sender, String name) {
        // The lookup takes ids like "diamond" as well as spaced forms like "Diamond Sword".
        Material material = prices().getMaterialByReadableName(name);
        if (material == null) plugin.messages().send(sender, "commands.unknown-item", "item", name);
        return material;
    }

    private static boolean isPotion(Material material) {
        // All three potion materials share the potion type completions and the type and level
        // pricing form.
        return material == Material.POTION || material == Material.SPLASH_POTION || material == Material.LINGERING_POTION;
    }

    private static PotionType potionType(String name) {
        try {
            // Upper-casing lets "swiftness" match SWIFTNESS. An unknown word such as "fast" throws
            // and yields null.
            return PotionType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** A number or a roman numeral; -1 when it is neither. */
    private static int level(String text) {
        try {
            // Per ColorUtilTest, fromRoman("iv") is 4 but "XI" gives -1, so such levels must be
            // typed as digits.
            return Integer.parseInt(text);
        } catch (NumberFormatException ex) {
            return ColorUtil.fromRoman(text);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get no suggestions at all.
        if (!sender.hasPermission(PERMISSION)) return List.of();
        List<String> options = new ArrayList<>();
        // args[0] is read without a length check, relying on completion arguments always holding
        // at least the word being typed.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (sub.equals("blacklist") && args.length == 2) {
            options.addAll(List.of("add", "remove"));
        } else if ((sub.equals("blacklist") && args.length == 3) || (sub.equals("setprice") && args.length == 2)) {
            // Suggests every item material except AIR, in lower case.
            for (Material material : Material.values()) {
                if (material.isItem() && material != Material.AIR) options.add(material.name().toLowerCase(Locale.ROOT));
            }
        } else if (sub.equals("setprice") && args.length == 3) {
            // The third word depends on the item: enchantment keys for books, potion type names
            // for potions, nothing otherwise. A null lookup falls through both checks.
            Material material = prices().getMaterialByReadableName(args[1]);
            if (material == Material.ENCHANTED_BOOK) {
                for (Enchantment enchantment : Registry.ENCHANTMENT) options.add(enchantment.getKey().getKey());
            } else if (isPotion(material)) {
                for (PotionType type : PotionType.values()) options.add(type.name().toLowerCase(Locale.ROOT));
            }
        }
        // Filters on the last word only, so "sh" keeps "sharpness".
        String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.startsWith(typed));
        return options;
    }
}
