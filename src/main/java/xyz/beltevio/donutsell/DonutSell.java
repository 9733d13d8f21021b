/*
 * Bootstraps the selling plugin: onEnable builds the message, GUI-config and config-editor
 * managers, loads prices, blacklist and worth filters, registers the two GUI listeners and the
 * player listener, hooks economy and PlaceholderAPI, then wires commands. Commands come in two
 * layers: static ones from plugin.yml get executors through bind, while extra labels from the sell
 * and worth GUI configs go straight into the server command map as hidden commands under
 * HIDDEN_PREFIX. Other classes reach the managers through the getters here and ask
 * getPlayerMultiplier for a per-player price factor, cached for ten seconds. reload rereads
 * configuration in place without rebuilding listeners or commands.
 */
package xyz.beltevio.donutsell;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import xyz.beltevio.donutsell.commands.DonutSellCommand;
import xyz.beltevio.donutsell.commands.SellCommand;
import xyz.beltevio.donutsell.commands.WorthCommand;
import xyz.beltevio.donutsell.listeners.PlayerListener;
import xyz.beltevio.donutsell.listeners.SellGUI;
import xyz.beltevio.donutsell.listeners.WorthGUI;
import xyz.beltevio.donutsell.managers.BlacklistManager;
import xyz.beltevio.donutsell.managers.ConfigEditor;
import xyz.beltevio.donutsell.managers.EconomyManager;
import xyz.beltevio.donutsell.managers.GuiConfigManager;
import xyz.beltevio.donutsell.managers.MenuItemsManager;
import xyz.beltevio.donutsell.managers.MessageManager;
import xyz.beltevio.donutsell.managers.PlaceholderManager;
import xyz.beltevio.donutsell.managers.PriceManager;
import xyz.beltevio.donutsell.managers.SellManager;
import xyz.beltevio.donutsell.managers.WorthFilterManager;

public final class DonutSell extends JavaPlugin {

    /**
     * Passed as the fallback namespace to CommandMap.register, so each alias label is also
     * reachable as HIDDEN_PREFIX:label.
     */
    public static final String HIDDEN_PREFIX = "__donutsell_hidden__";

    private static final String CONFIG_COMMAND = "donutsell";
    private static final String SELL_COMMAND = "sell";
    private static final String WORTH_COMMAND = "worth";
    /**
     * A permission change can take up to this long to affect a player's multiplier unless
     * clearMultiplierCache is called for them.
     */
    private static final long MULTIPLIER_CACHE_TTL_MS = 10_000L;

    /**
     * The suffix after this prefix is parsed as the multiplier, e.g. donutsell.multiplier.1.5
     * grants 1.5.
     */
    public static final String MULTIPLIER_PERMISSION = "donutsell.multiplier.";

    private static final String[] RETIRED_KEYS = {"prefix", "worth-lore", "sell"};

    private MessageManager messages;
    private GuiConfigManager guis;
    private MenuItemsManager menuItems;
    private ConfigEditor configEditor;

    private SnaryoMangement snaryo;

    private PriceManager priceManager;
    private BlacklistManager blacklistManager;
    private SellManager sellManager;
    private WorthFilterManager worthFilterManager;

    private SellGUI sellGUI;
    private WorthGUI worthGUI;
    private PlayerListener playerListener;

    private PlaceholderManager placeholderExpansion;

    private String serverVersion = "unknown";

    /**
     * Holds each player's best multiplier and its expiry in epoch milliseconds; entries are
     * replaced only when a lookup finds them expired, or dropped by the clear methods and
     * onDisable.
     */
    private final Map<UUID, MultiplierCache> multiplierCache = new ConcurrentHashMap<>();
    private record MultiplierCache(double value, long expiry) {}

    @Override
    public void onEnable() {
        // Runs first so serverVersion is set before the metrics platform chart and the final
        // enable log read it.
        detectServerVersion();

        saveDefaultConfig();

        // MessageManager must exist before GuiConfigManager, and both before ConfigEditor, since
        // each constructor takes the earlier ones; prepare must run before announceUpgrade reads
        // its notes.
        this.messages = new MessageManager(this);
        this.guis = new GuiConfigManager(this, messages);
        this.configEditor = new ConfigEditor(this, messages, guis);
        configEditor.prepare();
        announceUpgrade();
        this.menuItems = new MenuItemsManager(this);

        this.priceManager = new PriceManager(this);
        priceManager.load();

        this.blacklistManager = new BlacklistManager(this);
        blacklistManager.load();

        this.sellManager = new SellManager(this);

        this.worthFilterManager = new WorthFilterManager(this);
        worthFilterManager.load();

        this.sellGUI = new SellGUI(this);

        this.worthGUI = new WorthGUI(this);
        // Called only after the price, blacklist and worth-filter loads, the same order reload
        // uses.
        worthGUI.cacheEntries();

        this.playerListener = new PlayerListener(this);

        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(sellGUI, this);
        pm.registerEvents(worthGUI, this);
        pm.registerEvents(playerListener, this);

        setupEconomy();
        setupPlaceholderAPI();
        // The static commands are bound first; alias registration then skips any label already in
        // the command map.
        configureCommands();
        registerAliasCommands();

        // Started last, so the update check and metrics only begin once everything else is in
        // place.
        this.snaryo = new SnaryoMangement(this);
        snaryo.start();

        getLogger().info("DonutSell v" + getPluginVersion() + " enabled on " + serverVersion);
        getLogger().info("Prices loaded: " + priceManager.getAllPrices().size());
    }

    @Override
    public void onDisable() {
        // Cancels every task this plugin scheduled before the objects those tasks might use are
        // torn down.
        Bukkit.getScheduler().cancelTasks(this);

        // The null checks cover an onEnable that threw before these listeners were created.
        if (sellGUI != null) {
            sellGUI.clearState();
            HandlerList.unregisterAll(sellGUI);
        }
        if (worthGUI != null) {
            worthGUI.clearState();
            HandlerList.unregisterAll(worthGUI);
        }
        if (playerListener != null) {
            HandlerList.unregisterAll(playerListener);
        }

        multiplierCache.clear();

        if (snaryo != null) {
            snaryo.stop();
        }

        this.sellGUI = null;
        this.worthGUI = null;
        this.playerListener = null;
        this.sellManager = null;
        this.snaryo = null;

        getLogger().info("DonutSell disabled.");
    }

    private void announceUpgrade() {
        for (String note : configEditor.notes()) {
            getLogger().info(note);
        }
    }

    private void setupEconomy() {
        EconomyManager.bind(this);
        EconomyManager.setup();

        String hook = EconomyManager.hook();
        // Vault and the money-give command get no suffix, "none" means sales pay nothing, and any
        // other hook is a direct plugin hook.
        if ("vault".equals(hook) || "command".equals(hook)) {
            getLogger().info("Economy: " + describe(hook) + ".");
        } else if ("none".equals(hook)) {
            getLogger().info("Economy: no provider found and money-give is empty, so sold items pay nothing.");
        } else {
            getLogger().info("Economy: " + describe(hook) + " (no Vault needed).");
        }
    }

    /**
     * Unknown hook names are returned unchanged, so a hook "foo" logs as "Economy: foo (no Vault
     * needed)."
     */
    private static String describe(String hook) {
        if ("command".equals(hook)) return "money-give command";
        if ("vault".equals(hook)) return "Vault";
        if ("essentials".equals(hook) || "essentialsx".equals(hook)) return "EssentialsX";
        if ("cmi".equals(hook)) return "CMI";
        if ("excellent".equals(hook)) return "ExcellentEconomy";
        return hook;
    }

    private void setupPlaceholderAPI() {
        // Without PlaceholderAPI loaded nothing is registered and placeholderExpansion stays null.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }

        this.placeholderExpansion = new PlaceholderManager(this);
        placeholderExpansion.register();

        getLogger().info("PlaceholderAPI hooked successfully.");
    }

    private void detectServerVersion() {
        String platform = (Bukkit.getName() + " " + Bukkit.getVersion()).toLowerCase(Locale.ROOT);
        String mc = Bukkit.getBukkitVersion();

        String brand = "Bukkit";
        // Purpur is tested before Paper and Paper before Spigot, so a platform string naming
        // several resolves to the most specific; anything else stays Bukkit.
        if (platform.contains("purpur")) {
            brand = "Purpur";
        } else if (platform.contains("paper")) {
            brand = "Paper";
        } else if (platform.contains("spigot")) {
            brand = "Spigot";
        }

        this.serverVersion = brand + " " + mc;

        // platform is lower-cased, so it is matched in lower case
        if (platform.contains("snapshot") || mc.contains("SNAPSHOT")) {
            serverVersion += " (SNAPSHOT)";
        }
    }

    private void configureCommands() {
        DonutSellCommand adminCommand = new DonutSellCommand(this);
        SellCommand sellCommand = new SellCommand(this);
        WorthCommand worthCommand = new WorthCommand(this);

        bind(CONFIG_COMMAND, adminCommand, adminCommand);
        // Giving /sell a completer that returns an empty list makes tab completion offer nothing
        // instead of Bukkit's default player-name list.
        bind(SELL_COMMAND, sellCommand, (s, c, a, args) -> Collections.emptyList());
        bind(WORTH_COMMAND, worthCommand, worthCommand);
    }

    private void bind(String name, CommandExecutor executor, TabCompleter tabCompleter) {
        PluginCommand command = getCommand(name);
        // getCommand returns null when plugin.yml lacks the name; the error is logged and enabling
        // continues.
        if (command == null) {
            getLogger().severe("Static command /" + name + " is missing from plugin.yml");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(tabCompleter);
    }

    /**
     * Aliases get their own executor instances; the sell aliases get a null completer, which the
     * hidden command turns into empty suggestions. syncCommands then runs once after all labels
     * are registered.
     */
    private void registerAliasCommands() {
        registerAliases(guis.sell(), getSellCommandName(), SELL_COMMAND,
                new SellCommand(this), null);

        WorthCommand worth = new WorthCommand(this);
        registerAliases(guis.worth(), getWorthCommandName(), WORTH_COMMAND, worth, worth);

        syncCommands();
    }

    /**
     * Collects the configured primary name, then each "aliases" entry, skipping blanks and
     * anything equal to the static name ignoring case; LinkedHashSet drops exact duplicates in
     * order. Example: command "shop", aliases [shop, SELL, s] registers shop and s.
     */
    private void registerAliases(FileConfiguration config, String primary, String reserved,
                                 CommandExecutor executor, TabCompleter completer) {
        Set<String> labels = new LinkedHashSet<>();
        if (primary != null && !primary.isBlank() && !primary.equalsIgnoreCase(reserved)) {
            labels.add(primary);
        }
        for (String alias : config.getStringList("aliases")) {
            if (alias != null && !alias.isBlank() && !alias.equalsIgnoreCase(reserved)) {
                labels.add(alias);
            }
        }
        for (String label : labels) {
            registerHiddenCommand(label, executor, completer);
        }
    }

    private void registerHiddenCommand(String name, CommandExecutor executor, TabCompleter completer) {
        CommandMap map = getCommandMap();
        if (map == null) {
            getLogger().warning("Failed to access the command map for alias: " + name);
            return;
        }
        // A label the map already knows, from this plugin or another, is left alone, so its first
        // owner keeps it.
        if (map.getCommand(name) != null) {
            return;
        }

        // The hidden command passes itself, not a PluginCommand, to the executor, with empty
        // description, usage "/name" and no aliases.
        Command hidden = new Command(name, "", "/" + name, Collections.emptyList()) {
            @Override
            public boolean execute(CommandSender sender, String label, String[] args) {
                return executor.onCommand(sender, this, label, args);
            }

            @Override
            public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
                if (completer == null) {
                    return Collections.emptyList();
                }
                List<String> suggestions = completer.onTabComplete(sender, this, alias, args);
                // A null answer from the completer becomes an empty list.
                return suggestions == null ? Collections.emptyList() : suggestions;
            }
        };

        map.register(HIDDEN_PREFIX, hidden);
    }

    // Tries the public accessor first, then the server's private field.
    private CommandMap getCommandMap() {
        // Each lookup swallows any exception; if both fail, null makes registerHiddenCommand log a
        // warning and skip that label.
        try {
            Method method = Bukkit.getServer().getClass().getMethod("getCommandMap");
            Object result = method.invoke(Bukkit.getServer());
            if (result instanceof CommandMap commandMap) {
                return commandMap;
            }
        } catch (Exception ignored) {
        }

        try {
            Field field = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            field.setAccessible(true);
            Object result = field.get(Bukkit.getServer());
            if (result instanceof CommandMap commandMap) {
                return commandMap;
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    private void syncCommands() {
        try {
            // Any failure, including the method not existing on this server, is ignored.
            Method method = Bukkit.getServer().getClass().getMethod("syncCommands");
            method.invoke(Bukkit.getServer());
        } catch (Exception ignored) {
        }
    }

    /**
     * Only a namespaced label counts: "anything:SELL" yields base "sell" and returns true, while
     * plain "sell" or a null label returns false.
     */
    public static boolean isBlockedNamespace(String label) {
        if (label == null) return false;
        int colon = label.indexOf(':');
        if (colon < 0) return false;
        String base = label.substring(colon + 1).toLowerCase(Locale.ROOT);
        return base.equals(SELL_COMMAND) || base.equals(CONFIG_COMMAND);
    }

    public double getPlayerMultiplier(Player player) {
        // A non-positive configured multiplier falls back to 1.0, e.g. 0 or -2 becomes 1.0.
        double base = getConfig().getDouble("prices-multiplier", 1.0);
        if (base <= 0) {
            base = 1.0;
        }

        // A null player gets the base value and nothing is cached.
        if (player == null) {
            return base;
        }

        MultiplierCache cached = multiplierCache.get(player.getUniqueId());
        if (cached != null && System.currentTimeMillis() < cached.expiry()) {
            return cached.value();
        }

        // The search starts at base, so permission values below it never lower the result: with
        // base 1.0 and nodes for 0.5, 1.5 and 2, the result is 2.0.
        double best = base;

        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Negated permissions are skipped so an explicit false never grants a multiplier.
            if (!info.getValue()) {
                continue;
            }

            // Lower-cased before the prefix test, matching the lower-case constant regardless of
            // how the node was written.
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(MULTIPLIER_PERMISSION)) {
                continue;
            }

            // A suffix that is not a number, such as donutsell.multiplier.vip, is ignored.
            try {
                double value = Double.parseDouble(node.substring(MULTIPLIER_PERMISSION.length()));
                if (value > best) {
                    best = value;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // Cached even when equal to base, so players without multiplier nodes are not rescanned
        // for ten seconds.
        multiplierCache.put(player.getUniqueId(),
                new MultiplierCache(best, System.currentTimeMillis() + MULTIPLIER_CACHE_TTL_MS));

        return best;
    }

    public void clearMultiplierCache() {
        multiplierCache.clear();
    }

    public void clearMultiplierCache(UUID uuid) {
        multiplierCache.remove(uuid);
    }

    /**
     * Economy is reset before being set up again, and the multiplier cache is cleared last so a
     * changed prices-multiplier applies at once.
     */
    public void reload() {
        reloadConfig();
        configEditor.prepare();
        EconomyManager.reset();
        setupEconomy();
        priceManager.load();
        blacklistManager.load();
        worthFilterManager.load();
        worthGUI.cacheEntries();
        clearMultiplierCache();
        getLogger().info("DonutSell reloaded.");
    }

    public MessageManager messages() {
        return messages;
    }

    public GuiConfigManager guis() {
        return guis;
    }

    public MenuItemsManager menuItems() {
        return menuItems;
    }

    public ConfigEditor configEditor() {
        return configEditor;
    }

    public SnaryoMangement snaryo() {
        return snaryo;
    }

    public FileConfiguration getSellGuiConfig() {
        return guis.sell();
    }

    public FileConfiguration getWorthConfig() {
        return guis.worth();
    }

    public PriceManager getPriceManager() {
        return priceManager;
    }

    public BlacklistManager getBlacklistManager() {
        return blacklistManager;
    }

    public SellManager getSellManager() {
        return sellManager;
    }

    public WorthFilterManager getWorthFilterManager() {
        return worthFilterManager;
    }

    public SellGUI getSellGUI() {
        return sellGUI;
    }

    public WorthGUI getWorthGUI() {
        return worthGUI;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getPluginVersion() {
        return getDescription().getVersion();
    }

    public String getSellCommandName() {
        // Falls back to "sell" when the key is missing; registerAliases then skips it as the
        // reserved static name.
        return guis.sell().getString("command", SELL_COMMAND);
    }

    public String getWorthCommandName() {
        return guis.worth().getString("command", WORTH_COMMAND);
    }
}
