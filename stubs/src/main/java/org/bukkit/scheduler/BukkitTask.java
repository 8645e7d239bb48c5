/*
 * Stand-in for the Paper API: a scheduled task that can be cancelled.
 */
package org.bukkit.scheduler;

import java.util.concurrent.Future;

public final class BukkitTask {
    private final Future<?> future;

    BukkitTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() { future.cancel(false); }
}
