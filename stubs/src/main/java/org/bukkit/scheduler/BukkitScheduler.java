/*
 * Stand-in for Bukkit's scheduler. Time goes in ticks, moved on by tick(): due sync tasks run on the
 * thread that ticks (the server's main thread), due async ones on a thread pool. A delay of 0 means the
 * next tick, so callSyncMethod is answered on the next tick.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return add(task, false, 0, 0); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return add(task, false, delay, 0); }
    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) { return add(task, true, 0, 0); }
    public BukkitTask runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delay) { return add(task, true, delay, 0); }
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) { return add(task, true, delay, Math.max(1, period)); }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> call) {
        FutureTask<T> f = new FutureTask<>(call);
        add(f, false, 0, 0);
        return f;
    }

    private synchronized BukkitTask add(Runnable task, boolean async, long delay, long period) {
        BukkitTask t = new BukkitTask(task, async, tick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    /** One tick of the server; a failing sync task is printed and does not stop the server. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Iterator<BukkitTask> it = tasks.iterator(); it.hasNext();) {
                BukkitTask t = it.next();
                if (t.cancelled) it.remove();
                else if (t.nextTick <= tick) {
                    due.add(t);
                    if (t.period > 0) t.nextTick += t.period;
                    else it.remove();
                }
            }
        }
        for (BukkitTask t : due) {
            if (t.async) pool.execute(t.task);
            else try { t.task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }
}
