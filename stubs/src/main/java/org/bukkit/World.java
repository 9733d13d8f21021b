// Stand-in for the host's world (not the real Bukkit API): a dropped item prints one line
// naming the player it fell beside.
package org.bukkit;

import java.util.function.Consumer;

import org.bukkit.inventory.ItemStack;

public class World {

    private final String near;
    private final Consumer<String> out;

    public World(String near, Consumer<String> out) {
        this.near = near;
        this.out = out;
    }

    /**
     * Returns void; Bukkit returns the Item.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        out.accept("[" + near + " drop] " + item);
    }
}
