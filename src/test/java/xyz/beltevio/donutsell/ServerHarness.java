package xyz.beltevio.donutsell;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the stand-in server on a temporary folder with DonutSell from target/classes. */
abstract class ServerHarness {

    @TempDir
    Path folder;

    StandInServer server;
    DonutSell plugin;

    @BeforeEach
    void start() throws Exception {
        // The print stream discards everything; tests read server.output() instead.
        server = new StandInServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        server.start();
        // Loads the compiled plugin, so the main classes must be built first.
        plugin = (DonutSell) server.load(new File("target/classes"));
    }

    @AfterEach
    void stop() {
        server.shutdown();
    }

    /** Stops and starts again on the same folder, as an owner does after editing the files. */
    void restart() throws Exception {
        // The @TempDir folder stays, so the second start reads the files the first wrote.
        stop();
        start();
    }

    /** Runs console lines, a tick after each, and answers what they printed (less the update check's line). */
    String run(String... lines) {
        // Only lines printed from here on are returned.
        int from = server.output().size();
        for (String line : lines) {
            server.run(line);
            // A tick after each line lets scheduled work finish before the next line.
            server.tick();
        }
        return withoutUpdateCheck(server.output().subList(from, server.output().size()));
    }

    /** All the server printed, less the update check's line, which comes from another thread at any time. */
    String log() {
        return withoutUpdateCheck(server.output());
    }

    private static String withoutUpdateCheck(List<String> out) {
        // Drops any line containing Modrinth, not only the update check's.
        return String.join("\n", out.stream().filter(line -> !line.contains("Modrinth")).toList());
    }

    Path file(String path) {
        return folder.resolve("plugins/DonutSell/" + path);
    }

    String read(String path) throws IOException {
        return Files.readString(file(path));
    }

    void edit(String path, String from, String to) throws IOException {
        String text = read(path);
        // Fails loudly when a default file no longer holds the text, instead of editing nothing.
        if (!text.contains(from)) throw new IllegalArgumentException(path + " lacks " + from);
        // Every occurrence is replaced, not only the first.
        Files.writeString(file(path), text.replace(from, to));
    }

    Inventory menu(String player) {
        return server.player(player).getOpenInventory().getTopInventory();
    }

    static String name(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return ItemMeta.strip(meta.getDisplayName());
    }
}
