// Stand-in for the host's click kinds (not the real Bukkit API): the ones the plugin and the
// stand-in console tell apart.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, SHIFT_LEFT, DOUBLE_CLICK
}
