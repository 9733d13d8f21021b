/*
 * Plays the sell menu through console lines: filling slots, dragging, clicking the button in slot
 * 53 and closing. Each test then reads the player's messages, returned items and balance.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class SellMenuTest extends ServerHarness {

    @Test
    void theButtonShowsTheTotalAndPaysExactlyIt() {
        run("join Steve", "as Steve sell", "put Steve 0 DIAMONDx10");
        // Ten diamonds at 100 each make 1000, shown on the button as $ 1K.
        assertEquals("$ 1K", name(menu("Steve").getItem(53)));
        String out = run("click Steve 53");
        assertTrue(out.contains("[Steve] [DonutSell] You sold items for $1K") && out.contains("[Steve actionbar] + $1K"), out);
        assertEquals("Steve has 1000.00", run("balance Steve"));
        assertNull(menu("Steve").getItem(0));
        assertEquals("$ 0", name(menu("Steve").getItem(53)));
    }

    @Test
    void aDragOverTheButtonIsRefused() {
        // The first drag covers the button and is refused as a whole, so slot 52 stays empty. The
        // second drag, over slots 1 and 2 only, goes through.
        run("join Steve", "as Steve sell", "drag Steve 52,53 STONEx4", "drag Steve 1,2 STONEx4");
        Inventory menu = menu("Steve");
        assertNull(menu.getItem(52));
        assertEquals(Material.LIME_STAINED_GLASS_PANE, menu.getItem(53).getType());
        // Slots 1 and 2 together hold the four stones, and the button shows their worth, $ 4.
        assertEquals(2, menu.getItem(1).getAmount() + menu.getItem(2).getAmount() - 2);
        assertEquals("$ 4", name(menu.getItem(53)));
    }

    @Test
    void closingSellsWhatIsInsideOrSaysItWasEmpty() {
        run("join Steve", "as Steve sell", "put Steve 0 GOLD_INGOTx2");
        // Closing with two gold ingots sells them: 2 × 25 = $50.
        assertTrue(run("close Steve").contains("[Steve] [DonutSell] You sold items for $50"));
        run("as Steve sell");
        assertTrue(run("close Steve").contains("[Steve] [DonutSell] There was nothing to sell."));
    }

    @Test
    void aSellMenuOpenedOverAnotherStillSellsOnClose() {
        // Opening a second sell menu over the first still sells the first menu's diamond. The $500
        // is the five diamonds in the second menu, and the balance of 600 includes the earlier
        // 100.
        run("join Alex", "as Alex sell", "put Alex 0 DIAMOND", "as Alex sell", "put Alex 0 DIAMONDx5");
        assertTrue(run("close Alex").contains("[Alex] [DonutSell] You sold items for $500"));
        assertEquals("Alex has 600.00", run("balance Alex"));
    }

    @Test
    void blacklistedAndUnpricedItemsComeBack() {
        run("donutsell blacklist add dirt", "join Steve", "as Steve sell",
                "put Steve 0 DIRTx5", "put Steve 1 BARRIERx3", "put Steve 2 DIAMOND");
        String out = run("click Steve 53");
        // Five dirt and three barriers make the 8 returned items, which are put back in the
        // player's slots 0 and 1.
        assertTrue(out.contains("[Steve] [DonutSell] 8 item(s) cannot be sold and came back to you."), out);
        assertTrue(out.contains("You sold items for $100"), out);
        Inventory own = server.player("Steve").getInventory();
        assertEquals("DIRT x5", own.getItem(0).toString());
        assertEquals("BARRIER x3", own.getItem(1).toString());
    }

    @Test
    void aMultiplierPermissionPaysTwice() {
        run("join Steve donutsell.multiplier.2", "as Steve sell", "put Steve 0 DIAMOND", "click Steve 53");
        assertEquals("Steve has 200.00", run("balance Steve"));
    }

    @Test
    void shulkersBooksAndStrongPotionsSellAtTheirPrices() {
        run("join Steve", "as Steve sell", "put Steve 0 SHULKER_BOX contents=DIAMONDx2,GOLD_INGOTx4",
                "put Steve 1 ENCHANTED_BOOK book=unbreaking:1,sharpness:5",
                "put Steve 2 SPLASH_POTION potion=STRONG_HEALING", "click Steve 53");
        // The box 50 with 2 x 100 and 4 x 25 inside, the book's best enchantment 750, the potion 80.
        assertEquals("Steve has 1180.00", run("balance Steve"));
    }

    @Test
    void aCustomItemStaysAndIsNotSold() throws Exception {
        // Row 6, slot 8 is menu slot 52: (6 − 1) × 9 + 8 − 1.
        edit("guis/sell.yml", "items: []", """
                items:
                - material: GRAY_STAINED_GLASS_PANE
                  name: Filler
                  slot: 8
                  row: 6
                  condition: always""");
        restart();
        run("join Steve", "as Steve sell", "put Steve 0 DIAMONDx3", "put Steve 52 DIAMOND");
        // The diamond put on the filler's slot 52 is not counted: $ 300 is only the three diamonds
        // in slot 0.
        assertEquals("$ 300", name(menu("Steve").getItem(53)));
        run("click Steve 52", "click Steve 53");
        assertEquals("Steve has 300.00", run("balance Steve"));
        // After both clicks the filler is still in slot 52, and only 300 was paid.
        assertEquals("Filler", name(menu("Steve").getItem(52)));
    }
}
