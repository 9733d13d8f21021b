/*
 * Tests MenuItemsManager on its own: building configured custom items into a menu and running item
 * actions by name. Placement is checked through the returned slot map and the log warnings.
 * Actions are checked through the open menu, balances and the server output they cause.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;
import xyz.beltevio.donutsell.listeners.SellGUI;
import xyz.beltevio.donutsell.listeners.WorthGUI;
import xyz.beltevio.donutsell.managers.MenuItemsManager;

class MenuItemsRulesTest extends ServerHarness {

    /**
     * Wraps the given YAML list under "items". The holding set's contains acts as the condition
     * check, and count maps to 7 for placeholders.
     */
    private Map<Integer, ItemStack> build(String items, Inventory menu, Set<String> holding) throws Exception {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.loadFromString("items:\n" + items);
        return plugin.menuItems().buildAll(cfg, "test.yml", menu, holding::contains, Map.of("count", "7"));
    }

    @Test
    void everyConditionMustHoldAndAnUnknownOneNeverDoes() throws Exception {
        Map<Integer, ItemStack> placed = build("""
                - {material: STONE, slot: 1, condition: always}
                - {material: STONE, slot: 2, condition: sell-items}
                - {material: STONE, slot: 3, condition: 'sell-items, no-items'}
                - {material: STONE, slot: 4, condition: [always, has-next]}
                - {material: STONE, slot: 5, condition: [has-next, last-page]}
                - {material: STONE, slot: 6, condition: typo}
                - {material: STONE, slot: 7, name: '[count] items'}
                """, new Inventory(null, 54, "menu"), Set.of("sell-items", "has-next"));
        // Config slots count from 1 and map keys from 0. Slot 1 (always) and slot 2 (sell-items
        // held) are placed, as is slot 4, whose two conditions are both held. Slot 7 has no
        // condition and is placed too. The comma string on slot 3 needs no-items, slot 5 needs
        // last-page, and the unknown typo never holds.
        assertEquals(Set.of(0, 1, 3, 6), placed.keySet());
        // [count] is filled from the placeholder map.
        assertEquals("7 items", name(placed.get(6)));
        assertTrue(log().contains("Unknown condition 'typo' on a custom item, it will never show."), log());
    }

    @Test
    void slotsAreBoundedAndAnOccupiedSlotIsSkipped() throws Exception {
        Inventory menu = new Inventory(null, 54, "menu");
        menu.setItem(0, new ItemStack(org.bukkit.Material.DIAMOND));
        Map<Integer, ItemStack> placed = build("""
                - {material: STONE, slot: 1}
                - {material: STONE, slot: 5}
                - {material: STONE, slot: 3, row: 2}
                - {material: STONE, slot: 10, row: 2}
                - {material: STONE, slot: 55}
                - {material: STONE, slot: 1, row: 7}
                - {material: WATER, slot: 9}
                """, menu, Set.of());
        // Slot 1 holds a diamond, so the custom item there is skipped. Slot 5 lands at 4, and row
        // 2 slot 3 lands at 9 + 3 - 1 = 11. Row 2 slot 10, slot 55 and row 7 slot 1 fall outside,
        // and WATER is rejected as a material.
        assertEquals(Set.of(4, 11), placed.keySet());
        String log = log();
        assertTrue(log.contains("Slot 1 is used by an item, so the custom item there was skipped."), log);
        assertTrue(log.contains("Custom item needs a slot between 1 and 9 when a row is set."), log);
        assertTrue(log.contains("Custom item slot 55 is outside this menu (1 - 54)."), log);
        assertTrue(log.contains("Unknown material 'WATER' on a custom item - skipped."), log);
    }

    @Test
    void eachActionIsDispatched() {
        MenuItemsManager items = plugin.menuItems();
        var steve = server.join("Steve");
        // Action names are matched without case, as PAGE-BACK shows. Each step is checked through
        // the open menu's title or first item.
        items.run(steve, "open-worth");
        assertInstanceOf(WorthGUI.WorthHolder.class, menu("Steve").getHolder());
        items.run(steve, "page-next");
        assertTrue(steve.getOpenInventory().getTitle().contains("Page 2"));
        items.run(steve, "PAGE-BACK");
        assertTrue(steve.getOpenInventory().getTitle().contains("Page 1"));
        items.run(steve, "sort");
        assertEquals("BARRIER", menu("Steve").getItem(0).getType().name());
        items.run(steve, "filter");
        assertEquals("COPPER_INGOT", menu("Steve").getItem(0).getType().name());
        items.run(steve, "refresh");
        assertEquals("COPPER_INGOT", menu("Steve").getItem(0).getType().name());

        items.run(steve, "open-sell");
        assertInstanceOf(SellGUI.SellHolder.class, menu("Steve").getHolder());
        // A diamond in the sell menu pays its price of 100 when "sell" runs.
        menu("Steve").setItem(0, StandInServer.item(new String[]{"DIAMOND"}, 0));
        items.run(steve, "sell");
        assertEquals("Steve has 100.00", run("balance Steve"));
        items.run(steve, "close");
        // close is checked by the open view now being 5 slots.
        assertEquals(5, menu("Steve").getSize());

        // The message keeps [player] as written, and the sound key is lower-cased. A command: line
        // runs with [player] filled in, a command:player: line runs as the player, and an unknown
        // action is logged.
        items.run(steve, "message:&eHi [player]");
        items.run(steve, "sound:Block.Note_Block.Bell");
        items.run(steve, "command:eco give [player] 3");
        items.run(steve, "command:player:worth diamond");
        items.run(steve, "explode");
        String out = String.join("\n", server.output());
        assertTrue(out.contains("[Steve] Hi [player]"), out);
        assertTrue(out.contains("[Steve sound] block.note_block.bell"), out);
        assertTrue(out.contains("Gave 3 to Steve"), out);
        assertTrue(out.contains("[Steve] [DonutSell] Diamond sells for $100"), out);
        assertTrue(out.contains("Unknown action 'explode' on a custom item."), out);
    }
}
