// Stand-in for the host's scheduler (not the real Bukkit API), the stand-in server's
// BukkitScheduler: tasks run on the server's main thread at the tick they are due; asynchronous
// ones on daemon threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class StandInScheduler implements BukkitScheduler {

    private final List<BukkitTask> pending = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final Logger logger;
    private long tick;
    private int lastId;

    public StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    /** Runs on the next tick. */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return runTaskLater(plugin, work, 1L);
    }

    @Override
    public synchronized BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) {
        BukkitTask task = new BukkitTask(++lastId, plugin, work, tick + Math.max(1L, delay));
        pending.add(task);
        return task;
    }

    @Override
    public synchronized BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) {
        BukkitTask task = new BukkitTask(++lastId, plugin, work, tick);
        // Starts at once; Bukkit starts asynchronous tasks at the next tick, so cancelTasks before
        // then would stop them.
        async.execute(() -> run(task));
        return task;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        pending.removeIf(task -> task.owner == plugin);
    }

    /** Advances one tick and runs every task that is due. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            pending.removeIf(task -> task.due <= tick && due.add(task));
        }
        due.forEach(this::run);
    }

    private void run(BukkitTask task) {
        try {
            task.work.run();
        } catch (Throwable ex) {
            logger.log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName() + " generated an exception", ex);
        }
    }
}
