/*
 * Exercises the managers against the harness's default files. Covered are placeholders, the
 * blacklist file, worth filter categories, repair of GUI and message files, multi-channel feedback
 * and version normalising. Most tests edit a file in the data folder, call load, and then check
 * the log lines and the rewritten file.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import xyz.beltevio.donutsell.managers.BlacklistManager;
import xyz.beltevio.donutsell.managers.MessageManager;
import xyz.beltevio.donutsell.managers.PlaceholderManager;
import xyz.beltevio.donutsell.managers.WorthFilterManager;

class ManagerRulesTest extends ServerHarness {

    @Test
    void placeholdersTakeEachRoute() {
        PlaceholderManager papi = new PlaceholderManager(plugin);
        // The placeholder is the material name plus "_price", and the name is read without regard
        // to case.
        assertEquals("100", papi.onRequest(null, "DIAMOND_price"));
        // A plain potion answers its base price of 1. With a type and level it answers that
        // entry's 30.
        assertEquals("1", papi.onRequest(null, "potion_price"));
        assertEquals("30", papi.onRequest(null, "potion_swiftness_1_price"));
        // A lingering potion with the same type and level answers 1, not the plain potion's 30.
        assertEquals("1", papi.onRequest(null, "lingering_potion_swiftness_1_price"));
        // A type name with an underscore, strong_healing, is still split correctly from the
        // material and level.
        assertEquals("80", papi.onRequest(null, "splash_potion_strong_healing_2_price"));
        assertEquals("750", papi.onRequest(null, "enchanted_book_sharpness_5_price"));
        // Each of these lacks the suffix or has an unknown material, a non-numeric level, an
        // unknown type or enchantment, or no level, and must give null.
        for (String unparseable : new String[]{"diamond", "nothing_price", "potion_swiftness_x_price",
                "potion_fast_1_price", "enchanted_book_nothing_5_price", "enchanted_book_sharpness_price"}) {
            assertNull(papi.onRequest(null, unparseable), unparseable);
        }
        plugin.getBlacklistManager().add(Material.SPLASH_POTION);
        plugin.getBlacklistManager().add(Material.ENCHANTED_BOOK);
        // A blacklisted material answers "0" rather than null.
        assertEquals("0", papi.onRequest(null, "splash_potion_strong_healing_2_price"));
        assertEquals("0", papi.onRequest(null, "enchanted_book_sharpness_5_price"));
    }

    @Test
    void theBlacklistLoadsSavesAndHasASwitch() throws Exception {
        // The switch is off and one entry is not a material. The bad entry is logged and dropped,
        // and stone counts as listed but not blacklisted.
        Files.writeString(file("blacklist.yml"), "enabled: false\nblacklisted-items:\n- stone\n- nope\n");
        BlacklistManager blacklist = plugin.getBlacklistManager();
        blacklist.load();
        assertTrue(log().contains("Invalid material in blacklist.yml: nope"));
        assertTrue(blacklist.isListed(Material.STONE));
        assertFalse(blacklist.isBlacklisted(Material.STONE));
        // add and remove report whether anything changed, so a repeat returns false.
        assertTrue(blacklist.add(Material.DIRT));
        assertFalse(blacklist.add(Material.DIRT));
        assertTrue(blacklist.remove(Material.STONE));
        assertFalse(blacklist.remove(Material.STONE));
        // After the edits the file holds only DIRT; the invalid entry is not written back.
        assertEquals(List.of("DIRT"), YamlConfiguration.loadConfiguration(file("blacklist.yml").toFile())
                .getStringList("blacklisted-items"));

        // Without an enabled key the blacklist applies.
        Files.writeString(file("blacklist.yml"), "blacklisted-items:\n- dirt\n");
        blacklist.load();
        assertTrue(blacklist.isBlacklisted(Material.DIRT));
    }

    @Test
    void filterCategoriesSkipUnknownMaterials() throws Exception {
        // The minecraft: prefix is stripped, and an unknown name is logged and skipped. An empty
        // category is kept, and categories stay in file order.
        Files.writeString(file("guis/worth-filter.yml"), "Gems:\n- minecraft:diamond\n- ruby\n- emerald\nEmpty: []\n");
        WorthFilterManager filter = plugin.getWorthFilterManager();
        filter.load();
        assertEquals(List.of("Gems", "Empty"), filter.getCategoryNames());
        assertEquals(List.of(Material.DIAMOND, Material.EMERALD), filter.getMaterialsInCategory("Gems"));
        assertTrue(log().contains("Invalid material in worth-filter.yml [Gems]: ruby"));
    }

    @Test
    void guiFilesAreHealedOrRegenerated() throws Exception {
        // Deleting the rows line makes the loader add it back with 6, while the edited title is
        // kept.
        edit("guis/sell.yml", "rows: 6\n", "");
        edit("guis/sell.yml", "title: '&8Sell Items'", "title: '&5Mine'");
        // Turning the worth title into a section marks the file as broken, so it is regenerated
        // with defaults.
        edit("guis/worth.yml", "  title: '&8Item Prices (Page [page])'", "  title:\n    text: broken");
        plugin.guis().load();
        assertTrue(log().contains("Added 1 new options to guis/sell.yml."), log());
        assertEquals("&5Mine", plugin.guis().sell().getString("title"));
        assertEquals(6, YamlConfiguration.loadConfiguration(file("guis/sell.yml").toFile()).getInt("rows"));
        assertTrue(log().contains("[SEVERE] [DonutSell] guis/worth.yml is broken - regenerating defaults."), log());
        assertEquals("&8Item Prices (Page [page])", plugin.guis().worth().getString("gui.title"));
    }

    @Test
    void messagesDropUnknownKeysAndGetMissingOnesBack() throws Exception {
        // Replaces the usage key with a retired old.key; load must re-add the first and delete the
        // second.
        edit("messages.yml", "worth:\n  usage: '[prefix] &7Usage: /worth <item>'\n", "old:\n  key: gone\nworth:\n");
        plugin.messages().load();
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(file("messages.yml").toFile());
        assertFalse(messages.contains("old"));
        assertEquals("[prefix] &7Usage: /worth <item>", messages.getString("worth.usage"));
        assertTrue(log().contains("Re-added 1 key that was missing from messages.yml."), log());
        assertTrue(log().contains("Removed 1 retired key from messages.yml."), log());
    }

    @Test
    void feedbackGoesToEachSwitchedOnChannel() {
        MessageManager messages = plugin.messages();
        var steve = server.join("Steve");
        // The default sell.success goes to chat, action bar and sound.
        messages.feedback(steve, "sell.success", "amount", "5");
        messages.configuration().set("sell.success.title.enabled", true);
        messages.configuration().set("sell.success.chat.enabled", false);
        messages.configuration().set("sell.success.sound.enabled", false);
        // With title on and chat and sound off, only the action bar and the title fire.
        messages.feedback(steve, "sell.success", "amount", "6");
        // The console gets only the chat line.
        messages.feedback(server.getConsoleSender(), "worth.item", "item", "Dirt", "amount", "1");
        String log = log();
        // The log is compared from the first chat line onward, ignoring startup output.
        assertEquals("""
                [Steve] [DonutSell] You sold items for $5
                [Steve actionbar] + $5
                [Steve sound] entity.experience_orb.pickup
                [Steve actionbar] + $6
                [Steve title] $6 | Items sold
                [DonutSell] Dirt sells for $1""", log.substring(log.indexOf("[Steve] [DonutSell]")));
    }

    @Test
    void versionsAreNormalised() {
        // null becomes empty, and surrounding spaces and a leading v or V are removed.
        assertEquals("", SnaryoMangement.normalise(null));
        assertEquals("1.2", SnaryoMangement.normalise(" v1.2 "));
        assertEquals("2", SnaryoMangement.normalise("V2"));
    }
}
