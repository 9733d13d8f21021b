// Stand-in for the host's shulker box state (not the real Bukkit API): 27 slots of contents.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ShulkerBox extends BlockState {

    private Inventory inventory = new Inventory(null, 27, "Shulker Box");

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ShulkerBox clone() {
        ShulkerBox copy = (ShulkerBox) super.clone();
        copy.inventory = new Inventory(null, 27, "Shulker Box");
        for (int i = 0; i < 27; i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) copy.inventory.setItem(i, item.clone());
        }
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ShulkerBox that
                && java.util.Arrays.equals(inventory.getContents(), that.inventory.getContents());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(inventory.getContents());
    }
}
