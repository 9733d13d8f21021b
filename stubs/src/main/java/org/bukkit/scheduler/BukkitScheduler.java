// Stand-in for the host's scheduler (not the real Bukkit API): an interface, as bStats, compiled
// against the real API, calls it. The stand-in server's StandInScheduler implements it.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable work);

    BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work);

    void cancelTasks(Plugin plugin);
}
