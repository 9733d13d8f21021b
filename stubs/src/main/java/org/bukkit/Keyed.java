// Stand-in for the host's keyed type (not the real Bukkit API).
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
