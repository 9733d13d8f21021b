// Stand-in for the host's block state meta (not the real Bukkit API): a shulker box's state.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;

public class BlockStateMeta extends ItemMeta {

    private BlockState state;

    public BlockStateMeta(BlockState state) {
        this.state = state;
    }

    /** A copy: changes count once they are set back with setBlockState. */
    public BlockState getBlockState() {
        return state.clone();
    }

    public void setBlockState(BlockState value) {
        this.state = value.clone();
    }

    @Override
    public BlockStateMeta clone() {
        BlockStateMeta copy = (BlockStateMeta) super.clone();
        copy.state = state.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && state.equals(((BlockStateMeta) other).state);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), state);
    }

    @Override
    public String toString() {
        List<String> contents = new ArrayList<>();
        if (state instanceof ShulkerBox box) {
            for (ItemStack item : box.getInventory().getContents()) {
                if (item != null) contents.add(item.toString());
            }
        }
        return super.toString() + (contents.isEmpty() ? "" : " contents=[" + String.join(", ", contents) + "]");
    }
}
