// Stand-in for the host's inventory click (not the real Bukkit API).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends CancellableEvent {

    private final HumanEntity who;
    private final InventoryView view;
    private final Inventory clicked;
    private final int rawSlot;

    public InventoryClickEvent(HumanEntity who, InventoryView view, Inventory clicked, int rawSlot) {
        this.who = who;
        this.view = view;
        this.clicked = clicked;
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public InventoryView getView() {
        return view;
    }

    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
