/*
 * Checks how DonutSell pays a seller by each route: a configured money-give console command when
 * Vault is switched off, nothing and one log line when no route is left, and a named economy
 * plugin picked by economy-hook. Each test edits config.yml, restarts or reloads, joins Steve and
 * sells one diamond, worth 100 at the shipped prices. Economy and FloatEconomy are plugins
 * registered through addEconomyPlugin, and their fields record what they were paid.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class PayoutTest extends ServerHarness {

    /** An economy plugin whose ledger is reached through a getter, as the reflective route finds it. */
    public static class Economy extends JavaPlugin {
        final Ledger ledger = new Ledger();

        public Ledger getEconomy() {
            return ledger;
        }
    }

    public static class Ledger {
        double paid;

        public void giveMoney(Player player, double amount) {
            paid += amount;
        }
    }

    /** An economy plugin whose own deposit method takes a float. */
    public static class FloatEconomy extends JavaPlugin {
        float paid;

        public void deposit(Player player, float amount) {
            paid += amount;
        }
    }

    static Economy addEconomyPlugin(ServerHarness host, String name) throws Exception {
        return addEconomyPlugin(host, name, new Economy());
    }

    /**
     * Registers the given instance under the given name with a minimal plugin.yml of name, version
     * and main. It returns that instance so the test can read what it was paid.
     */
    static <T extends JavaPlugin> T addEconomyPlugin(ServerHarness host, String name, T economy) throws Exception {
        host.server.add(economy, new PluginDescriptionFile(new StringReader("name: " + name + "\nversion: '1'\nmain: x\n")),
                new URLClassLoader(new URL[0]));
        return economy;
    }

    private void sellOneDiamond() {
        run("as Steve sell", "put Steve 0 DIAMOND", "click Steve 53");
    }

    @Test
    void moneyGivePaysWhenVaultIsKeptOut() throws Exception {
        edit("config.yml", "vault-economy: true", "vault-economy: false");
        edit("config.yml", "money-give: ''", "money-give: eco give [user] [amount]");
        restart();
        assertTrue(log().contains("[DonutSell] Economy: money-give command."));
        run("join Steve");
        sellOneDiamond();
        assertEquals("Steve has 100.00", run("balance Steve"));
    }

    @Test
    void withNoRouteNothingIsPaidAndThatIsLoggedOnce() throws Exception {
        edit("config.yml", "vault-economy: true", "vault-economy: false");
        restart();
        run("join Steve");
        sellOneDiamond();
        sellOneDiamond();
        assertEquals("Steve has 0.00", run("balance Steve"));
        // Counts matches: split with limit -1 keeps trailing empty pieces, so a log ending in the
        // phrase still gives one piece more than there are matches. The two sales must give
        // exactly one match.
        assertEquals(1, log().split("could not be given to Steve", -1).length - 1);
    }

    @Test
    void aNamedEconomyPluginIsPaidWithoutVault() throws Exception {
        Economy essentials = addEconomyPlugin(this, "Essentials");
        edit("config.yml", "economy-hook: auto", "economy-hook: Essentials");
        // Uses reload rather than restart, because restart builds a new server that would not have
        // the plugin just added.
        assertTrue(run("donutsell reload").contains("[DonutSell] Economy: EssentialsX (no Vault needed)."));
        run("join Steve");
        sellOneDiamond();
        assertEquals(100, essentials.ledger.paid);
        // The server's own balance stays 0, so the 100 went to the ledger alone.
        assertEquals("Steve has 0.00", run("balance Steve"));

        FloatEconomy cmi = addEconomyPlugin(this, "CMI", new FloatEconomy());
        edit("config.yml", "economy-hook: Essentials", "economy-hook: CMI");
        run("donutsell reload");
        sellOneDiamond();
        assertEquals(100, cmi.paid);
    }
}
