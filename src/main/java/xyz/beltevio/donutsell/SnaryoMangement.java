/*
 * Runs the plugin's bStats metrics and a one-time update check against the Modrinth version API.
 * start registers two pie charts whose values are read lazily from DonutSell, then schedules the
 * HTTP request on an async thread. Results land in volatile fields so isOutdated and
 * getLatestVersion can be read from any thread; they stay false and null until a response is
 * parsed. Versions are compared by numeric segments after normalise strips a leading v.
 */
package xyz.beltevio.donutsell;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;

public final class SnaryoMangement {

    public static final String PLUGIN_NAME = "DonutSell";

    public static final String AUTHOR = "ExampleDev";

    public static final String MODRINTH_PAGE = "modrinth.com/plugin/donutsell";

    public static final String MODRINTH_API =
            "https://api.modrinth.com/v2/project/donutsell/version";

    public static final int BSTATS_ID = 32956;

    public static final String PREFIX =
            "<gradient:#9B01F5:#E23BE8><bold>[DonutSell]</bold><reset>";

    private final DonutSell plugin;

    /**
     * Kept only so stop can drop the reference.
     */
    private Metrics metrics;

    private volatile boolean outdated;
    private volatile String latestVersion;

    public SnaryoMangement(DonutSell plugin) {
        this.plugin = plugin;
    }

    public void start() {
        setupMetrics();
        checkForUpdates();
    }

    public void stop() {
        this.metrics = null;
    }

    private void setupMetrics() {
        try {
            this.metrics = new Metrics(plugin, BSTATS_ID);

            // Reports the first word of serverVersion, which is the brand detected by DonutSell.
            metrics.addCustomChart(new SimplePie("server_platform", () ->
                    plugin.getServerVersion().split(" ")[0]));

            metrics.addCustomChart(new SimplePie("price_count", () ->
                    String.valueOf(plugin.getPriceManager().getAllPrices().size())));
        } catch (Exception ex) {
            // Logged at fine level, so a metrics failure is invisible at the default level and
            // does not stop enabling.
            plugin.getLogger().fine("Metrics could not be started: " + ex.getMessage());
        }
    }

    private void checkForUpdates() {
        // The network request runs off the main thread so a slow or unreachable API cannot stall
        // the server.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, this::runUpdateCheck);
    }

    private void runUpdateCheck() {
        try {
            URL url = URI.create(MODRINTH_API).toURL();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // Connect and read each time out after five seconds, ending in the catch below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent",
                    PLUGIN_NAME + "/" + plugin.getPluginVersion() + " (" + MODRINTH_PAGE + ")");

            String body;
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 ends the check with both fields unchanged.
                if (code != HttpURLConnection.HTTP_OK) {
                    log("Modrinth returned HTTP " + code + " - skipping update check.");
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } finally {
                // Disconnects even when reading the body throws.
                connection.disconnect();
            }

            String latest = extractVersion(body);
            if (latest == null) {
                log("Could not parse a version from the Modrinth response - skipping.");
                return;
            }

            // Recorded before the comparison, so latestVersion is set even when the plugin is up
            // to date.
            this.latestVersion = latest;

            String current = normalise(plugin.getPluginVersion());
            String fresh = normalise(latest);

            // Zero or positive also covers a local build newer than the published one.
            if (compare(current, fresh) >= 0) {
                log("Up to date! (v" + current + ")");
                return;
            }

            this.outdated = true;

            plugin.getLogger().warning("==============================================");
            plugin.getLogger().warning("  DonutSell is OUTDATED!");
            plugin.getLogger().warning("  Current : v" + current);
            plugin.getLogger().warning("  Latest  : v" + fresh);
            plugin.getLogger().warning("  Get it  : " + MODRINTH_PAGE);
            plugin.getLogger().warning("  Author  : " + AUTHOR);
            plugin.getLogger().warning("==============================================");
        } catch (Exception ex) {
            log("Failed to reach Modrinth: " + ex.getMessage());
        }
    }

    private void log(String message) {
        plugin.getLogger().info(message);
    }

    // Reads the first version_number from the raw response without a JSON parser.
    private String extractVersion(String json) {
        // Takes the first match; the key only matches with no space after the colon, and a missing
        // key or closing quote gives null.
        String key = "\"version_number\":\"";
        int start = json.indexOf(key);
        if (start == -1) return null;

        start += key.length();
        int end = json.indexOf('"', start);
        if (end == -1) return null;

        return json.substring(start, end);
    }

    /**
     * Splits on dots, hyphens and plus signs and compares numerically: "1.2" vs "1.10" compares 2
     * with 10 and returns -1; missing segments count as 0, so "1.2.0" equals "1.2".
     */
    private static int compare(String a, String b) {
        String[] pa = a.split("[.\\-+]");
        String[] pb = b.split("[.\\-+]");

        int length = Math.max(pa.length, pb.length);
        for (int i = 0; i < length; i++) {
            int x = i < pa.length ? toNumber(pa[i]) : 0;
            int y = i < pb.length ? toNumber(pb[i]) : 0;

            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Non-numeric segments count as 0, so "1.2-beta" compares equal to "1.2".
     */
    private static int toNumber(String part) {
        try {
            return Integer.parseInt(part);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Strips surrounding whitespace and one leading v or V, e.g. " v1.2 " becomes "1.2"; null
     * becomes "".
     */
    public static String normalise(String version) {
        if (version == null) return "";

        String v = version.trim();
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        return v.trim();
    }

    public boolean isOutdated() {
        return outdated;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String banner() {
        return "DonutSell v" + plugin.getPluginVersion() + " by " + AUTHOR;
    }
}
