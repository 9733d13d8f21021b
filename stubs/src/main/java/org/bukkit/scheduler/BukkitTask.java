// Stand-in for the host's scheduled task (not the real Bukkit API).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Has no getTaskId or cancel, unlike Bukkit's BukkitTask.
 */
public class BukkitTask {

    final int id;
    final Plugin owner;
    final Runnable work;
    final long due;

    BukkitTask(int id, Plugin owner, Runnable work, long due) {
        this.id = id;
        this.owner = owner;
        this.work = work;
        this.due = due;
    }
}
