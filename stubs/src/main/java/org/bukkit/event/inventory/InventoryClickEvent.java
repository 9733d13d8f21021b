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
    private final ClickType click;

    public InventoryClickEvent(HumanEntity who, InventoryView view, Inventory clicked, int rawSlot, ClickType click) {
        this.who = who;
        this.view = view;
        this.clicked = clicked;
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Here the clicked inventory is whatever the caller passes, while Bukkit works it out from the
     * view and the raw slot.
     */
    public Inventory getClickedInventory() {
        return clicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public ClickType getClick() {
        return click;
    }

    public boolean isShiftClick() {
        return click == ClickType.SHIFT_LEFT;
    }
}
