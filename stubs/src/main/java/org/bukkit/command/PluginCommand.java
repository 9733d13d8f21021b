// Stand-in for the host's plugin command (not the real Bukkit API): a plugin.yml command that
// hands on to its executor and tab completer.
package org.bukkit.command;

import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    /** Shows the usage, with its &lt;command&gt; filled in, when onCommand answers false. */
    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // Bukkit throws CommandException here and then tests the permission; this only returns
        // false.
        if (!owner.isEnabled()) return false;
        boolean success = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!success && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return success;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? Collections.emptyList() : out;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor value) {
        this.executor = value;
    }

    public void setTabCompleter(TabCompleter value) {
        this.completer = value;
    }
}
