package xyz.beltevio.donutsell.managers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;

/**
 * Builds custom decoration items for a GUI, and runs the actions tagged on them.
 *
 * One block format reads the same wherever it is found. A block may carry a
 * "condition", which may be a list when one item should show in several states.
 * Conditions are matched by name, and nothing is tied to a menu.
 */
public final class MenuItemsManager {

    /** The section each GUI file lists its own items under. */
    public static final String PATH = "items";

    /** The modes items may react to, also used for the typo check. */
    private static final Set<String> KNOWN = new LinkedHashSet<>(List.of(
            "always", "sell-items", "no-items",
            "has-next", "has-previous", "last-page"));

    private final DonutSell plugin;
    private final NamespacedKey key;

    /** Warnings already logged, so each one shows once. */
    private final Map<String, Boolean> warned = new LinkedHashMap<>();

    public MenuItemsManager(DonutSell plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "menu_item");
    }

    /**
     * Build the custom items for one menu.
     *
     * This never claims a slot that already holds an item that is not a custom
     * one. Such a custom item is skipped, with a warning.
     *
     * @param cfg the file the blocks live in, null reads nothing
     * @param where where the blocks came from, named in any warning
     * @param inventory the menu being drawn
     * @param show which conditions are true right now for this render
     * @param vars values swapped into [tokens] in names and lore
     * @return which slot each custom item goes on
     */
    public Map<Integer, ItemStack> buildAll(FileConfiguration cfg, String where,
                                              Inventory inventory,
                                              Predicate<String> show, Map<String, String> vars) {
        // Insertion order is kept, so a later block for the same slot replaces the earlier one
        // while the map stays in file order.
        Map<Integer, ItemStack> placed = new LinkedHashMap<>();
        Object raw = cfg == null ? null : cfg.get(PATH);
        // Only a YAML list is read. A single map under items, or a missing key, gives an empty
        // result.
        if (!(raw instanceof List<?> blocks)) return placed;

        for (Object entry : blocks) {
            ConfigurationSection item = asSection(entry);
            if (item == null) {
                warn("Skipped an entry under " + PATH + " in " + where + " - it is not an item block.");
                continue;
            }

            // Conditions are checked before the slot, so a hidden item never warns about a bad
            // slot.
            if (!passes(conditionsOf(item), show)) continue;

            int slot = slotOf(item, inventory.getSize());
            if (slot < 0) continue;

            ItemStack existing = inventory.getItem(slot);
            // Custom items from an earlier draw may be replaced. Any other item keeps its slot.
            if (existing != null && !isCustom(existing)) {
                // The warning shows the 1-based slot, matching how slots are written in the file.
                warn("Slot " + (slot + 1) + " is used by an item, so the custom item there was skipped.");
                continue;
            }

            ItemStack built = build(item, vars);
            if (built == null) continue;

            placed.put(slot, built);
        }
        return placed;
    }

    /** List entries may load as plain maps, so copy those into a section. */
    private static ConfigurationSection asSection(Object entry) {
        if (entry instanceof ConfigurationSection section) return section;
        if (entry instanceof Map<?, ?> map) {
            // A MemoryConfiguration lets nested values be read with the same getters as a loaded
            // section. Null keys are dropped because they cannot be a path.
            MemoryConfiguration holder = new MemoryConfiguration();
            for (Map.Entry<?, ?> pair : map.entrySet()) {
                if (pair.getKey() == null) continue;
                holder.set(String.valueOf(pair.getKey()), pair.getValue());
            }
            return holder;
        }
        return null;
    }

    /** The conditions on a block. A single word or a list both work. */
    private static List<String> conditionsOf(ConfigurationSection item) {
        List<String> out = new ArrayList<>();
        Object raw = item.get("condition");

        // Each list entry is one condition. Commas inside an entry are not split, unlike the
        // single-string form.
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o == null || String.valueOf(o).isBlank()) continue;
                out.add(String.valueOf(o).trim().toLowerCase(Locale.ROOT));
            }
            return out;
        }

        if (raw == null || String.valueOf(raw).isBlank()) return out;

        // A single string may hold several conditions split by commas or semicolons.
        for (String part : String.valueOf(raw).split("[,;]")) {
            if (part.isBlank()) continue;
            out.add(part.trim().toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /**
     * All of a block's conditions have to be true for the item to show. An
     * unknown word fails loudly, since it can never hold.
     */
    private boolean passes(List<String> conditions, Predicate<String> show) {
        for (String condition : conditions) {
            // "always" never blocks, so a block that lists it next to other conditions depends
            // only on those others.
            if ("always".equals(condition)) continue;

            // The unknown-name check comes before the predicate, so a typo is reported even when
            // show is null.
            if (!KNOWN.contains(condition)) {
                warn("Unknown condition '" + condition + "' on a custom item, it will never show. "
                        + "Use one of: " + String.join(", ", KNOWN) + ".");
                return false;
            }

            // A null predicate fails every condition except "always".
            if (show != null && show.test(condition)) continue;
            return false;
        }
        return true;
    }

    /** Slot is a column 1 to 9 when a row is set, otherwise a 1-based menu slot. */
    private int slotOf(ConfigurationSection item, int limit) {
        int column = item.getInt("slot", 0);
        int row = item.getInt("row", 0);

        int slot;
        if (row > 0) {
            if (column < 1 || column > 9) {
                warn("Custom item needs a slot between 1 and 9 when a row is set.");
                return -1;
            }
            // Row 2, slot 3 gives (2 - 1) * 9 + 3 = 12, which becomes index 11 below.
            slot = (row - 1) * 9 + column;
        } else {
            slot = column;
        }

        // The bound holds in both forms, so a row past the menu's last row is caught here as well.
        if (slot < 1 || slot > limit) {
            warn("Custom item slot " + slot + " is outside this menu (1 - " + limit + ").");
            return -1;
        }
        return slot - 1;
    }

    private ItemStack build(ConfigurationSection item, Map<String, String> vars) {
        String materialName = item.getString("material", "STONE");
        Material material = Material.matchMaterial(materialName == null ? "" : materialName.trim());
        // AIR and non-item materials cannot be shown in a menu, so they are rejected along with
        // unknown names.
        if (material == null || material == Material.AIR || !material.isItem()) {
            warn("Unknown material '" + materialName + "' on a custom item - skipped.");
            return null;
        }

        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // Some materials have no meta. Such a stack is returned without name, lore or the action
        // tag, so isCustom is false for it.
        if (meta == null) return stack;

        String name = item.getString("name", "");
        if (name != null && !name.isEmpty()) {
            meta.setDisplayName(ColorUtil.colorize(apply(name, vars)));
        }

        List<String> lore = new ArrayList<>();
        for (String line : item.getStringList("lore")) {
            lore.add(ColorUtil.colorize(apply(line, vars)));
        }
        if (!lore.isEmpty()) meta.setLore(lore);

        if (item.getBoolean("glow", false)) {
            Enchantment glow = Registry.ENCHANTMENT.get(NamespacedKey.minecraft("unbreaking"));
            if (glow != null) {
                meta.addEnchant(glow, 1, true);
                // Every flag is set so the enchantment only adds the glint and no enchantment line
                // shows in the lore.
                meta.addItemFlags(ItemFlag.values());
            }
        }

        String action = item.getString("action", "none");
        // Every custom item is tagged, even with action "none". The tag is what isCustom checks,
        // so redrawing can replace the item.
        meta.getPersistentDataContainer().set(this.key, PersistentDataType.STRING,
                action == null ? "none" : action.trim());

        stack.setItemMeta(meta);
        return stack;
    }

    private String apply(String value, Map<String, String> vars) {
        if (value == null || value.isEmpty() || vars == null || vars.isEmpty()) {
            return value == null ? "" : value;
        }
        String out = value;
        for (Map.Entry<String, String> var : vars.entrySet()) {
            // Tokens are replaced in map order, so a value that itself holds a [token] may be
            // expanded by a later entry.
            out = out.replace("[" + var.getKey() + "]", var.getValue() == null ? "" : var.getValue());
        }
        return out;
    }

    public boolean isCustom(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(this.key, PersistentDataType.STRING);
    }

    public String actionOf(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return "none";
        String action = item.getItemMeta().getPersistentDataContainer()
                .get(this.key, PersistentDataType.STRING);
        // A blank or missing tag reads as "none", which run ignores.
        return action == null || action.isBlank() ? "none" : action.trim();
    }

    /**
     * Run the action a custom item carries.
     *
     * An action is a verb, optionally followed by a colon and an argument.
     */
    public void run(Player player, String raw) {
        if (player == null || raw == null || raw.isBlank() || raw.equalsIgnoreCase("none")) return;

        String whole = raw.trim();
        String action = whole;
        String argument = "";
        int colon = whole.indexOf(':');
        // A colon at index 0 is not treated as a separator, so the whole string stays the verb and
        // ends in the unknown-action warning.
        if (colon > 0) {
            action = whole.substring(0, colon);
            argument = whole.substring(colon + 1).trim();
        }

        // The verb is matched case-insensitively, but the argument keeps its case.
        switch (action.toLowerCase(Locale.ROOT)) {
            case "close":
                player.closeInventory();
                break;
            case "sell":
                plugin.getSellGUI().sellFromMenu(player);
                break;
            case "open-sell":
                plugin.getSellGUI().open(player);
                break;
            case "open-worth":
                plugin.getWorthGUI().open(player);
                break;
            case "refresh":
                plugin.getWorthGUI().refresh(player);
                break;
            case "page-next":
                plugin.getWorthGUI().turnPage(player, true);
                break;
            case "page-previous":
            case "page-back":
                plugin.getWorthGUI().turnPage(player, false);
                break;
            case "sort":
                plugin.getWorthGUI().cycleSort(player);
                break;
            case "filter":
                plugin.getWorthGUI().cycleFilter(player);
                break;
            case "sound":
                playSound(player, argument);
                break;
            case "message":
                plugin.messages().sendText(player, argument);
                break;
            case "command":
                runCommand(player, argument);
                break;
            default:
                warn("Unknown action '" + action + "' on a custom item.");
                break;
        }
    }

    private void playSound(Player player, String name) {
        if (name == null || name.isEmpty()) return;
        try {
            // Sound names are lowercased to match namespaced sound keys. A bad name is only warned
            // once through warn.
            player.playSound(player.getLocation(), name.toLowerCase(Locale.ROOT), 1F, 1F);
        } catch (Exception ex) {
            warn("Unknown sound '" + name + "' on a custom item.");
        }
    }

    /** A command starting with player: runs as the player. Anything else runs from the console. */
    private void runCommand(Player player, String command) {
        if (command == null || command.isEmpty()) return;
        // [player] and [sender] both become the clicking player's name.
        String resolved = command
                .replace("[player]", player.getName())
                .replace("[sender]", player.getName());
        try {
            // The prefix is checked after placeholder expansion and is case-sensitive. Anything
            // without it runs with console rights.
            if (resolved.startsWith("player:")) {
                player.performCommand(resolved.substring("player:".length()).trim());
            } else {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved);
            }
        } catch (Exception ex) {
            warn("Custom item command failed: " + resolved);
        }
    }

    private void warn(String message) {
        // put returns null only the first time a message is seen, so each distinct text logs once
        // until reset.
        if (warned.put(message, Boolean.TRUE) == null) plugin.getLogger().warning(message);
    }

    public void reset() {
        warned.clear();
    }
}
