// Stand-in for the host's potion meta (not the real Bukkit API): the base potion type.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {

    private PotionType type;

    public PotionType getBasePotionType() {
        return type;
    }

    public void setBasePotionType(PotionType value) {
        this.type = value;
    }

    @Override
    public PotionMeta clone() {
        return (PotionMeta) super.clone();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && type == ((PotionMeta) other).type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), type);
    }

    @Override
    public String toString() {
        return super.toString() + (type == null ? "" : " potion=" + type);
    }
}
