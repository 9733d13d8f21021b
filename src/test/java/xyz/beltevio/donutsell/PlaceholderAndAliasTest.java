/*
 * Checks the %donutsell_<item>_price% placeholders and the command aliases set in the GUI files.
 * It also checks that a player's cached multiplier is dropped when they quit.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xyz.beltevio.donutsell.listeners.SellGUI;
import xyz.beltevio.donutsell.listeners.WorthGUI;

class PlaceholderAndAliasTest extends ServerHarness {

    @Test
    void placeholdersAnswerThePrices() {
        run("donutsell blacklist add emerald", "join Steve");
        // The expected prices are diamond 100, swiftness 1 at 30, strong splash healing 80, a
        // sharpness 5 book 750 and the blacklisted emerald 0. An unknown item leaves its
        // placeholder as written.
        assertEquals("100 30 80 750 0 %donutsell_nothing_price%", run("papi parse Steve %donutsell_diamond_price% "
                + "%donutsell_potion_swiftness_1_price% %donutsell_splash_potion_strong_healing_2_price% "
                + "%donutsell_enchanted_book_sharpness_5_price% %donutsell_emerald_price% %donutsell_nothing_price%"));
    }

    @Test
    void aliasesWorkAfterARestartAndHiddenLabelsAreNotSent() throws Exception {
        edit("guis/sell.yml", "aliases: []", "aliases:\n- sellall");
        edit("guis/worth.yml", "aliases: []", "aliases:\n- prices");
        // Restarts so the aliases from the edited files are registered.
        restart();
        String commands = run("join Steve");
        // The join prints the command list sent to the player. Both aliases must be in it, and
        // neither the plugin's namespaced labels nor the hidden label may appear.
        assertTrue(commands.contains(" sellall,") && commands.contains(" prices,") && commands.contains(" worth"), commands);
        assertFalse(commands.contains("donutsell:") || commands.contains("__donutsell_hidden__:"), commands);
        run("as Steve sellall");
        assertInstanceOf(SellGUI.SellHolder.class, menu("Steve").getHolder());
        run("as Steve prices");
        assertInstanceOf(WorthGUI.WorthHolder.class, menu("Steve").getHolder());
    }

    @Test
    void aPlayerWhoQuitsComesBackClean() {
        run("join Steve donutsell.multiplier.2", "as Steve sell", "put Steve 0 DIAMOND", "click Steve 53",
                "as Steve worth", "quit Steve", "join Steve", "as Steve sell", "put Steve 0 DIAMOND", "click Steve 53");
        // Paid 200 with the multiplier, then 100 without it: its cached value went with the quit.
        assertEquals("Steve has 300.00", run("balance Steve"));
    }
}
