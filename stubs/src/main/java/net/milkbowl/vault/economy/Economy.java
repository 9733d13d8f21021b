// Stand-in for Vault's economy service (not Vault's API): the one member DonutSell calls.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {

    /**
     * Void here; Vault's returns an EconomyResponse.
     */
    void depositPlayer(OfflinePlayer player, double amount);
}
