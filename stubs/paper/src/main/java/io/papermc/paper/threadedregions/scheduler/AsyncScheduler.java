// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): runs tasks on one thread beside the main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class AsyncScheduler {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Async scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledTask runNow(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        ScheduledTask scheduled = new ScheduledTask(plugin, task, 0L);
        executor.execute(scheduled::run);
        return scheduled;
    }

    /** Waits for the tasks already given. */
    public void shutdown() throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(30, TimeUnit.SECONDS);
    }
}
