// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): the main thread's task queue, advanced one tick at a time by the server.
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class GlobalRegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs on the next tick. */
    public void execute(JavaPlugin plugin, Runnable runnable) {
        runDelayed(plugin, task -> runnable.run(), 1L);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return runAtFixedRate(plugin, task, delayTicks, 0L);
    }

    /** A period of 0 runs the task once. */
    public synchronized ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        ScheduledTask scheduled = new ScheduledTask(plugin, task, periodTicks);
        scheduled.nextTick = currentTick + Math.max(1L, initialDelayTicks);
        tasks.add(scheduled);
        return scheduled;
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(task -> task.getOwningPlugin() == plugin).forEach(ScheduledTask::cancel);
    }

    /** Runs the tasks due this tick on the calling thread; tasks scheduled meanwhile wait for a later tick. */
    public void tick() {
        List<ScheduledTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(ScheduledTask::isCancelled);
            tasks.stream().filter(task -> task.nextTick <= currentTick).forEach(due::add);
        }
        for (ScheduledTask task : due) {
            task.run();
            synchronized (this) {
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }
}
