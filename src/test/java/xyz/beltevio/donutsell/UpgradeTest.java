/*
 * Builds an old DonutSell install, starts the plugin on it and checks the upgrade to version 1.0.
 * It checks which files the old settings move to, which keys leave config.yml and what the log
 * says. It also checks that a second start finds nothing left to upgrade.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class UpgradeTest extends ServerHarness {

    /**
     * Stops the server and deletes the whole DonutSell folder, leaving only an old config.yml and
     * an empty Worth folder. The caller starts the server again.
     */
    private void oldInstall(String config) throws Exception {
        stop();
        try (Stream<Path> files = Files.walk(file(""))) {
            // Reverse order deletes the deepest paths first, because File.delete does not remove a
            // directory that still has entries.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        Files.createDirectories(file("Worth"));
        Files.writeString(file("config.yml"), config);
    }

    private YamlConfiguration yaml(String path) {
        return YamlConfiguration.loadConfiguration(file(path).toFile());
    }

    @Test
    void anOlderInstallIsUpgraded() throws Exception {
        // A 0.9 config that still holds the prefix, item prices, sell GUI and sell message at its
        // top level.
        oldInstall("""
                config-version: 0.9
                prefix: '&8[Shop]'
                item-prices:
                  DIAMOND: 5
                sell:
                  title: '&5Old Sell'
                  rows: 4
                  confirm-button:
                    material: EMERALD
                sell-message:
                  chat:
                    message: '&aOld sold for [amount]'
                """);
        Files.writeString(file("Worth/config.yml"), """
                gui:
                  title: '&2Old Prices [page]'
                messages:
                  worth: '&aOld worth [amount]'
                  worth-chat: true
                  not-found: '&cNo price for [item]'
                sounds:
                  not-found:
                    enabled: true
                """);
        start();
        String log = log();
        assertTrue(log.contains("written for version 0.9, so they were updated to version 1.0."), log);
        assertTrue(log.contains("Your old Worth/config.yml now lives in guis/worth.yml, the old file is kept as Worth/config.yml.migrated."), log);
        assertTrue(log.contains("Your sell GUI settings were moved into guis/sell.yml."), log);
        assertTrue(log.contains("Your worth GUI wording was moved into messages.yml."), log);

        YamlConfiguration sell = yaml("guis/sell.yml");
        assertEquals("&5Old Sell", sell.getString("title"));
        assertEquals(4, sell.getInt("rows"));
        assertEquals("EMERALD", sell.getString("confirm-button.material"));
        YamlConfiguration worth = yaml("guis/worth.yml");
        assertEquals("&2Old Prices [page]", worth.getString("gui.title"));
        // The worth wording and its not-found sound are not carried into guis/worth.yml.
        assertFalse(worth.contains("messages") || worth.contains("sounds.not-found"));
        assertTrue(Files.exists(file("Worth/config.yml.migrated")) && !Files.exists(file("Worth/config.yml")));

        YamlConfiguration messages = yaml("messages.yml");
        assertEquals("&aOld sold for [amount]", messages.getString("sell.success.chat.message"));
        // The old single worth message fills both the chat and the action bar message, and the
        // not-found message below does the same.
        assertEquals("&aOld worth [amount]", messages.getString("worth.item.chat.message"));
        assertEquals("&aOld worth [amount]", messages.getString("worth.item.actionbar.message"));
        assertEquals("&cNo price for [item]", messages.getString("worth.not-found.chat.message"));
        assertEquals("&cNo price for [item]", messages.getString("worth.not-found.actionbar.message"));
        // The diamond is worth 100, not the old item-prices value of 5, and the &a colour code is
        // gone from the console answer.
        assertEquals("Old worth 100", run("worth diamond"));

        YamlConfiguration config = yaml("config.yml");
        assertFalse(config.contains("prefix") || config.contains("item-prices") || config.contains("sell")
                || config.contains("sell-message"));
        // config-version is written as the string 1.0.
        assertEquals("1.0", config.getString("config-version"));

        restart();
        // A second start prints none of the upgrade lines that begin with Your.
        assertFalse(log().contains("Your "), log());
    }

    @Test
    void aConfigWithoutAVersionIsUpgradedToo() throws Exception {
        // A config with no config-version key is treated as an old install. default-price is kept
        // and prefix is removed.
        oldInstall("prefix: '&8[Shop]'\ndefault-price: 2.0\n");
        start();
        assertTrue(log().contains("Your files did not carry a version, so they were updated to version 1.0."), log());
        YamlConfiguration config = yaml("config.yml");
        assertFalse(config.contains("prefix"));
        assertEquals(2.0, config.getDouble("default-price"));
        assertEquals("1.0", config.getString("config-version"));
    }
}
