// Stand-in for the host's block state (not the real Bukkit API).
package org.bukkit.block;

public class BlockState implements Cloneable {

    @Override
    public BlockState clone() {
        try {
            return (BlockState) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
