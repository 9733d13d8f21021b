package xyz.beltevio.donutsell.commands;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import xyz.beltevio.donutsell.ColorUtil;
import xyz.beltevio.donutsell.DonutSell;

/** /worth and its aliases: the worth menu, or what one named item sells for. */
public final class WorthCommand implements CommandExecutor, TabCompleter {

    private final DonutSell plugin;

    public WorthCommand(DonutSell plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, a player gets the menu and the console gets the usage line.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                plugin.getWorthGUI().open(player);
            } else {
                plugin.messages().send(sender, "worth.usage");
            }
            return true;
        }

        // The arguments joined by spaces name the item, so "Diamond Sword" and "diamond_sword"
        // both work.
        String input = String.join(" ", args);
        Material material = plugin.getPriceManager().getMaterialByReadableName(input);
        if (material == null) {
            plugin.messages().feedback(sender, "worth.not-found", "item", input);
            return true;
        }

        // The price of one item as this sender would be paid for it, multiplier included; the
        // console gets the base price.
        Player player = sender instanceof Player p ? p : null;
        double value = plugin.getSellManager().getSaleValue(new ItemStack(material), player);
        plugin.messages().feedback(sender, "worth.item",
                "item", ColorUtil.displayName(material.name()), "amount", ColorUtil.money(value));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // All arguments are joined, so a multi-word name such as "Diamond Sword" still matches
        // after a space. Matching ignores case, but suggestions keep their readable case.
        String typed = String.join(" ", args).toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String name : plugin.getPriceManager().getReadableMaterialNames()) {
            if (name.toLowerCase(Locale.ROOT).startsWith(typed)) out.add(name);
        }
        return out;
    }
}
