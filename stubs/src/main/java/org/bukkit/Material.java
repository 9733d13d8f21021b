// Stand-in for the host's materials (not the real Bukkit API): the materials that DonutSell and
// its shipped files name, every shulker box colour, and a few that are no item.
package org.bukkit;

import java.util.Locale;

/**
 * Holds only a small part of the game's materials, so matchMaterial gives null for many names that
 * Bukkit would know.
 */
public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, SAND, GRAVEL, OBSIDIAN, OAK_LOG, OAK_PLANKS, GLASS,
    COAL, CHARCOAL, RAW_IRON, RAW_GOLD, IRON_INGOT, GOLD_INGOT, COPPER_INGOT, DIAMOND, EMERALD,
    LAPIS_LAZULI, REDSTONE, QUARTZ, AMETHYST_SHARD, NETHERITE_SCRAP, NETHERITE_INGOT,
    COAL_BLOCK, IRON_BLOCK, GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, NETHERITE_BLOCK,
    WHEAT, WHEAT_SEEDS, CARROT, POTATO, BEETROOT, MELON_SLICE, PUMPKIN, SUGAR_CANE, CACTUS,
    APPLE, GOLDEN_APPLE, BREAD, BEEF, COOKED_BEEF, PORKCHOP, CHICKEN,
    ROTTEN_FLESH, BONE, STRING, SPIDER_EYE, GUNPOWDER, ENDER_PEARL, BLAZE_ROD, SLIME_BALL,
    LEATHER, FEATHER, EGG, DIAMOND_SWORD, DIAMOND_PICKAXE, DIAMOND_AXE, IRON_SWORD,
    NETHERITE_SWORD, BOW, ARROW, ELYTRA, TOTEM_OF_UNDYING, NETHER_STAR, BOOK, ENCHANTED_BOOK,
    POTION, SPLASH_POTION, LINGERING_POTION, GLASS_BOTTLE, EXPERIENCE_BOTTLE, PAPER, CLOCK,
    COMPASS, NAME_TAG, ANVIL, CAULDRON, HOPPER, CHEST, BARRIER, SPAWNER,
    LIME_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, SHULKER_SHELL, SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX,
    MAGENTA_SHULKER_BOX, LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX, LIME_SHULKER_BOX,
    PINK_SHULKER_BOX, GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX,
    PURPLE_SHULKER_BOX, BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX,
    BLACK_SHULKER_BOX, WATER(false), LAVA(false), FIRE(false);

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() {
        return item;
    }

    /** Any case, an optional minecraft: prefix, spaces as underscores; null when unknown. */
    public static Material matchMaterial(String name) {
        String filtered = name.trim().toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring("MINECRAFT:".length());
        try {
            // Other non-word characters stay in the name here, so a name with one gives null,
            // where Bukkit strips them before the lookup.
            return valueOf(filtered.replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
