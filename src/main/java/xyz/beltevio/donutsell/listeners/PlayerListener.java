/*
 * Handles two player events. When the server sends a player their command list, this plugin's
 * namespaced commands and anything under its hidden prefix are removed. When a player quits, their
 * cached multiplier and any sell or worth menu session are dropped.
 */
package xyz.beltevio.donutsell.listeners;

import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import xyz.beltevio.donutsell.DonutSell;

public final class PlayerListener implements Listener {

    private final DonutSell plugin;

    public PlayerListener(DonutSell plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onTabCompletion(PlayerCommandSendEvent event) {
        event.getCommands().removeIf(this::shouldHide);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        plugin.clearMultiplierCache(uuid);
        WorthGUI wg = plugin.getWorthGUI();
        // Either menu may not exist, so each is null-checked before its session is cleared.
        if (wg != null) wg.removeSession(uuid);
        SellGUI sg = plugin.getSellGUI();
        if (sg != null) sg.clearPlayer(uuid);
    }

    private boolean shouldHide(String commandName) {
        if (commandName == null) return false;
        String lower = commandName.toLowerCase();
        // Matching is case-insensitive, and the prefix test hides every command in that namespace.
        return lower.equals("donutsell:donutsell")
                || lower.equals("donutsell:sell")
                || lower.equals("donutsell:worth")
                || lower.startsWith("__donutsell_hidden__:");
    }
}
