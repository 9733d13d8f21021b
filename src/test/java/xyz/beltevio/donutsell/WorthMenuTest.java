/*
 * Clicks through the worth menu as Steve: turning pages, changing sort and filter, taking nothing
 * out, and running custom item actions. It also checks that a potion filter shows each potion type
 * once. Slots 45 and 53 turn pages, 48 sorts and 50 filters, as the title and first item show
 * after each click.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.Test;

import xyz.beltevio.donutsell.listeners.SellGUI;

class WorthMenuTest extends ServerHarness {

    private String title() {
        return ItemMeta.strip(server.player("Steve").getOpenInventory().getTitle());
    }

    private Material first() {
        return menu("Steve").getItem(0).getType();
    }

    @Test
    void pagesSortAndFilterTurnAndNothingComesOut() {
        run("join Steve", "as Steve worth");
        assertEquals("Item Prices (Page 1)", title());
        assertEquals(Material.NETHER_STAR, first());
        // The nether star comes first on page 1, with its price, $ 10K, as its lore.
        assertEquals("[Price $ 10K]", menu("Steve").getItem(0).getItemMeta().getLore().stream().map(ItemMeta::strip).toList().toString());

        run("click Steve 53");
        assertEquals("Item Prices (Page 2)", title());
        run("click Steve 45");
        assertEquals("Item Prices (Page 1)", title());

        run("click Steve 48");
        assertEquals(Material.BARRIER, first());
        run("click Steve 48");
        assertEquals(Material.AMETHYST_SHARD, first());
        // Another sort press and then a filter press bring NETHERITE_INGOT first with slot 12
        // empty, so the filtered list has fewer than 13 items.
        run("click Steve 48", "click Steve 50");
        assertEquals(Material.NETHERITE_INGOT, first());
        assertNull(menu("Steve").getItem(12));
        run("click Steve 50", "click Steve 49");
        assertEquals(Material.PUMPKIN, first());

        // Clicking an item and then the next-page button puts nothing into the player's inventory,
        // and the page stays as it was.
        run("click Steve 0", "click Steve 53");
        assertTrue(Arrays.stream(server.player("Steve").getInventory().getContents()).allMatch(Objects::isNull));
        assertEquals(Material.PUMPKIN, first());

        server.player("Steve").getInventory().addItem(new ItemStack(Material.DIRT));
        // Slot 54 is the first slot of the player's own inventory, below the 54-slot menu. A
        // shift-click there leaves the dirt where it is.
        run("click Steve 54 shift");
        assertEquals(Material.DIRT, server.player("Steve").getInventory().getItem(0).getType());
        assertTrue(Arrays.stream(menu("Steve").getContents()).filter(Objects::nonNull).noneMatch(item -> item.getType() == Material.DIRT));
    }

    @Test
    void eachPotionTypeShowsOnceAtTheLevelItSellsAt() throws Exception {
        edit("guis/worth-filter.yml", "Ores:", "Potions:\n- POTION\nOres:");
        restart();
        run("join Steve", "as Steve worth", "click Steve 50");
        // Reads the 45 item slots of the filtered page, skipping empty ones, and sorts the potion
        // types. The result must list every PotionType exactly once.
        List<PotionType> shown = IntStream.range(0, 45).mapToObj(menu("Steve")::getItem).filter(Objects::nonNull)
                .map(item -> ((PotionMeta) item.getItemMeta()).getBasePotionType()).sorted().toList();
        assertEquals(List.of(PotionType.values()), shown);
    }

    @Test
    void aCustomItemRunsItsAction() throws Exception {
        edit("guis/worth.yml", "items: []", """
                items:
                - {material: CHEST, slot: 2, row: 6, action: open-sell}
                - {material: CLOCK, slot: 3, row: 6, action: 'command:eco give [player] 5'}
                - {material: PAPER, slot: 7, row: 6, action: 'message:&eHello there'}
                - {material: BARRIER, slot: 8, row: 6, action: close}""");
        restart();
        run("join Steve", "as Steve worth");
        // Custom items sit at (row − 1) × 9 + slot − 1, so slot 7 of row 6 is 51. Its message is
        // sent with the &e code removed.
        assertTrue(run("click Steve 51").contains("[Steve] Hello there"));
        // The [player] placeholder in the command becomes Steve.
        assertTrue(run("click Steve 47").contains("Gave 5 to Steve"));
        run("click Steve 46");
        assertInstanceOf(SellGUI.SellHolder.class, menu("Steve").getHolder());
        run("as Steve worth", "click Steve 52");
        // After the close action, the open view's top inventory has 5 slots, not the menu's 54.
        assertEquals(5, menu("Steve").getSize());
    }
}
