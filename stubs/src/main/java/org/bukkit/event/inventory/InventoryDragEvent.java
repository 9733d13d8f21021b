// Stand-in for the host's inventory drag (not the real Bukkit API).
package org.bukkit.event.inventory;

import java.util.Set;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends CancellableEvent {

    private final HumanEntity who;
    private final InventoryView view;
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(HumanEntity who, InventoryView view, Set<Integer> rawSlots) {
        this.who = who;
        this.view = view;
        this.rawSlots = rawSlots;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public InventoryView getView() {
        return view;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
