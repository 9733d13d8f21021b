/*
 * Checks how EconomyManager chooses a payout route from the config and changes it while paying.
 * hookWith saves the economy-hook, vault-economy and money-give settings, reloads the plugin and
 * returns the chosen route's name.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import xyz.beltevio.donutsell.managers.EconomyManager;

class EconomyRulesTest extends ServerHarness {

    private String hookWith(String economyHook, boolean vault, String moneyGive) {
        plugin.getConfig().set("economy-hook", economyHook);
        plugin.getConfig().set("vault-economy", vault);
        plugin.getConfig().set("money-give", moneyGive);
        plugin.getConfig().set("config-version", "1.0");
        plugin.saveConfig();
        plugin.reload();
        return EconomyManager.hook();
    }

    @Test
    void theSettingPicksTheRoute() throws Exception {
        // With Vault on, "auto" and "vault" pick vault. With Vault off and money-give set, vault
        // falls to command, and auto with nothing set gives none.
        assertEquals("vault", hookWith("auto", true, ""));
        assertEquals("vault", hookWith("vault", true, ""));
        assertEquals("command", hookWith("vault", false, "eco give [user] [amount]"));
        assertEquals("none", hookWith("auto", false, ""));
        assertEquals("command", hookWith("command", true, "eco give [user] [amount]"));
        assertEquals("none", hookWith("none", true, ""));
        // Naming a plugin that is not loaded gives none.
        assertEquals("none", hookWith("CMI", true, ""));
        PayoutTest.addEconomyPlugin(this, "CMI");
        // Once a plugin with that name is registered, the hook is its lower-cased name. auto also
        // finds it with Vault switched off.
        assertEquals("cmi", hookWith("CMI", true, ""));
        assertEquals("cmi", hookWith("auto", false, ""));
    }

    @Test
    void aPluginThatLoadsLateIsFoundOnTheFirstPayment() throws Exception {
        // At reload the named plugin does not exist yet. Adding it later is enough for the first
        // giveMoney to hook it and pay it the 12.
        assertEquals("none", hookWith("ExcellentEconomy", true, ""));
        PayoutTest.Economy late = PayoutTest.addEconomyPlugin(this, "ExcellentEconomy");
        EconomyManager.giveMoney(server.join("Steve"), 12);
        assertEquals("excellentEconomy".toLowerCase(), EconomyManager.hook());
        assertEquals(12, late.ledger.paid);
    }

    @Test
    void aVaultThatFailsFallsBackToMoneyGive() {
        hookWith("auto", true, "eco give [user] [amount]");
        // A registered economy whose payment always throws.
        Economy broken = (player, amount) -> {
            throw new IllegalStateException("down");
        };
        server.getServicesManager().register(Economy.class, broken, plugin, ServicePriority.Normal);
        plugin.reload();
        EconomyManager.giveMoney(server.join("Steve"), 12.5);
        EconomyManager.giveMoney(server.player("Steve"), 1);
        // Both payments still arrive through the money-give command: 12.5 + 1 = 13.50. The route
        // stays on command afterwards.
        assertEquals("Steve has 13.50", run("balance Steve"));
        assertEquals("command", EconomyManager.hook());
        // Splitting the log on the warning and subtracting one counts its uses; it must appear
        // once across two payments.
        assertEquals(1, log().split("Vault could not pay out the money \\(IllegalStateException\\), falling back", -1).length - 1);
    }
}
