// Stand-in for the host's inventory view (not the real Bukkit API): the menu on top, the
// player's own inventory below.
package org.bukkit.inventory;

public class InventoryView {

    private final Inventory top;
    private final Inventory bottom;

    public InventoryView(Inventory top, Inventory bottom) {
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public String getTitle() {
        return top.getTitle();
    }

    public Inventory getBottomInventory() {
        return bottom;
    }
}
