/*
 * Stand-in for the Paper API: sync tasks run one at a time on the main thread at 20 ticks a
 * second (a tick is 50 ms), async tasks on a pool. Tasks of a disabled plug-in are cancelled.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wraps each plug-in task so that it runs only while that plug-in is enabled.
 */
public final class BukkitScheduler {
    private static final long TICK_MS = 50L;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> thread(r, "Server thread"));
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> thread(r, "Scheduler async"));

    private static Thread thread(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static Runnable guarded(JavaPlugin plugin, Runnable task) {
        return () -> {
            // Tasks of a disabled plug-in stay scheduled and are only skipped, so they run again
            // on re-enable; Paper cancels them on disable.
            if (!plugin.isEnabled()) return;
            try {
                task.run();
            } catch (Throwable t) {
                plugin.getLogger().severe("Task threw " + t);
                t.printStackTrace();
            }
        };
    }

    private static BukkitTask task(ScheduledFuture<?> future) { return new BukkitTask(future); }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0L);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks) {
        return task(main.schedule(guarded(plugin, task), delayTicks * TICK_MS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // A period of zero or less throws here; Paper treats 0 as one tick.
        return task(main.scheduleAtFixedRate(guarded(plugin, task), delayTicks * TICK_MS, periodTicks * TICK_MS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        return runTaskLaterAsynchronously(plugin, task, 0L);
    }

    public BukkitTask runTaskLaterAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks) {
        return task(async.schedule(guarded(plugin, task), delayTicks * TICK_MS, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return task(async.scheduleAtFixedRate(guarded(plugin, task), delayTicks * TICK_MS, periodTicks * TICK_MS, TimeUnit.MILLISECONDS));
    }

    /** Runs the task on the main thread and waits for it, as the console does. */
    public void runAndWait(Runnable task) {
        try {
            main.submit(task).get();
        } catch (Exception e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
