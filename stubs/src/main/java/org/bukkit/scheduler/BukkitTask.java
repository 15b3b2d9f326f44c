/* Stand-in for Bukkit's BukkitTask: a task waiting in the stand-in scheduler, that can be cancelled. */
package org.bukkit.scheduler;

public class BukkitTask {
    final Runnable task;
    final boolean async;
    final long period; // in ticks; 0 runs once
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(Runnable task, boolean async, long nextTick, long period) {
        this.task = task; this.async = async; this.nextTick = nextTick; this.period = period;
    }

    public void cancel() { cancelled = true; }
}
