// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): an entity's tasks, run on the main thread while the entity is valid.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;

public final class EntityScheduler {
    private final GlobalRegionScheduler global;
    private final Entity entity;

    public EntityScheduler(GlobalRegionScheduler global, Entity entity) {
        this.global = global;
        this.entity = entity;
    }

    /** Runs on the next tick; once the entity is gone, retired runs instead, when given. */
    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return global.runDelayed(plugin, scheduled -> {
            if (entity.isValid()) {
                task.accept(scheduled);
            } else if (retired != null) {
                retired.run();
            }
        }, 1L);
    }
}
