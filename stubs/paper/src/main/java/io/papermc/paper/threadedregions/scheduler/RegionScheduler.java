// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): every region is the main thread here, so this hands on to the global scheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public final class RegionScheduler {
    private final GlobalRegionScheduler global;

    public RegionScheduler(GlobalRegionScheduler global) {
        this.global = global;
    }

    public void execute(JavaPlugin plugin, Location location, Runnable runnable) {
        global.execute(plugin, runnable);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return global.runDelayed(plugin, task, delayTicks);
    }

    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Location location, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return global.runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }
}
