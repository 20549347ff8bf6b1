// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a task that a scheduler runs once or at a fixed rate.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class ScheduledTask {
    private final JavaPlugin owner;
    private final Consumer<ScheduledTask> task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    ScheduledTask(JavaPlugin owner, Consumer<ScheduledTask> task, long period) {
        this.owner = owner;
        this.task = task;
        this.period = period;
    }

    public JavaPlugin getOwningPlugin() {
        return owner;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** A failing task is printed and does not stop the server. */
    void run() {
        if (cancelled) {
            return;
        }
        try {
            task.accept(this);
        } catch (RuntimeException | LinkageError exception) {
            exception.printStackTrace();
        }
    }
}
