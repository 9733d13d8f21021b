/*
 * Drives the three commands through the harness. Command lines go in through run, and the printed
 * replies are compared word for word. The plugin's YAML files are read back to check what each
 * edit wrote and what a failed one left alone.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import xyz.beltevio.donutsell.listeners.SellGUI;

class CommandsTest extends ServerHarness {

    @Test
    void sellOpensTheMenuForAPlayerOnly() {
        run("join Steve");
        // The namespaced label gets the server's own unknown-command text. The player's chat
        // prefix is removed before the compare.
        assertEquals("Unknown command. Type \"/help\" for help.", run("as Steve donutsell:sell").trim()
                .replace("[Steve] ", ""));
        run("as Steve sell");
        assertInstanceOf(SellGUI.SellHolder.class, menu("Steve").getHolder());
        // A line without "as" comes from the console, which gets the players-only reply.
        assertEquals("[DonutSell] Only players can use this.", run("sell"));
    }

    @Test
    void worthPricesANamedItemOrSaysItIsUnknown() {
        // Both the lower-case id and the spaced title resolve to an item.
        assertEquals("[DonutSell] Diamond sells for $100", run("worth diamond"));
        assertEquals("[DonutSell] Diamond Sword sells for $150", run("worth Diamond Sword"));
        assertEquals("[DonutSell] No item is called nothing_here.", run("worth nothing_here"));
    }

    @Test
    void worthSuggestsItemNames() {
        run("join Steve");
        List<String> names = server.tab("Steve", "worth dia");
        assertTrue(names.contains("Diamond") && names.contains("Diamond Sword"), names.toString());
        // Every suggestion must start with the typed prefix, compared without case.
        assertTrue(names.stream().allMatch(name -> name.startsWith("Diamond")), names.toString());
    }

    @Test
    void reloadIsForAdminsOnly() {
        // The admin permission is granted as the player joins.
        run("join Steve", "join Alex donutsell.admin");
        assertEquals("[Steve] [DonutSell] You do not have permission to do that.", run("as Steve donutsell reload"));
        String out = run("as Alex donutsell reload");
        // The reload reply shows up both in the console output and in the admin's chat.
        assertTrue(out.contains("[DonutSell] DonutSell reloaded.") && out.contains("[Alex] [DonutSell] DonutSell reloaded."), out);
    }

    @Test
    void blacklistAddWritesTheFileOnce() throws Exception {
        assertEquals("[DonutSell] Dirt is blacklisted now.", run("donutsell blacklist add dirt"));
        assertTrue(read("blacklist.yml").contains("- DIRT"));
        // A second add leaves the file as it is and answers "already".
        assertEquals("[DonutSell] Dirt is blacklisted already.", run("donutsell blacklist add dirt"));
        assertEquals("[DonutSell] Dirt is no longer blacklisted.", run("donutsell blacklist remove dirt"));
        // remove takes the entry out of the file again.
        assertFalse(read("blacklist.yml").contains("DIRT"));
    }

    @Test
    void setPriceChangesOneLineAndTheWorthAnswer() throws Exception {
        String before = read("prices.yml");
        assertEquals("[DonutSell] Diamond went from 100 to 250", run("donutsell setprice diamond 250"));
        // Only the DIAMOND line may change; the rest of prices.yml must be identical.
        assertEquals(before.replace("\nDIAMOND: 100\n", "\nDIAMOND: 250\n"), read("prices.yml"));
        assertEquals("[DonutSell] Diamond sells for $250", run("worth diamond"));

        // The roman numeral V is stored under level 5, which already had a price.
        assertEquals("[DonutSell] Enchanted Book Sharpness V went from 750 to 900",
                run("donutsell setprice enchanted_book sharpness V 900"));
        assertEquals("[DonutSell] Enchanted Book Looting II had no price; now 40",
                run("donutsell setprice enchanted_book looting 2 40"));
        // A new enchantment section is appended after the existing ones at the end of the file.
        assertTrue(read("prices.yml").endsWith("ENCHANTED_BOOK:\n  SHARPNESS:\n    5: 900\n  MENDING:\n    1: 1000\n"
                + "  LOOTING:\n    2: 40\n"), read("prices.yml"));

        String written = read("prices.yml");
        assertEquals("[DonutSell] Not a price: abc", run("donutsell setprice diamond abc"));
        assertEquals("[DonutSell] Unknown potion type: fast", run("donutsell setprice potion fast 1 5"));
        // Neither a bad price nor an unknown potion type may touch the file.
        assertEquals(written, read("prices.yml"));
    }
}
