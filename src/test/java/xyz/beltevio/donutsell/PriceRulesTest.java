/*
 * Drives PriceManager and SellManager directly: loading prices.yml, writing one price back into
 * it, pricing a sale, books, potions and nested shulker boxes, and choosing a player's multiplier.
 * Prices come from the shipped file unless a test writes its own and calls load.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import xyz.beltevio.donutsell.managers.PriceManager;
import xyz.beltevio.donutsell.managers.SellManager;

class PriceRulesTest extends ServerHarness {

    private PriceManager prices() {
        return plugin.getPriceManager();
    }

    private static ItemStack item(String text) {
        // Parses a space-separated item text, such as DIAMONDx2 or POTION potion=SWIFTNESS,
        // starting from its first word.
        return StandInServer.item(text.split(" "), 0);
    }

    @Test
    void loadUpperCasesNestsClampsAndSkipsWhatIsNoPrice() throws Exception {
        // Each line probes one rule: a lower-case key, a negative price, an unknown material, a
        // non-number, and nested potion and book sections under mixed-case keys.
        Files.writeString(file("prices.yml"), """
                diamond: 7
                GOLD_INGOT: -3
                NOT_A_MATERIAL: 4
                EMERALD: lots
                Potion:
                  swiftness:
                    1: 12
                enchanted_book:
                  sharpness:
                    2: 40
                """);
        prices().load();
        assertEquals(7, prices().getPrice(Material.DIAMOND));
        // The -3 is clamped to 0, and EMERALD, whose value was skipped, also answers 0.
        assertEquals(0, prices().getPrice(Material.GOLD_INGOT));
        assertEquals(0, prices().getPrice(Material.EMERALD));
        assertTrue(log().contains("Invalid material in prices.yml: NOT_A_MATERIAL"), log());
        assertTrue(log().contains("Invalid price value for EMERALD: lots"), log());
        assertEquals(12, prices().getPotionPrice(Material.POTION, PotionType.SWIFTNESS, 1));
        assertEquals(40, prices().getEnchantedBookPrice(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness")), 2));

        // No special price: the material's own price, else default-price.
        assertEquals(1, prices().getPotionPrice(Material.POTION, PotionType.SWIFTNESS, 2));
        assertEquals(1, prices().getEnchantedBookPrice(Registry.ENCHANTMENT.get(NamespacedKey.minecraft("sharpness")), 3));

        plugin.getConfig().set("prices-multiplier", 1.5);
        // The multiplier is cached, so the cache is cleared before the next read picks up 1.5: 7 ×
        // 1.5 = 10.5.
        plugin.clearMultiplierCache();
        assertEquals(10.5, prices().getPrice(Material.DIAMOND));
    }

    @Test
    void writePriceKeepsTheRestOfTheFile() throws Exception {
        Files.writeString(file("prices.yml"), "# head\r\nDIAMOND: 100 # shiny\r\nSTONE: 1\r\nPOTION:\r\n  SWIFTNESS:\r\n"
                + "    1: 30\r\nDIRT: 2\r\n\r\n");
        prices().load();
        assertTrue(prices().writePrice(List.of("DIAMOND"), 5));
        assertTrue(prices().writePrice(List.of("POTION", "SWIFTNESS", "2"), 7.5));
        assertTrue(prices().writePrice(List.of("ENCHANTED_BOOK", "MENDING", "1"), 3));
        // The value after DIAMOND changes but its # shiny comment stays. Level 2 is inserted under
        // SWIFTNESS after level 1, with 7.5 written as 7.50. The new book section is appended
        // after DIRT in place of the trailing blank line, and the CRLF line ends are kept.
        assertEquals("# head\r\nDIAMOND: 5 # shiny\r\nSTONE: 1\r\nPOTION:\r\n  SWIFTNESS:\r\n    1: 30\r\n    2: 7.50\r\n"
                + "DIRT: 2\r\nENCHANTED_BOOK:\r\n  MENDING:\r\n    1: 3\r\n", read("prices.yml"));
        // writePrice also updates the loaded prices, so no second load is needed.
        assertEquals(7.5, prices().getPotionPrice(Material.POTION, PotionType.SWIFTNESS, 2));
        assertEquals(5, prices().getPrice(Material.DIAMOND));
    }

    @Test
    void aSaleReturnsWhatItCannotSell() {
        plugin.getBlacklistManager().add(Material.DIRT);
        Inventory menu = new Inventory(null, 54, "Sell");
        menu.setItem(0, item("DIAMONDx2"));
        menu.setItem(1, item("BARRIER"));
        menu.setItem(2, item("DIRTx3"));
        menu.setItem(53, item("DIAMOND"));
        // A null player is passed. Slot 53 is left out of the sale, so only the two diamonds in
        // slot 0 count: 2 × 100 = 200.
        SellManager.SellResult result = plugin.getSellManager().processInventory(null, menu);
        assertEquals(200, result.totalMoney);
        // The unpriced barrier and the blacklisted dirt come back as they were.
        assertEquals("[BARRIER x1, DIRT x3]", result.returnItems.toString());
        assertEquals(0, plugin.getSellManager().getSaleValue(item("DIRTx3"), null));
    }

    @Test
    void booksAndPotionsFindTheirPrices() {
        SellManager sell = plugin.getSellManager();
        // The book answers 1000, more than sharpness 5 alone is worth (750), so it takes the price
        // of its highest-priced enchantment.
        assertEquals(1000, sell.getItemPrice(item("ENCHANTED_BOOK book=sharpness:5,mending:1")));
        assertEquals(1, sell.getItemPrice(item("ENCHANTED_BOOK")));
        assertEquals(60, sell.getItemPrice(item("POTION potion=STRONG_SWIFTNESS")));
        assertEquals(30, sell.getItemPrice(item("POTION potion=SWIFTNESS")));
        // The long form has no potion price of its own and falls back to 1, as the bare book does.
        assertEquals(1, sell.getItemPrice(item("POTION potion=LONG_SWIFTNESS")));
    }

    @Test
    void nestedShulkersStopAtTheDepthCap() {
        ItemStack box = item("SHULKER_BOX contents=DIAMOND");
        // Wraps the box six times, each new outer box holding one diamond and the box before it,
        // so the result is seven boxes deep.
        for (int depth = 0; depth < 6; depth++) {
            ItemStack outer = item("SHULKER_BOX contents=DIAMOND");
            BlockStateMeta meta = (BlockStateMeta) outer.getItemMeta();
            ShulkerBox state = (ShulkerBox) meta.getBlockState();
            state.getInventory().addItem(box);
            meta.setBlockState(state);
            outer.setItemMeta(meta);
            box = outer;
        }
        // Seven boxes: the six down to depth 5 are priced (50 each), the diamonds of the five
        // above the cap (100 each); nothing inside the box at the cap.
        assertEquals(800, plugin.getSellManager().getSaleValue(box, null));
        assertTrue(log().contains("Shulker recursion depth limit reached."));
    }

    @Test
    void theMultiplierIsTheHighestGrantedNode() {
        // The negated 5 and the non-numeric vip node do not count, which leaves 3 as the higher of
        // 1.5 and 3.
        Player steve = server.join("Steve", "donutsell.multiplier.1.5", "donutsell.multiplier.3",
                "-donutsell.multiplier.5", "donutsell.multiplier.vip");
        assertEquals(3, plugin.getPlayerMultiplier(steve));
        // Each check below joins a new player, so no multiplier cached before the config change is
        // read.
        plugin.getConfig().set("prices-multiplier", 0);
        assertEquals(1, plugin.getPlayerMultiplier(server.join("Alex")));
        plugin.getConfig().set("prices-multiplier", 2);
        // The config's 2 is answered rather than the node's 1.5.
        assertEquals(2, plugin.getPlayerMultiplier(server.join("Sam", "donutsell.multiplier.1.5")));
    }
}
