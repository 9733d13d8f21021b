// Stand-in for the host's location (not the real Bukkit API): only the world it lies in.
package org.bukkit;

public class Location {

    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
