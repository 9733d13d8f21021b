// Stand-in for the Vault plugin (not Vault): an Economy service that keeps balances in memory,
// and the console commands "balance <player>" and "eco give <player> <amount>".
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStandIn extends JavaPlugin implements Economy, CommandExecutor {

    static final String DESCRIPTION = """
            name: Vault
            version: stand-in
            main: standin.VaultStandIn
            commands:
              balance:
                usage: /balance <player>
              eco:
                usage: /eco give <player> <amount>
            """;

    private final Map<String, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        Bukkit.getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
        getCommand("balance").setExecutor(this);
        getCommand("eco").setExecutor(this);
    }

    /**
     * Returns nothing here, while Vault's Economy.depositPlayer returns an EconomyResponse; no
     * check is made, so a negative amount lowers the balance.
     */
    @Override
    public void depositPlayer(OfflinePlayer player, double amount) {
        deposit(player.getName(), amount);
    }

    private void deposit(String name, double amount) {
        balances.merge(name.toLowerCase(Locale.ROOT), amount, Double::sum);
    }

    public double getBalance(String name) {
        return balances.getOrDefault(name.toLowerCase(Locale.ROOT), 0D);
    }

    /**
     * Vault itself has no balance or eco command; these read and change the in-memory map by
     * lowercased name.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equals("balance") && args.length == 1) {
            sender.sendMessage(args[0] + " has " + String.format(Locale.ROOT, "%.2f", getBalance(args[0])));
            return true;
        }
        if (command.getName().equals("eco") && args.length == 3 && args[0].equalsIgnoreCase("give")) {
            try {
                deposit(args[1], Double.parseDouble(args[2]));
            } catch (NumberFormatException ex) {
                return false;
            }
            sender.sendMessage("Gave " + args[2] + " to " + args[1] + ", who has "
                    + String.format(Locale.ROOT, "%.2f", getBalance(args[1])));
            return true;
        }
        return false;
    }
}
