// Stand-in for the host's item stack (not the real Bukkit API): a material, an amount and a
// meta that is handed out as a copy.
package org.bukkit.inventory;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** True once a meta was set. */
    public boolean hasItemMeta() {
        // Any meta once set counts here, even an empty one; Bukkit counts an empty meta as none.
        return meta != null;
    }

    /** A copy of the meta, a fresh one of the material's kind when none was set, null for AIR. */
    public ItemMeta getItemMeta() {
        if (meta != null) return meta.clone();
        if (type == Material.AIR) return null;
        if (type == Material.POTION || type == Material.SPLASH_POTION || type == Material.LINGERING_POTION) {
            return new PotionMeta();
        }
        if (type == Material.ENCHANTED_BOOK) return new EnchantmentStorageMeta();
        if (type.name().endsWith("SHULKER_BOX")) return new BlockStateMeta(new ShulkerBox());
        return new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta value) {
        this.meta = value == null ? null : value.clone();
        // Always true here; Bukkit answers false when the meta cannot apply to the material.
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack that && isSimilar(that) && amount == that.amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta == null ? "" : meta.toString());
    }
}
