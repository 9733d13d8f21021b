/*
 * Values and sells the contents of a sell GUI inventory, or single items. processInventory walks
 * every slot except the confirm button and skips custom menu items. It adds price times amount for
 * priced items and collects blacklisted or unpriced items, cloned, for return. getItemPrice
 * prefers enchanted-book and potion special prices over the plain material price from
 * PriceManager. Shulker boxes are valued as the box plus its contents, recursing into nested boxes
 * up to a fixed depth.
 */
package xyz.beltevio.donutsell.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

import xyz.beltevio.donutsell.DonutSell;

public final class SellManager {

    private final DonutSell plugin;

    public SellManager(DonutSell plugin) {
        this.plugin = plugin;
    }

    /**
     * Only carries the sum to pay and clones of the items to give back; building it pays nothing
     * and moves nothing.
     */
    public static class SellResult {
        public final double totalMoney;
        public final List<ItemStack> returnItems;

        public SellResult(double totalMoney, List<ItemStack> returnItems) {
            this.totalMoney = totalMoney;
            this.returnItems = returnItems;
        }
    }

    public SellResult processInventory(Player player, Inventory sellInventory) {
        double totalMoney = 0;
        List<ItemStack> returnItems = new ArrayList<>();
        // The row count is the inventory size divided by 9, e.g. a 54-slot inventory passes 6.
        int confirmSlot = plugin.getSellGUI().getConfirmButtonSlot(sellInventory.getSize() / 9);

        for (int i = 0; i < sellInventory.getSize(); i++) {
            if (i == confirmSlot) continue;

            ItemStack item = sellInventory.getItem(i);
            // Custom menu items are decoration: the button's total leaves them out, so does the sale.
            if (item == null || item.getType() == Material.AIR || plugin.menuItems().isCustom(item)) continue;

            // Blacklisted stacks are returned whole and contribute nothing to the total.
            if (plugin.getBlacklistManager().isBlacklisted(item.getType())) {
                returnItems.add(item.clone());
                continue;
            }

            if (isShulkerBox(item.getType())) {
                totalMoney += getShulkerSaleValue(item, player, 0);
                continue;
            }

            // The unit price times the stack size, e.g. 64 diamonds at 10 each add 640. A price of
            // zero or less sends the stack back instead.
            double price = getItemPrice(item, player);
            if (price <= 0D) {
                returnItems.add(item.clone());
            } else {
                totalMoney += price * item.getAmount();
            }
        }

        return new SellResult(totalMoney, returnItems);
    }

    /**
     * Follows the same rules as a single sell slot, except that blacklisted or unpriced items
     * yield 0 instead of being returned.
     */
    public double getSaleValue(ItemStack item, Player player) {
        if (item == null || item.getType() == Material.AIR) return 0D;
        if (plugin.getBlacklistManager().isBlacklisted(item.getType())) return 0D;
        if (isShulkerBox(item.getType())) {
            return getShulkerSaleValue(item, player, 0);
        }

        double price = getItemPrice(item, player);
        return price <= 0D ? 0D : price * item.getAmount();
    }

    private static final int MAX_SHULKER_DEPTH = 5;

    /**
     * Depth starts at 0 for the outer box. At depth 5, a box's own price still counts but its
     * contents are skipped. Blacklisted and unpriced inner items add nothing and are not collected
     * for return.
     */
    private double getShulkerSaleValue(ItemStack shulkerItem, Player player, int depth) {
        double total = 0;
        double shulkerUnitPrice = plugin.getPriceManager().getPrice(shulkerItem.getType(), player);
        if (shulkerUnitPrice > 0) {
            total += shulkerUnitPrice * shulkerItem.getAmount();
        }

        // Bound the recursion: pathological/hostile shulker nesting must not stack-overflow.
        // The shulker itself is still priced above; only its contents are skipped at the cap.
        if (depth >= MAX_SHULKER_DEPTH) {
            plugin.getLogger().warning("Shulker recursion depth limit reached.");
            return total;
        }

        if (shulkerItem.getItemMeta() instanceof BlockStateMeta bsm) {
            if (bsm.getBlockState() instanceof ShulkerBox box) {
                for (ItemStack inner : box.getInventory().getContents()) {
                    if (inner == null || inner.getType() == Material.AIR) continue;
                    if (plugin.getBlacklistManager().isBlacklisted(inner.getType())) continue;

                    if (isShulkerBox(inner.getType())) {
                        total += getShulkerSaleValue(inner, player, depth + 1);
                    } else {
                        double price = getItemPrice(inner, player);
                        if (price > 0D) total += price * inner.getAmount();
                    }
                }
            }
        }
        return total;
    }

    public double getItemPrice(ItemStack item, Player player) {
        if (item == null || item.getType() == Material.AIR) return 0D;

        Material mat = item.getType();

        // Uses the highest price among the stored enchantments, e.g. Sharpness 5 at 100 and
        // Unbreaking 3 at 40 give 100. Because best starts at -1, any price of 0 or more is
        // returned. A book with no stored enchantments falls through to the plain material price.
        if (mat == Material.ENCHANTED_BOOK && item.getItemMeta() instanceof EnchantmentStorageMeta esm) {
            Map<Enchantment, Integer> stored = esm.getStoredEnchants();
            if (!stored.isEmpty()) {
                double best = -1D;
                for (var entry : stored.entrySet()) {
                    double p = plugin.getPriceManager().getEnchantedBookPrice(entry.getKey(), entry.getValue(), player);
                    if (p > best) best = p;
                }
                if (best >= 0D) return best;
            }
        }

        if ((mat == Material.POTION || mat == Material.SPLASH_POTION || mat == Material.LINGERING_POTION)
                && item.getItemMeta() instanceof PotionMeta pm) {
            PotionType type = pm.getBasePotionType();
            if (type != null) {
                // Only base types whose names start with STRONG_ count as level 2, and the type
                // name keeps the prefix. So a strong swiftness potion looks up
                // "POTION.STRONG_SWIFTNESS.2". LONG_ types stay at level 1.
                int level = type.name().startsWith("STRONG_") ? 2 : 1;
                return plugin.getPriceManager().getPotionPrice(mat, type, level, player);
            }
        }

        return plugin.getPriceManager().getPrice(mat, player);
    }

    public double getItemPrice(ItemStack item) {
        return getItemPrice(item, null);
    }

    private boolean isShulkerBox(Material material) {
        // A name check covers the plain box and every colored variant, e.g. RED_SHULKER_BOX.
        return material.name().contains("SHULKER_BOX");
    }
}
