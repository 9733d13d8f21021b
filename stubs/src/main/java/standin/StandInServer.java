// Stand-in for a Minecraft server (not a Minecraft server): it loads plugins as a server does,
// ticks 20 times a second, and reads one console line a tick. Tests run it in-process through
// the same methods.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Registry;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.block.ShulkerBox;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.StandInScheduler;

public class StandInServer implements Server {

    /**
     * Built with new String so the end-of-input marker is its own object, compared by identity in
     * main; a typed line reading end of input is therefore still run as a command.
     */
    private static final String END = new String("end of input");

    private final PrintStream out;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final File pluginsFolder;
    private final Logger logger = Logger.getLogger("");
    /** Looked up by reflection, as a server's own field. */
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager(logger);
    private final StandInScheduler scheduler = new StandInScheduler(logger);
    private final ServicesManager services = new ServicesManager();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(ItemMeta.strip(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private int waiting;

    /** A server whose plugins/ folder is made under the given folder. */
    public StandInServer(File folder, PrintStream out) {
        this.out = out;
        this.pluginsFolder = new File(folder, "plugins");
        pluginsFolder.mkdirs();
        for (Handler handler : logger.getHandlers()) logger.removeHandler(handler);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                print("[" + record.getLevel().getName() + "] " + record.getMessage());
                Throwable error = record.getThrown();
                for (; error != null; error = error.getCause()) {
                    print("  " + error);
                    for (StackTraceElement at : error.getStackTrace()) print("    at " + at);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    /** Enables the built-in Vault and PlaceholderAPI stand-ins, then each plugin jar or folder given. */
    public void start(File... plugins) throws Exception {
        URLClassLoader none = new URLClassLoader(new URL[0], getClass().getClassLoader());
        add(new VaultStandIn(), new PluginDescriptionFile(new StringReader(VaultStandIn.DESCRIPTION)), none);
        add(new PlaceholderApiStandIn(), new PluginDescriptionFile(new StringReader(PlaceholderApiStandIn.DESCRIPTION)), none);
        // Plugins are handled in the order given, each loaded and then enabled before the next; a
        // real server orders them by depend and softdepend and calls onLoad on every plugin before
        // it enables any.
        for (File plugin : plugins) load(plugin);
    }

    /** Loads a plugin as a server does: plugin.yml, its own class loader, data folder, commands, onEnable. */
    public JavaPlugin load(File jarOrFolder) throws Exception {
        // Each plugin gets its own loader whose parent is the server's, so plugins cannot see each
        // other's classes, unlike Bukkit, where plugin class loaders look classes up across
        // plugins.
        URLClassLoader loader = new URLClassLoader(new URL[]{jarOrFolder.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IllegalArgumentException(jarOrFolder + " has no plugin.yml");
        PluginDescriptionFile description;
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            description = new PluginDescriptionFile(reader);
        }
        Class<?> main = Class.forName(description.getMain(), true, loader);
        return add((JavaPlugin) main.getDeclaredConstructor().newInstance(), description, loader);
    }

    public JavaPlugin add(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
        plugin.init(this, commandMap, description, new File(pluginsFolder, description.getName()), loader);
        pluginManager.addPlugin(plugin);
        description.getCommands().forEach((name, properties) -> {
            List<String> aliases = properties.isString("aliases")
                    ? List.of(properties.getString("aliases")) : properties.getStringList("aliases");
            commandMap.register(description.getName(), new PluginCommand(name, properties.getString("description", ""),
                    properties.getString("usage", "/" + name), aliases, plugin));
        });
        plugin.onLoad();
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            plugin.setEnabled(true);
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getName(), ex);
            disable(plugin);
        }
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        try {
            plugin.setEnabled(false);
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), ex);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Disables the plugins, the last enabled first. */
    public void shutdown() {
        for (Player player : new ArrayList<>(players.values())) quit(player.getName());
        List<Plugin> plugins = pluginManager.getPlugins();
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            if (!plugin.isEnabled()) continue;
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            disable((JavaPlugin) plugin);
        }
    }

    public void tick() {
        // A tick here only runs the scheduler's due tasks; nothing else a real server tick does
        // happens.
        scheduler.tick();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    public synchronized void print(String line) {
        out.println(line);
        output.add(line);
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    // ── Console lines ────────────────────────────────────────────────────────

    /** Runs one console line; false for stop. */
    public boolean run(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "" -> { }
                case "stop" -> { return false; }
                case "wait" -> waiting = Integer.parseInt(words[1]);
                case "join" -> join(words[1], Arrays.copyOfRange(words, 2, words.length));
                case "quit" -> quit(words[1]);
                case "as" -> player(words[1]).performCommand(rest(line, 2));
                case "tab" -> print("[" + words[1] + " tab] " + String.join(", ", tab(words[1], rest(line, 2))));
                case "put" -> put(words[1], Integer.parseInt(words[2]), item(words, 3));
                case "click" -> click(words[1], Integer.parseInt(words[2]),
                        words.length > 3 && words[3].equalsIgnoreCase("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT);
                case "drag" -> drag(words[1], Arrays.stream(words[2].split(",")).map(Integer::valueOf).toList(), item(words, 3));
                case "close" -> player(words[1]).closeInventory();
                case "show" -> show(words[1], player(words[1]).getOpenInventory().getTopInventory());
                case "inventory" -> show(words[1], player(words[1]).getInventory());
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException ex) {
            print("Could not run '" + line.trim() + "': " + ex);
        }
        return true;
    }

    /** The line from its n-th word on, as typed. */
    private static String rest(String line, int n) {
        String text = line.stripLeading();
        // For as Steve /spawn here with n 2, two words are cut off and the leading slash is
        // dropped, leaving spawn here.
        for (int i = 0; i < n; i++) text = text.substring(text.indexOf(' ') + 1).stripLeading();
        return text.startsWith("/") ? text.substring(1) : text;
    }

    public Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** The player joins and is sent the command list, after PlayerCommandSendEvent. */
    public Player join(String name, String... permissions) {
        Player player = new Player(name, List.of(permissions), this::print);
        players.put(name.toLowerCase(Locale.ROOT), player);
        List<String> labels = new ArrayList<>(commandMap.getLabels());
        // Unlike a real server, no login or join event is called; only PlayerCommandSendEvent,
        // whose listeners may remove labels before the list is sorted and printed.
        pluginManager.callEvent(new PlayerCommandSendEvent(player, labels));
        Collections.sort(labels);
        print("[" + name + " commands] " + String.join(", ", labels));
        return player;
    }

    /** The open menu is closed, then PlayerQuitEvent fires. */
    public void quit(String name) {
        Player player = player(name);
        player.closeInventory();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        players.remove(name.toLowerCase(Locale.ROOT));
    }

    public List<String> tab(String name, String partial) {
        return commandMap.tabComplete(player(name), partial);
    }

    /** Places an item into a slot of the open menu; it lands there unless the click is cancelled. */
    public void put(String name, int slot, ItemStack item) {
        Player player = player(name);
        InventoryView view = player.getOpenInventory();
        InventoryClickEvent click = new InventoryClickEvent(player, view, view.getTopInventory(), slot, ClickType.LEFT);
        pluginManager.callEvent(click);
        if (click.isCancelled()) {
            give(player, item);
            return;
        }
        // The item replaces whatever was in the slot and the old item goes to the player, even for
        // the same material, where a real left click would merge the stacks.
        ItemStack there = view.getTopInventory().getItem(slot);
        view.getTopInventory().setItem(slot, item);
        if (there != null) give(player, there);
    }

    /**
     * Clicks a slot of the open menu; unless cancelled, its item moves into the player's inventory.
     * A slot past the menu's last is the player's own inventory, counted on from the menu's size;
     * there only a shift click moves the item, into the menu.
     */
    public void click(String name, int slot, ClickType type) {
        Player player = player(name);
        InventoryView view = player.getOpenInventory();
        Inventory top = view.getTopInventory();
        Inventory clicked = slot < top.getSize() ? top : player.getInventory();
        int index = clicked == top ? slot : slot - top.getSize();
        InventoryClickEvent click = new InventoryClickEvent(player, view, clicked, slot, type);
        pluginManager.callEvent(click);
        ItemStack there = clicked.getItem(index);
        if (click.isCancelled() || there == null) return;
        // A plain left click moves the item straight into the player's inventory, where a real one
        // would pick it onto the cursor; addItem's map holds any leftover under key 0, so the slot
        // keeps that part or is emptied.
        if (clicked == top) top.setItem(slot, player.getInventory().addItem(there).get(0));
        else if (type == ClickType.SHIFT_LEFT) clicked.setItem(index, top.addItem(there).get(0));
    }

    /** Spreads an item over slots of the open menu, evenly, unless the drag is cancelled. */
    public void drag(String name, List<Integer> slots, ItemStack item) {
        Player player = player(name);
        InventoryView view = player.getOpenInventory();
        InventoryDragEvent drag = new InventoryDragEvent(player, view, new LinkedHashSet<>(slots));
        pluginManager.callEvent(drag);
        // For 10 items over 3 slots each is 3: every slot is overwritten with 3 and the 1 left
        // over goes to the player; with fewer items than slots each is 0 and all of it goes back.
        int each = item.getAmount() / slots.size();
        if (drag.isCancelled() || each == 0) {
            give(player, item);
            return;
        }
        for (int slot : slots) {
            ItemStack part = item.clone();
            part.setAmount(each);
            view.getTopInventory().setItem(slot, part);
        }
        if (item.getAmount() % slots.size() > 0) {
            ItemStack left = item.clone();
            left.setAmount(item.getAmount() % slots.size());
            give(player, left);
        }
    }

    private static void give(Player player, ItemStack item) {
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }

    private void show(String name, Inventory inventory) {
        print("[" + name + " menu] " + ItemMeta.strip(inventory.getTitle()) + " (" + inventory.getSize() + " slots)");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) print("  " + slot + ": " + inventory.getItem(slot));
        }
    }

    /**
     * An item as the console writes it: MATERIAL[xAMOUNT], then potion=TYPE, book=enchant:level
     * or contents=MATERIAL[xAMOUNT],... (a shulker box's contents).
     */
    public static ItemStack item(String[] words, int from) {
        // The split only happens at a lowercase x followed by digits up to the end, so DIAMONDx5
        // gives DIAMOND and 5, and a word without that suffix stays whole with amount 1.
        String[] head = words[from].split("x(?=\\d+$)");
        Material material = Material.matchMaterial(head[0]);
        if (material == null) throw new IllegalArgumentException("unknown material " + head[0]);
        ItemStack item = new ItemStack(material, head.length > 1 ? Integer.parseInt(head[1]) : 1);
        for (int i = from + 1; i < words.length; i++) {
            String[] option = words[i].split("=", 2);
            ItemMeta meta = item.getItemMeta();
            switch (option[0]) {
                case "potion" -> ((PotionMeta) meta).setBasePotionType(PotionType.valueOf(option[1].toUpperCase(Locale.ROOT)));
                case "book" -> {
                    for (String book : option[1].split(",")) {
                        String[] parts = book.split(":");
                        ((EnchantmentStorageMeta) meta).addStoredEnchant(
                                Registry.ENCHANTMENT.get(NamespacedKey.minecraft(parts[0].toLowerCase(Locale.ROOT))),
                                Integer.parseInt(parts[1]), true);
                    }
                }
                case "contents" -> {
                    ShulkerBox box = (ShulkerBox) ((BlockStateMeta) meta).getBlockState();
                    for (String inner : option[1].split(",")) box.getInventory().addItem(item(new String[]{inner}, 0));
                    ((BlockStateMeta) meta).setBlockState(box);
                }
                default -> throw new IllegalArgumentException("unknown item option " + words[i]);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    // ── Server ───────────────────────────────────────────────────────────────

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.21)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-R0.1";
    }

    @Override
    public boolean getOnlineMode() {
        // Fixed false here, unlike a real server, where this follows the online-mode setting,
        // which is true by default.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public CommandMap getCommandMap() {
        return commandMap;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        try {
            return commandMap.dispatch(sender, commandLine);
        } catch (RuntimeException ex) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", ex);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    /** java -jar server.jar plugin.jar...: runs in the current folder until stop or end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start(Arrays.stream(args).map(File::new).toArray(File[]::new));
        server.logger.info("Done. Console lines: join, quit, as, tab, put, click, drag, close, show, inventory, wait, stop,"
                + " or a console command.");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        boolean running = true;
        while (running) {
            // Each loop is one 50 ms tick, 20 a second; after wait 40 the next 40 ticks only count
            // waiting down, so the following line is read two seconds later.
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            if (server.waiting > 0) {
                server.waiting--;
            } else {
                String line = lines.poll();
                if (line != null) {
                    if (line != END) server.print("> " + line);
                    running = line != END && server.run(line);
                }
            }
            long sleep = next - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
        }
        server.shutdown();
        System.exit(0);
    }
}
