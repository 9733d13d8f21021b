package xyz.beltevio.donutsell.managers;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

import xyz.beltevio.donutsell.DonutSell;

/**
 * Pays money out to players.
 *
 * Vault is used when it is allowed and registered. Otherwise a known economy
 * plugin is searched by reflection for a deposit method, and when none is found
 * the configured money-give console command is run.
 */
public final class EconomyManager {

    /**
     * State is static. bind() must be called before setup(), otherwise config() answers every path
     * with its fallback.
     */
    private static DonutSell plugin;
    private static Economy vault;

    /** How we hand a player money, filled in once economy-hook settles. */
    private static String hook = "none";
    private static Object target;
    private static Method deposit;
    private static boolean reported;
    /** True once a payment has re-run detection, so it is retried only once. */
    private static boolean lazilyResolved;

    /** Method names accepted as deposit methods. */
    private static final String[] CANDIDATE_METHODS = {
            "depositPlayer", "giveMoney", "addMoney", "deposit", "pay"
    };

    /** Getters we are willing to call on the way down to the actual ledger. */
    private static final String[] GETTERS = {
            "getEconomy", "getEconomyHandler", "getEconomyManager",
            "getAPI", "getEconomyService", "getInstance"
    };

    /** Economy plugins searched for a deposit method. */
    private static final String[] PLUGIN_NAMES = {
            "Essentials", "EssentialsX", "CMI", "ExcellentEconomy"
    };

    private static final int MAX_HOPS = 3;

    private EconomyManager() {
    }

    public static void bind(DonutSell owner) {
        plugin = owner;
    }

    public static void setup() {
        resolve();
    }

    /** Picks the payout route from the economy-hook setting. */
    private static void resolve() {
        // Cleared first, so a target found by an earlier resolve cannot outlive a changed setting.
        // reported and lazilyResolved are reset only by reset().
        vault = null;
        hook = "none";
        target = null;
        deposit = null;

        String wanted = config("economy-hook", "auto").toLowerCase(Locale.ROOT);
        // vault-economy: false keeps Vault out; a missing key allows it.
        boolean vaultAllowed = plugin == null || plugin.getConfig().getBoolean("vault-economy", true);

        // "auto", an empty value and "vault" try Vault first. A value naming a plugin, for example
        // "cmi", skips Vault.
        if (("auto".equals(wanted) || "".equals(wanted) || "vault".equals(wanted)) && vaultAllowed && setupVault()) {
            hook = "vault";
            return;
        }
        if ("command".equals(wanted) || "none".equals(wanted)) {
            // Chain deliberately skipped, straight to the command or to silence.
        } else {
            for (String name : PLUGIN_NAMES) {
                // With "auto" or an empty value, every plugin is tried in the order listed.
                // Otherwise only the one whose name matches, ignoring case, is tried.
                if (!wants(wanted, name)) {
                    continue;
                }
                if (tryHook(name)) {
                    hook = name.toLowerCase(Locale.ROOT);
                    return;
                }
            }
        }
        // Falls to "command" only when money-give is not blank.
        hook = hasCommand() ? "command" : "none";
    }

    public static boolean setupVault() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        vault = rsp.getProvider();
        return vault != null;
    }

    public static void reset() {
        vault = null;
        lazilyResolved = false;
        hook = "none";
        target = null;
        deposit = null;
        reported = false;
    }

    /** The payout route in use: "vault", a plugin name, "command" or "none". */
    public static String hook() {
        return hook;
    }

    /** The Vault economy, or null when Vault is not hooked. */
    public static Economy getVaultEconomy() {
        return vault;
    }

    public static void giveMoney(OfflinePlayer player, double amount) {
        if (player == null || amount <= 0) {
            return;
        }
        // Detection is retried once, in case the economy plugin loaded late.
        if (!"vault".equals(hook) && target == null && !lazilyResolved) {
            // Set before setup() runs, so a detection that finds nothing is not repeated on every
            // payment. reset() re-arms it.
            lazilyResolved = true;
            setup();
        }
        if ("vault".equals(hook) && vault != null) {
            try {
                vault.depositPlayer(player, amount);
                return;
            } catch (Exception ex) {
                // fail() switches the hook to "command", so this same payment goes on down to
                // giveByCommand().
                fail("Vault", ex);
            }
        }
        if (!"command".equals(hook) && !"none".equals(hook)) {
            try {
                if (target != null && deposit != null) {
                    deposit.invoke(target, player, amountFor(deposit.getParameterTypes()[1], amount));
                    return;
                }
            } catch (Exception ex) {
                fail(hook, ex);
            }
        }
        giveByCommand(player, amount);
    }

    private static void giveByCommand(OfflinePlayer player, double amount) {
        String command = config("money-give", "");
        if (command == null || command.trim().isEmpty()) {
            // Only the first failure is logged until reset().
            if (!reported) {
                reported = true;
                log("No economy hook is available and money-give is empty, so "
                        + String.format(Locale.ROOT, "%.2f", amount) + " could not be given to " + player.getName() + ".");
            }
            return;
        }
        // The amount always has two decimals and a dot, so 12.5 becomes "12.50". Placeholders are
        // replaced as plain text.
        String executed = command.replace("[user]", player.getName())
                .replace("[amount]", String.format(Locale.ROOT, "%.2f", amount));
        try {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), executed);
        } catch (Exception ex) {
            if (!reported) {
                reported = true;
                log("The money-give command failed: " + executed);
            }
        }
    }

    /**
     * Walks outward from the plugin through the known getters looking for a
     * deposit method. Nodes are de-duplicated by reference so a getter graph that
     * loops back on itself cannot spin the search, and the number of hops is
     * capped at MAX_HOPS.
     */
    private static boolean tryHook(String pluginName) {
        Plugin owner = Bukkit.getPluginManager().getPlugin(pluginName);
        if (owner == null || !owner.isEnabled()) {
            return false;
        }

        // Breadth-first search. Each entry carries its hop count. With MAX_HOPS at 3, an object
        // reached in three hops is still checked for a deposit method but not searched further.
        Deque<Object[]> queue = new ArrayDeque<>();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        queue.add(new Object[]{owner, 0});
        seen.add(owner);

        while (!queue.isEmpty()) {
            Object[] node = queue.poll();
            Object current = node[0];
            int hops = (Integer) node[1];

            Method method = findDeposit(current.getClass());
            if (method != null) {
                target = current;
                deposit = method;
                return true;
            }
            if (hops >= MAX_HOPS) {
                continue;
            }
            for (String getter : GETTERS) {
                Object next = invoke(current, getter);
                // seen compares by identity. The equals() check also skips a getter that returns
                // an object equal to the current one.
                if (next != null && !next.equals(current) && seen.add(next)) {
                    queue.add(new Object[]{next, hops + 1});
                }
            }
        }
        return false;
    }

    private static Object invoke(Object receiver, String methodName) {
        if (receiver == null || methodName == null) {
            return null;
        }
        Class<?> type = receiver.getClass();
        // Declared methods are searched up the superclasses, so a non-public getter is found too.
        // Any throwable, including one thrown by the getter itself, moves the search on to the
        // superclass.
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(receiver);
            } catch (Throwable lookInSuperclass) {
                type = type.getSuperclass();
            }
        }
        // A last try through getMethod(), which also finds inherited public methods.
        try {
            Method method = receiver.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(receiver);
        } catch (Throwable nothing) {
            return null;
        }
    }

    /**
     * The first match wins, checking subclass before superclass. It needs exactly two parameters,
     * a player type first and a numeric type second, and a name from CANDIDATE_METHODS, ignoring
     * case.
     */
    private static Method findDeposit(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            for (Method method : current.getDeclaredMethods()) {
                if (method.getParameterCount() != 2) {
                    continue;
                }
                Class<?>[] params = method.getParameterTypes();
                boolean first = OfflinePlayer.class.isAssignableFrom(params[0]) || Player.class.isAssignableFrom(params[0]);
                boolean second = params[1] == double.class || params[1] == float.class || Number.class.isAssignableFrom(params[1]);
                if (first && second && isDepositName(method.getName())) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /** The amount in the deposit method's own number type, which a boxed double does not reach. */
    private static Object amountFor(Class<?> type, double amount) {
        if (type == float.class || type == Float.class) return (float) amount;
        if (type == BigDecimal.class) return BigDecimal.valueOf(amount);
        return amount;
    }

    private static boolean isDepositName(String name) {
        for (String candidate : CANDIDATE_METHODS) {
            if (candidate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean wants(String wanted, String value) {
        return "auto".equals(wanted) || wanted.isEmpty() || wanted.equalsIgnoreCase(value);
    }

    private static boolean hasCommand() {
        String command = config("money-give", "");
        return command != null && !command.trim().isEmpty();
    }

    private static String config(String path, String fallback) {
        if (plugin == null) {
            return fallback;
        }
        String value = plugin.getConfig().getString(path, fallback);
        return value == null ? fallback : value;
    }

    /**
     * Only the first failure is logged until reset().
     */
    private static void fail(String source, Exception ex) {
        if (!reported) {
            reported = true;
            log(source + " could not pay out the money (" + ex.getClass().getSimpleName() + "), falling back to money-give.");
        }
        // Later payments go through money-give.
        hook = "command";
    }

    private static void log(String message) {
        if (plugin != null) {
            plugin.getLogger().warning("[DonutSell] " + message);
        }
    }
}
