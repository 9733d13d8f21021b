// Stand-in for the host's handler lists (not the real Bukkit API): the plugin manager keeps the
// handlers, this removes a listener's.
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        Bukkit.getPluginManager().unregisterAll(listener);
    }
}
