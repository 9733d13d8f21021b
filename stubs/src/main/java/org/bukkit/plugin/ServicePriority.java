// Stand-in for the host's service priorities (not the real Bukkit API).
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
