/*
 * Starts DonutSell on an empty folder and checks its startup log and that every default file was
 * written. It then restarts, checks that the files stay exactly as they were, and checks that a
 * stop logs the plugin as disabled.
 */
package xyz.beltevio.donutsell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest extends ServerHarness {

    @Test
    void startOnEmptyFolderWritesTheFilesAndASecondStartKeepsThem() throws Exception {
        YamlConfiguration shipped = YamlConfiguration.loadConfiguration(new File("src/main/resources/prices.yml"));
        // Counts the top-level keys in the shipped prices.yml that are plain prices rather than
        // sections; the startup log must report this number.
        long materials = shipped.getKeys(false).stream().filter(key -> !shipped.isConfigurationSection(key)).count();
        String log = log();
        assertTrue(log.contains("[DonutSell] DonutSell v1.0.0 enabled on "), log);
        assertTrue(log.contains("[DonutSell] Prices loaded: " + materials), log);
        assertTrue(log.contains("[DonutSell] Economy: Vault."), log);
        assertFalse(log.contains("[WARNING]") || log.contains("[SEVERE]"), log);
        for (String name : new String[]{"config.yml", "messages.yml", "prices.yml", "blacklist.yml",
                "guis/sell.yml", "guis/worth.yml", "guis/worth-filter.yml", "../bStats/config.yml"}) {
            assertTrue(Files.isRegularFile(file(name)), name);
        }

        Map<Path, String> before = contents();
        restart();
        assertEquals(before, contents());
        assertFalse(log().contains("new options"), log());
        stop();
        assertTrue(log().contains("[INFO] [DonutSell] DonutSell disabled."), log());
        // Starts again so the harness's after-each stop has a running server to shut down.
        start();
    }

    private Map<Path, String> contents() throws Exception {
        Map<Path, String> out = new TreeMap<>();
        // Walks every file under plugins into a path-sorted map. The try closes the walk stream.
        try (Stream<Path> files = Files.walk(folder.resolve("plugins"))) {
            for (Path path : files.filter(Files::isRegularFile).toList()) out.put(path, Files.readString(path));
        }
        return out;
    }
}
