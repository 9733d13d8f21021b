// Stand-in for the host's inventory holder (not the real Bukkit API).
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
