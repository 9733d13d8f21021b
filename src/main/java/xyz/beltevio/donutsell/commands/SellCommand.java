package xyz.beltevio.donutsell.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import xyz.beltevio.donutsell.DonutSell;

/** /sell and its aliases: opens the sell menu. */
public final class SellCommand implements CommandExecutor {

    private final DonutSell plugin;

    public SellCommand(DonutSell plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A namespaced label such as /donutsell:sell answers as an unknown command.
        if (DonutSell.isBlockedNamespace(label)) {
            plugin.messages().send(sender, "commands.unknown-command");
            return true;
        }
        // Only a Player can hold the sell menu. The console and other senders get the players-only
        // message.
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "commands.players-only");
            return true;
        }
        plugin.getSellGUI().open(player);
        return true;
    }
}
