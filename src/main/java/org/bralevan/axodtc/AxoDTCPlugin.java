/*
 * Runs a timed core-breaking event. An admin command, or a periodic random pick, claims one
 * registered core block and may first run a countdown. The block is then switched to the active
 * material on its region thread, and each recorded hit lowers a shared hit counter while a
 * one-second timer and an optional boss bar run. The event ends on a caller-supplied reason or on
 * timeout; ending restores the inactive block, announces the top three players and runs reward
 * commands. Shared state lives in fields changed under the instance monitor, and every scheduled
 * callback first checks that the session it was created for is still current, so leftover tasks
 * stop themselves.
 */
package org.bralevan.axodtc;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bralevan.axodtc.config.YamlResourceUpdater;
import org.bralevan.axodtc.lang.LanguageManager;
import org.bralevan.axodtc.util.HitRanking;
import org.bralevan.axodtc.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.java.JavaPlugin;

public final class AxoDTCPlugin extends JavaPlugin {
    /**
     * Sentinel kept in currentCoreName when no session owns a core; displayCoreName swaps it for
     * the localized no-core text so it is not shown to players.
     */
    private static final String NO_CORE = "__none__";
    /**
     * Root tab-completion entries offered to admins; the language subcommands come from
     * LANGUAGE_SUBCOMMANDS and are added only for senders with the language permission.
     */
    private static final List<String> ADMIN_SUBCOMMANDS = List.of(
        "start", "startnow", "stop", "createcore", "deletecore", "resetstats", "list", "status", "reload", "help"
    );
    /**
     * Subcommands whose second argument is completed with the registered core names.
     */
    private static final Set<String> CORE_NAME_SUBCOMMANDS = Set.of("start", "startnow", "deletecore", "resetstats");
    private static final Set<String> LANGUAGE_SUBCOMMANDS = Set.of("language", "lang");
    /**
     * Printed line by line in light purple to the console at the end of onEnable.
     */
    private static final String[] STARTUP_BANNER = {
        "  _____                 ____________________________  ",
        " /  _  \\ ___  _______   \\______ \\__    ___/\\_   ___ \\ ",
        "/  /_\\  \\\\  \\/  /  _ \\   |    |  \\|    |   /    \\  \\/ ",
        "/    |    \\>    <  <_> )  |    `   \\    |   \\     \\____",
        "\\____|__  /__/\\_ \\____/  /_______  /____|    \\______  /",
        "        \\/      \\/               \\/                 \\/ "
    };

    /**
     * True from queueEvent until endEvent flips it back with compareAndSet, so the end logic runs
     * once per event.
     */
    private final AtomicBoolean eventActive = new AtomicBoolean(false);
    /**
     * True only during the pre-event countdown; an event started with startnow never sets it.
     */
    private final AtomicBoolean countingDown = new AtomicBoolean(false);
    /**
     * Hits still needed to break the core, shown as hp. It starts at blocksToBreak, drops by one
     * per accepted hit and never goes below zero.
     */
    private final AtomicInteger currentHits = new AtomicInteger(0);
    private final AtomicInteger timeRemaining = new AtomicInteger(0);
    /**
     * Countdown seconds left; tickCountdown lowers it once per second and fires alerts on the way.
     */
    private final AtomicInteger preTimeRemaining = new AtomicInteger(0);
    /**
     * Per-player hit counts for the current event only. Cleared when an event begins and when it
     * ends; getPlayerHits hands out this live map.
     */
    private final Map<UUID, Integer> playerHits = new ConcurrentHashMap<>();

    /**
     * Block-aligned copy of the running core's position; getCoreLocation returns a clone, so
     * callers cannot move it.
     */
    private volatile Location coreLocation;
    private volatile String currentCoreName = NO_CORE;
    private volatile BossBar bossBar;
    private volatile ScheduledTask timerTask;
    private volatile ScheduledTask countdownTask;
    private volatile ScheduledTask autoEventTask;
    /**
     * Pending delayed boss bar refresh, or null. Read and written only inside synchronized code,
     * which is why it is not volatile.
     */
    private ScheduledTask bossBarUpdateTask;
    /**
     * Replaced as a whole object on reload, so settings() returns either the old config or a fully
     * loaded new one.
     */
    private volatile DtcConfig dtcConfig;

    private CoreDataManager dataManager;
    private CoreStatsManager statsManager;
    private CoreHologramManager coreHolograms;
    private LanguageManager languageManager;
    /**
     * The single pending or running event. It is non-null from a start or countdown until
     * endEvent, stopCountdown or a failed schedule clears it, and its identity is what scheduled
     * tasks compare against.
     */
    private EventSession session;
    /**
     * Set for good in onDisable; every region, entity and global callback checks it before
     * touching blocks or state.
     */
    private boolean shuttingDown;

    /**
     * The order matters: config is loaded before DtcConfig reads it, the managers exist before
     * restoreInactiveCores and the hologram sync use them, and the auto scheduler starts only
     * after commands and listeners are in place.
     */
    public synchronized void onEnable() {
        this.shuttingDown = false;
        YamlResourceUpdater resourceUpdater = new YamlResourceUpdater(this);
        resourceUpdater.update("config.yml", new File(getDataFolder(), "config.yml"));
        // Runs after the resource updater so the values read next come from the updated file on
        // disk.
        reloadConfig();
        this.dtcConfig = new DtcConfig(this);
        this.dtcConfig.reload();
        this.languageManager = new LanguageManager(this);
        this.languageManager.load();
        this.dataManager = new CoreDataManager(this);
        this.statsManager = new CoreStatsManager(this);
        this.coreHolograms = createCoreHologramManager();
        restoreInactiveCores();
        syncCoreHolograms();
        registerPermissions();
        registerPaperCommands();
        getServer().getPluginManager().registerEvents(new DTCListener(this), this);
        // The expansion is created only when PlaceholderAPI is enabled, so its classes are loaded
        // only in that case.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new AxoDTCExpansion(this).register();
        }
        startAutoEventScheduler();
        sendStartupBanner();
    }

    /**
     * The nested try/finally resets in-memory state, then saves stats, then cancels global tasks.
     * Each later step still runs if an earlier one throws. stopCountdown comes first and leaves an
     * active event's session alone.
     */
    public synchronized void onDisable() {
        this.shuttingDown = true;
        try {
            stopCountdown();
            stopAutoEventScheduler();
            cancel(timerTask);
            timerTask = null;
            cancel(bossBarUpdateTask);
            bossBarUpdateTask = null;
        } finally {
            session = null;
            eventActive.set(false);
            coreLocation = null;
            currentCoreName = NO_CORE;
            currentHits.set(0);
            timeRemaining.set(0);
            bossBar = null;
            try {
                if (statsManager != null) {
                    statsManager.save();
                }
            } finally {
                getServer().getGlobalRegionScheduler().cancelTasks(this);
            }
        }
    }

    /**
     * For each stored core whose location has a world, it schedules a reset to the inactive
     * material on the region that owns the block. setType with false skips physics updates.
     */
    private void restoreInactiveCores() {
        Material inactive = settings().inactiveMaterial();
        for (Location loc : dataManager.getAllCoreLocations().values()) {
            if (loc == null || loc.getWorld() == null) {
                continue;
            }
            // Block reads and writes must happen on the region's own thread. The re-check under
            // the lock skips the core a running event has just activated and blocks that are
            // already inactive.
            getServer().getRegionScheduler().execute(this, loc, () -> {
                synchronized (this) {
                    if (shuttingDown || isActivatedCoreAt(loc) || loc.getBlock().getType() == inactive) {
                        return;
                    }
                    loc.getBlock().setType(inactive, false);
                }
            });
        }
    }

    private void registerPaperCommands() {
        // Registered through the Paper lifecycle commands event. Each AxoCommand carries its own
        // label, so handleCommand can tell the reload command from the main one.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            event.registrar().register("axodtc", "Administra el evento AxoDTC.", List.of("adtc", "dtc"), new AxoCommand("axodtc"));
            event.registrar().register("axodtcreload", "Recarga AxoDTC.", List.of("adtcreload"), new AxoCommand("axodtcreload"));
        });
    }

    private void registerPermissions() {
        addPermission("axodtc.admin", "Permite administrar AxoDTC.", PermissionDefault.OP, Map.of());
        addPermission("axodtc.language.change", "Permite cambiar el idioma personal de AxoDTC.", PermissionDefault.TRUE, Map.of());
        addPermission("axodtc.admin.language.reload", "Permite recargar solo los archivos de idioma.", PermissionDefault.OP, Map.of());
    }

    /**
     * Skips names already defined, because the Bukkit plugin manager throws when the same
     * permission is added twice, for example on a plugin re-enable.
     */
    private void addPermission(String name, String description, PermissionDefault permissionDefault, Map<String, Boolean> children) {
        if (getServer().getPluginManager().getPermission(name) != null)
            return;
        getServer().getPluginManager().addPermission(new Permission(name, description, permissionDefault, children));
    }

    private void sendStartupBanner() {
        CommandSender console = getServer().getConsoleSender();
        console.sendMessage("");
        for (String line : STARTUP_BANNER)
            console.sendMessage(Component.text(line, NamedTextColor.LIGHT_PURPLE));
        console.sendMessage(Component.text("AxoDTC v" + getPluginMeta().getVersion() + " se inicio correctamente.", NamedTextColor.LIGHT_PURPLE));
        console.sendMessage("");
    }

    /**
     * Any running event is cancelled, with its cancel broadcast, and any countdown is stopped
     * before anything is reloaded, so no task keeps using the old config or core data. The auto
     * scheduler is restarted at the end with the new interval.
     */
    public synchronized void reloadPlugin() {
        if (shuttingDown)
            return;
        endEvent(EventEndReason.CANCELLED);
        stopCountdown();
        YamlResourceUpdater resourceUpdater = new YamlResourceUpdater(this);
        resourceUpdater.update("config.yml", new File(getDataFolder(), "config.yml"));
        reloadConfig();
        // Built and loaded in a local variable first, then published in one assignment.
        DtcConfig reloadedConfig = new DtcConfig(this);
        reloadedConfig.reload();
        this.dtcConfig = reloadedConfig;
        languageManager.reload();
        dataManager.reload();
        statsManager.reload();
        // Creates the hologram manager here if AxoHologram was not available when the plugin was
        // enabled.
        if (coreHolograms == null) {
            coreHolograms = createCoreHologramManager();
        } else {
            coreHolograms.reload();
        }
        restoreInactiveCores();
        syncCoreHolograms();
        startAutoEventScheduler();
    }

    /**
     * Returns null when AxoHologram is not enabled or its classes cannot be linked. Callers read
     * null as unavailable. The missing-plugin warning is logged only when holograms are turned on
     * in the config.
     */
    private CoreHologramManager createCoreHologramManager() {
        if (!Bukkit.getPluginManager().isPluginEnabled("AxoHologram")) {
            if (settings().hologramEnabled())
                getLogger().warning("AxoHologram no esta instalado o no esta habilitado. Los hologramas de nucleos no se crearan.");
            return null;
        }
        try {
            return new CoreHologramManager(this);
        } catch (LinkageError exception) {
            getLogger().warning("No se pudo cargar la integracion con AxoHologram: " + exception.getMessage());
            return null;
        }
    }

    private void syncCoreHolograms() {
        if (coreHolograms != null) {
            coreHolograms.synchronizeCores(dataManager.getAllCoreLocations());
        }
    }

    /**
     * Refuses while shutting down, while any session exists, or when the location is not the
     * stored block for that name. The session is claimed at once, so a second start gets false.
     * Ticks run every 20 ticks, the first after 1 tick. With countdownSeconds 10, ticks see 10
     * down to 0, and at 0 the event is queued.
     */
    public synchronized boolean startCountdownPreEvent(String coreName, Location location) {
        if (shuttingDown || session != null || !isRegisteredCore(coreName, location))
            return false;
        // Stores the name as getCoreName returns it and a block-aligned location, so later name
        // checks and sameBlock comparisons use the stored form.
        EventSession pending = new EventSession(dataManager.getCoreName(coreName), blockLocation(location));
        session = pending;
        currentCoreName = pending.coreName;
        countingDown.set(true);
        // Read once and shared by every tick of this countdown.
        Set<Integer> alertSeconds = settings().countdownAlerts();
        preTimeRemaining.set(settings().countdownSeconds());
        try {
            countdownTask = getServer().getGlobalRegionScheduler().runAtFixedRate(
                this,
                task -> tickCountdown(pending, alertSeconds, task),
                1L,
                20L
            );
            return true;
        } catch (RuntimeException exception) {
            stopCountdown();
            getLogger().warning("No se pudo programar la cuenta atras: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Cancels itself when the session has changed or been cleared, during shutdown, or after the
     * countdown was stopped. Alerts of 10 seconds or less use the critical message key. The alert
     * check runs before the zero check, so an alert set for 0 still fires.
     */
    private synchronized void tickCountdown(EventSession pending, Set<Integer> alertSeconds, ScheduledTask task) {
        if (session != pending || shuttingDown || !countingDown.get()) {
            task.cancel();
            return;
        }
        int seconds = preTimeRemaining.get();
        if (alertSeconds.contains(seconds)) {
            broadcastKey(seconds <= 10 ? "countdown-critical" : "countdown-generic", Map.of(
                "time", formatTime(seconds),
                "name", pending.coreName
            ));
            playCountdownSound();
        }
        if (seconds <= 0) {
            task.cancel();
            countdownTask = null;
            countingDown.set(false);
            preTimeRemaining.set(0);
            // Checks the stored core again at zero, since core data can be reloaded during the
            // countdown. If it no longer matches, the session is dropped without a broadcast.
            if (isRegisteredCore(pending.coreName, pending.location)) {
                queueEvent(pending);
            } else {
                session = null;
                currentCoreName = NO_CORE;
            }
            return;
        }
        preTimeRemaining.decrementAndGet();
    }

    /**
     * Same guards as the countdown path but queues the event at once; countingDown stays false.
     */
    public synchronized boolean startEvent(String coreName, Location location) {
        if (shuttingDown || session != null || !isRegisteredCore(coreName, location))
            return false;
        EventSession pending = new EventSession(dataManager.getCoreName(coreName), blockLocation(location));
        session = pending;
        return queueEvent(pending);
    }

    /**
     * Not synchronized itself; both callers hold the lock. It marks the event active and publishes
     * its name and location before the block changes, so status and placeholders show it and other
     * starts are refused. The block work runs later on the core's region.
     */
    private boolean queueEvent(EventSession pending) {
        eventActive.set(true);
        currentCoreName = pending.coreName;
        coreLocation = pending.location.clone();
        try {
            getServer().getRegionScheduler().execute(this, pending.location, () -> beginEventOnRegion(pending));
            return true;
        } catch (RuntimeException exception) {
            session = null;
            eventActive.set(false);
            currentCoreName = NO_CORE;
            coreLocation = null;
            getLogger().warning("No se pudo programar el inicio del evento: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Skips sessions that are stale. If the core no longer matches its stored entry, endEvent
     * cancels the event, and because activated is still false the block is left alone. Otherwise
     * it resets the counters from the current config, switches the block, then sets activated,
     * which is what lets recordHit accept hits.
     */
    private synchronized void beginEventOnRegion(EventSession pending) {
        if (shuttingDown || session != pending || !eventActive.get())
            return;
        if (!isRegisteredCore(pending.coreName, pending.location)) {
            endEvent(EventEndReason.CANCELLED);
            return;
        }
        Location eventLocation = pending.location;
        DtcConfig config = settings();
        coreLocation = eventLocation.clone();
        currentCoreName = pending.coreName;
        currentHits.set(config.blocksToBreak());
        timeRemaining.set(config.timeLimitSeconds());
        playerHits.clear();
        eventLocation.getBlock().setType(config.activeMaterial(), false);
        pending.activated = true;
        createBossBarIfEnabled();
        broadcastStartMessages(eventLocation);
        // A one-second timer on the core's region thread, first run one second after activation.
        timerTask = getServer().getRegionScheduler().runAtFixedRate(
            this,
            eventLocation,
            task -> tickEvent(pending, task),
            20L,
            20L
        );
    }

    /**
     * Lowers the time without going below zero and refreshes the bar each second, so the time in
     * the title moves even without hits. With a 120-second limit the first tick gives 119, and the
     * 120th tick gives 0 and ends the event as TIMEOUT.
     */
    private synchronized void tickEvent(EventSession pending, ScheduledTask task) {
        if (shuttingDown || session != pending || !eventActive.get()) {
            task.cancel();
            return;
        }
        int secondsLeft = timeRemaining.updateAndGet(value -> Math.max(0, value - 1));
        updateBossBar();
        if (secondsLeft <= 0) {
            task.cancel();
            endEvent(EventEndReason.TIMEOUT);
        }
    }

    /**
     * compareAndSet lets only the first caller continue, so a second call, or a call during a
     * countdown, does nothing; stopCountdown handles countdowns. The name, winners and location
     * are captured before the fields are cleared. Only WIN and TIMEOUT announce winners and pay
     * rewards; any other reason only broadcasts the cancellation.
     */
    public synchronized void endEvent(EventEndReason reason) {
        if (!eventActive.compareAndSet(true, false))
            return;
        cancel(timerTask);
        timerTask = null;
        cancel(bossBarUpdateTask);
        bossBarUpdateTask = null;
        BossBar activeBossBar = bossBar;
        bossBar = null;
        if (activeBossBar != null)
            hideBossBar(activeBossBar);
        EventSession endedSession = session;
        // The location is kept only if the block was actually switched, so an event cancelled
        // before activation never rewrites the block.
        Location oldLocation = endedSession != null && endedSession.activated ? endedSession.location.clone() : null;
        String endedCoreName = currentCoreName;
        // The top three by hits are taken before playerHits is cleared below.
        List<Map.Entry<UUID, Integer>> winners = topHits(3);
        currentCoreName = NO_CORE;
        coreLocation = null;
        currentHits.set(0);
        timeRemaining.set(0);
        playerHits.clear();
        session = null;
        statsManager.requestSave();

        if (oldLocation != null) {
            // Restored on the block's region thread; skipped if a new event has activated the same
            // block in the meantime.
            getServer().getRegionScheduler().execute(this, oldLocation, () -> {
                synchronized (this) {
                    if (!shuttingDown && !isActivatedCoreAt(oldLocation))
                        oldLocation.getBlock().setType(settings().inactiveMaterial(), false);
                }
            });
        }

        if (reason == EventEndReason.WIN) {
            broadcastKey("event-win", Map.of("name", endedCoreName));
            announceWinnersAndRewards(endedCoreName, winners);
        } else if (reason == EventEndReason.TIMEOUT) {
            broadcastKey("event-timeout", Map.of("name", endedCoreName));
            announceWinnersAndRewards(endedCoreName, winners);
        } else {
            broadcastKey("event-cancelled", Map.of("name", endedCoreName));
        }
    }

    /**
     * Returns -1 when no activated event is running or when no hits remain; otherwise returns the
     * hits left after this one. getAndUpdate returns the previous value: with 3 left it returns 3,
     * the counter becomes 2, and the method returns 2. With 1 left it returns 0, which marks the
     * final hit. Later hits get -1 and are not credited.
     */
    public synchronized int recordHit(Player player) {
        if (!eventActive.get() || session == null || !session.activated)
            return -1;
        int remaining = currentHits.getAndUpdate(value -> value > 0 ? value - 1 : 0);
        if (remaining <= 0)
            return -1;
        playerHits.merge(player.getUniqueId(), 1, Integer::sum);
        statsManager.recordHit(currentCoreName, player);
        queueBossBarUpdate(session);
        return remaining - 1;
    }

    /**
     * Keeps at most one delayed refresh pending, and later hits are picked up by it. Nothing is
     * scheduled without a bar, once hits reach zero, or after this session failed to schedule one;
     * then only the per-second tick updates the bar. The delay is at least one tick, so a
     * configured 0 becomes 1.
     */
    private void queueBossBarUpdate(EventSession activeSession) {
        if (bossBar == null || bossBarUpdateTask != null || currentHits.get() <= 0 || activeSession.bossBarSchedulingFailed)
            return;
        try {
            bossBarUpdateTask = getServer().getRegionScheduler().runDelayed(
                this,
                activeSession.location,
                task -> {
                    synchronized (this) {
                        // The task compares itself with the field, so an update that updateBossBar
                        // already cancelled or replaced does nothing.
                        if (shuttingDown || session != activeSession || bossBarUpdateTask != task)
                            return;
                        bossBarUpdateTask = null;
                        updateBossBar();
                    }
                },
                Math.max(1, settings().bossBarUpdateIntervalTicks())
            );
        } catch (RuntimeException exception) {
            // The flag belongs to the session, so the next event tries scheduling again.
            activeSession.bossBarSchedulingFailed = true;
            getLogger().warning(
                "No se pudo programar la bossbar; se actualizara con el temporizador: "
                    + exception.getMessage()
            );
        }
    }

    /**
     * A new bar starts full at progress 1.0 and is shown to everyone online at that moment.
     */
    private void createBossBarIfEnabled() {
        if (!settings().bossBarEnabled())
            return;
        bossBar = BossBar.bossBar(
            formatBossBarTitle(),
            1.0f,
            settings().bossBarColor(),
            settings().bossBarOverlay()
        );
        showBossBarToOnlinePlayers();
    }

    /**
     * Cancels any queued refresh, since this call covers it. Progress is hits left divided by
     * blocksToBreak, clamped to the range 0 to 1, and a limit of 0 or less counts as 1. For
     * example, 150 of 200 gives 0.75.
     */
    public synchronized void updateBossBar() {
        cancel(bossBarUpdateTask);
        bossBarUpdateTask = null;
        BossBar activeBossBar = bossBar;
        if (activeBossBar == null)
            return;
        int maxHits = Math.max(1, settings().blocksToBreak());
        float progress = (float) Math.max(0.0d, Math.min(1.0d, currentHits.get() / (double) maxHits));
        activeBossBar.progress(progress);
        activeBossBar.name(formatBossBarTitle());
    }

    /**
     * Uses the console sender's language, because one bar object is shared by all viewers.
     */
    public Component formatBossBarTitle() {
        return message(getServer().getConsoleSender(), "bossbar-title", Map.of(
            "name", currentCoreName,
            "hp", Integer.toString(currentHits.get()),
            "max_hp", Integer.toString(settings().blocksToBreak()),
            "time", formatTime(timeRemaining.get())
        ));
    }

    private void broadcastStartMessages(Location location) {
        Map<String, String> tokens = new LinkedHashMap<>();
        tokens.put("name", currentCoreName);
        tokens.put("max_hits", Integer.toString(settings().blocksToBreak()));
        tokens.put("x", Integer.toString(location.getBlockX()));
        tokens.put("y", Integer.toString(location.getBlockY()));
        tokens.put("z", Integer.toString(location.getBlockZ()));
        broadcastKey("event-start", tokens);
    }

    /**
     * Runs on the global region scheduler. Each name is resolved through the stats manager, with
     * the server-default unknown-player text as the fallback. Reward commands come from
     * rewards.top1 to top3, with {player} replaced, and run as console. A blank name gets no
     * rewards. Fewer than three participants means fewer places are paid.
     */
    private void announceWinnersAndRewards(String coreName, List<Map.Entry<UUID, Integer>> winners) {
        getServer().getGlobalRegionScheduler().execute(this, () -> {
            List<Winner> resolved = new ArrayList<>(3);
            for (Map.Entry<UUID, Integer> entry : winners) {
                String name = statsManager.playerName(entry.getKey(), plain("unknown-player"));
                resolved.add(new Winner(name, entry.getValue()));
            }

            broadcastWinners(coreName, resolved);
            for (int index = 0; index < resolved.size(); index++) {
                int place = index + 1;
                String playerName = resolved.get(index).name();
                if (playerName == null || playerName.isBlank()) {
                    continue;
                }
                // Quote names with spaces so they stay a single command argument
                String safePlayer = playerName.contains(" ") ? "\"" + playerName + "\"" : playerName;
                for (String command : getConfig().getStringList("rewards.top" + place)) {
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command.replace("{player}", safePlayer));
                }
            }
        });
    }

    /**
     * The console receives the list directly; each player receives it on their own entity
     * scheduler, in their own language.
     */
    private void broadcastWinners(String coreName, List<Winner> winners) {
        sendWinners(getServer().getConsoleSender(), coreName, winners);
        for (Player player : getServer().getOnlinePlayers()) {
            runForPlayer(player, () -> sendWinners(player, coreName, winners));
        }
    }

    /**
     * Always fills all three places. A missing place gets the localized none-player text and "0"
     * hits, so the template can use top3 even with one participant.
     */
    private void sendWinners(CommandSender sender, String coreName, List<Winner> winners) {
        Map<String, String> tokens = new LinkedHashMap<>();
        tokens.put("name", coreName);
        for (int index = 0; index < 3; index++) {
            int place = index + 1;
            Winner winner = index < winners.size() ? winners.get(index) : null;
            tokens.put("top" + place + "_player", winnerName(sender, winner));
            tokens.put("top" + place + "_hits", winner == null ? "0" : Integer.toString(winner.hits()));
        }
        send(sender, "top-winners-format", tokens);
    }

    private String winnerName(CommandSender sender, Winner winner) {
        if (winner == null)
            return plain(sender, "none-player");
        if (winner.name() == null || winner.name().isBlank())
            return plain(sender, "unknown-player");
        return winner.name();
    }

    private List<Map.Entry<UUID, Integer>> topHits(int limit) {
        return HitRanking.top(playerHits, limit);
    }

    /**
     * Cancels the previous task first, so reloads never leave two schedulers running. The interval
     * in ticks is used as both the first delay and the period.
     */
    private synchronized void startAutoEventScheduler() {
        stopAutoEventScheduler();
        if (!settings().schedulerEnabled())
            return;
        long interval = settings().schedulerIntervalTicks();
        autoEventTask = getServer().getGlobalRegionScheduler().runAtFixedRate(this, this::tickAutoEvent, interval, interval);
    }

    /**
     * Ignores ticks from a task that has been replaced, and does nothing while any session exists
     * or when fewer players than the configured minimum are online. It then picks one registered
     * core at random with equal odds; startCountdownPreEvent can still refuse it.
     */
    private synchronized void tickAutoEvent(ScheduledTask task) {
        if (shuttingDown || task != autoEventTask || session != null)
            return;
        if (getServer().getOnlinePlayers().size() < settings().schedulerMinPlayers())
            return;
        List<String> cores = new ArrayList<>(dataManager.getCoreList());
        if (cores.isEmpty())
            return;
        String chosenCore = cores.get(ThreadLocalRandom.current().nextInt(cores.size()));
        Location location = dataManager.loadCore(chosenCore);
        if (location != null)
            startCountdownPreEvent(chosenCore, location);
    }

    private void stopAutoEventScheduler() {
        cancel(autoEventTask);
        autoEventTask = null;
    }

    /**
     * Clears the session only when a countdown was running, so calling it during an active event,
     * as onDisable does, keeps that event's session.
     */
    private synchronized void stopCountdown() {
        if (countingDown.get()) {
            session = null;
            currentCoreName = NO_CORE;
        }
        countingDown.set(false);
        cancel(countdownTask);
        countdownTask = null;
        preTimeRemaining.set(0);
    }

    /**
     * Accepts null and tasks that are already cancelled, so callers can cancel unconditionally.
     */
    private void cancel(ScheduledTask task) {
        if (task != null && !task.isCancelled())
            task.cancel();
    }

    /**
     * The console is sent the message at once; each player's copy runs on that player's entity
     * thread with their own language. All of them use the same placeholder map.
     */
    public void broadcastKey(String key, Map<String, String> placeholders) {
        send(getServer().getConsoleSender(), key, placeholders);
        for (Player player : getServer().getOnlinePlayers()) {
            runForPlayer(player, () -> send(player, key, placeholders));
        }
    }

    /**
     * One key can resolve to several components, for example several lines, and each is sent
     * separately.
     */
    public void send(CommandSender sender, String key, Map<String, String> placeholders) {
        for (Component component : languageManager.components(sender, key, placeholders)) {
            sender.sendMessage(component);
        }
    }

    public Component message(CommandSender sender, String key, Map<String, String> placeholders) {
        return languageManager.component(sender, key, placeholders);
    }

    public String plain(CommandSender sender, String key) {
        return languageManager.plain(sender, key);
    }

    /**
     * Without a sender the language manager's default language is used, as for text shared by
     * everyone.
     */
    public String plain(String key) {
        return languageManager.plain(key);
    }

    /**
     * Passing null as the retired callback means that if the player entity is retired before the
     * task runs, nothing runs for that player.
     */
    public void runForPlayer(Player player, Runnable runnable) {
        player.getScheduler().run(this, task -> runnable.run(), null);
    }

    /**
     * The sound is read from settings when each player's task runs; volume 1.0, pitch 1.2, at the
     * player's own position.
     */
    public void playCountdownSound() {
        for (Player player : getServer().getOnlinePlayers()) {
            runForPlayer(player, () -> player.playSound(
                player.getLocation(),
                settings().countdownSound(),
                1.0f,
                1.2f
            ));
        }
    }

    /**
     * Does nothing when there is no event bar.
     */
    public void showBossBar(Player player) {
        BossBar activeBossBar = bossBar;
        if (activeBossBar != null)
            player.showBossBar(activeBossBar);
    }

    /**
     * Each player task checks again under the lock, so a bar that ended before the task ran is
     * never shown.
     */
    private void showBossBarToOnlinePlayers() {
        BossBar activeBossBar = bossBar;
        if (activeBossBar == null)
            return;
        for (Player player : getServer().getOnlinePlayers()) {
            runForPlayer(player, () -> {
                synchronized (this) {
                    if (!shuttingDown && eventActive.get() && bossBar == activeBossBar)
                        player.showBossBar(activeBossBar);
                }
            });
        }
    }

    private void hideBossBar(BossBar activeBossBar) {
        for (Player player : getServer().getOnlinePlayers())
            runForPlayer(player, () -> player.hideBossBar(activeBossBar));
    }

    /**
     * Applies only the language manager's global placeholders, with no token map and no player,
     * before turning the text into a component.
     */
    public Component parseMessage(String syntax) {
        return TextUtil.component(languageManager.applyPlaceholders(syntax, Map.of(), null));
    }

    /**
     * Formats seconds as mm:ss. For example, 125 gives 02:05 and a negative value gives 00:00.
     * Minutes are not capped at 59, so 3600 gives 60:00.
     */
    public static String formatTime(int totalSeconds) {
        int clampedSeconds = Math.max(0, totalSeconds);
        int minutes = clampedSeconds / 60;
        int seconds = clampedSeconds % 60;
        return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Drops fractions, yaw and pitch; the block getters round down, so (10.7, 64.2, -3.5) becomes
     * (10, 64, -4).
     */
    private Location blockLocation(Location location) {
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private boolean hasAdminPermission(CommandSender sender) {
        return sender.hasPermission("axodtc.admin");
    }

    private boolean hasLanguagePermission(CommandSender sender) {
        return sender.hasPermission("axodtc.language.change") || hasAdminPermission(sender);
    }

    private void sendHelp(CommandSender sender) {
        send(sender, "help", Map.of());
    }

    /**
     * The reload label needs admin only. Language subcommands are checked before the admin check,
     * so ordinary players can reach them. Always returns true, so no usage text is shown by the
     * server.
     */
    private boolean handleCommand(CommandSender sender, String commandName, String[] args) {
        if (commandName.equalsIgnoreCase("axodtcreload")) {
            if (!hasAdminPermission(sender)) {
                send(sender, "no-permission", Map.of());
                return true;
            }
            handleReload(sender);
            return true;
        }

        if (args.length > 0 && isLanguageCommand(args[0])) {
            handleLanguage(sender, args);
            return true;
        }

        if (!hasAdminPermission(sender)) {
            send(sender, "no-permission", Map.of());
            return true;
        }

        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "createcore" -> handleCreateCore(sender, args);
            case "deletecore" -> handleDeleteCore(sender, args);
            case "resetstats" -> handleResetStats(sender, args);
            case "start" -> handleStart(sender, args, false);
            case "startnow" -> handleStart(sender, args, true);
            case "stop" -> handleStop(sender);
            case "reload" -> handleReload(sender);
            case "list" -> handleList(sender);
            case "status" -> handleStatus(sender);
            default -> send(sender, "invalid-command", Map.of());
        }
        return true;
    }

    /**
     * Uses the block the player is standing in. A name or block held by the current session is
     * refused. The core is saved before the hologram sync, which reports its own result to the
     * sender.
     */
    private synchronized void handleCreateCore(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            send(sender, "only-player", Map.of());
            return;
        }
        if (args.length < 2) {
            send(sender, "usage-createcore", Map.of());
            return;
        }
        if (!CoreDataManager.isValidCoreName(args[1])) {
            send(sender, "core-invalid-name", Map.of("name", args[1]));
            return;
        }
        Location coreLocation = player.getLocation().getBlock().getLocation();
        if (isCoreInUse(args[1], coreLocation)) {
            send(sender, "core-in-use", Map.of("name", args[1]));
            return;
        }
        dataManager.saveCore(args[1], coreLocation);
        send(sender, "core-created", Map.of("name", args[1]));
        sendHologramSyncResult(sender, args[1], syncCoreHologram(args[1], coreLocation));
    }

    private synchronized void handleDeleteCore(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "usage-deletecore", Map.of());
            return;
        }
        // loadCore can return null for an unknown name; then only the name is compared with the
        // session.
        if (isCoreInUse(args[1], dataManager.loadCore(args[1]))) {
            send(sender, "core-in-use", Map.of("name", args[1]));
            return;
        }
        // Stats and the hologram are removed only when the data manager reports that the core was
        // deleted.
        if (dataManager.deleteCore(args[1])) {
            statsManager.deleteCore(args[1]);
            deleteCoreHologram(args[1]);
            send(sender, "core-deleted", Map.of("name", args[1]));
        } else {
            send(sender, "core-not-found", Map.of("name", args[1]));
        }
    }

    private void handleResetStats(CommandSender sender, String[] args) {
        if (args.length < 2) {
            send(sender, "usage-resetstats", Map.of());
            return;
        }
        String target = args[1];
        // The word all, in any case, always means every core's stats.
        if (target.equalsIgnoreCase("all")) {
            statsManager.resetAllStats();
            send(sender, "stats-reset-all", Map.of());
            return;
        }
        // A null result means the name is not registered; the stored form of the name is used for
        // the reset and the reply.
        String resolved = dataManager.getCoreName(target);
        if (resolved == null) {
            send(sender, "core-not-found", Map.of("name", target));
            return;
        }
        statsManager.resetStats(resolved);
        send(sender, "stats-reset", Map.of("name", resolved));
    }

    /**
     * Returns DISABLED when holograms are off in the config and UNAVAILABLE when no integration
     * manager exists.
     */
    private CoreHologramManager.SyncResult syncCoreHologram(String coreName, Location coreLocation) {
        if (!settings().hologramEnabled())
            return CoreHologramManager.SyncResult.DISABLED;
        if (coreHolograms == null)
            return CoreHologramManager.SyncResult.UNAVAILABLE;
        return coreHolograms.createOrUpdateCore(coreName, coreLocation);
    }

    private void deleteCoreHologram(String coreName) {
        if (coreHolograms != null)
            coreHolograms.deleteCore(coreName);
    }

    /**
     * Nothing is sent for DISABLED or null; the id placeholder is empty when no manager exists.
     */
    private void sendHologramSyncResult(CommandSender sender, String coreName, CoreHologramManager.SyncResult result) {
        if (result == null || result == CoreHologramManager.SyncResult.DISABLED)
            return;
        Map<String, String> placeholders = Map.of(
            "name", coreName,
            "id", coreHolograms == null ? "" : coreHolograms.hologramId(coreName)
        );
        switch (result) {
            case CREATED -> send(sender, "hologram-created", placeholders);
            case UPDATED -> send(sender, "hologram-updated", placeholders);
            case UNAVAILABLE -> send(sender, "hologram-unavailable", placeholders);
            case FAILED -> send(sender, "hologram-create-failed", placeholders);
            default -> { }
        }
    }

    /**
     * Any refusal from the start methods is reported with the busy key, and the reply echoes the
     * name as the sender typed it.
     */
    private void handleStart(CommandSender sender, String[] args, boolean immediate) {
        if (args.length < 2) {
            send(sender, "usage-start", Map.of("command", immediate ? "startnow" : "start"));
            return;
        }
        Location location = dataManager.loadCore(args[1]);
        if (location == null) {
            send(sender, "core-not-found", Map.of("name", args[1]));
            return;
        }
        boolean started = immediate ? startEvent(args[1], location) : startCountdownPreEvent(args[1], location);
        if (!started) {
            send(sender, "busy", Map.of());
            return;
        }
        send(sender, immediate ? "event-started-now" : "countdown-started", Map.of("name", args[1]));
    }

    /**
     * An active event takes priority and is cancelled with a broadcast. A countdown is stopped
     * without any broadcast; only the sender is told.
     */
    private synchronized void handleStop(CommandSender sender) {
        if (eventActive.get()) {
            endEvent(EventEndReason.CANCELLED);
            send(sender, "event-stopped", Map.of());
        } else if (countingDown.get()) {
            stopCountdown();
            send(sender, "event-stopped", Map.of());
        } else {
            send(sender, "no-event-running", Map.of());
        }
    }

    private synchronized void handleReload(CommandSender sender) {
        reloadPlugin();
        send(sender, "reload", Map.of());
    }

    private void handleList(CommandSender sender) {
        Collection<String> cores = dataManager.getCoreList();
        if (cores.isEmpty()) {
            send(sender, "list-empty", Map.of());
        } else {
            send(sender, "list-header", Map.of("cores", String.join(", ", cores)));
        }
    }

    /**
     * Time is mm:ss during an event and raw seconds during a countdown; otherwise it is 00:00. hp
     * shows the live counter, which is 0 outside an event.
     */
    private void handleStatus(CommandSender sender) {
        String statusKey = eventActive.get() ? "status-active" : countingDown.get() ? "status-countdown" : "status-off";
        send(sender, "status", Map.of(
            "status", plain(sender, statusKey),
            "name", displayCoreName(sender),
            "hp", Integer.toString(currentHits.get()),
            "max_hp", Integer.toString(settings().blocksToBreak()),
            "time", eventActive.get()
                ? formatTime(timeRemaining.get())
                : countingDown.get() ? Integer.toString(preTimeRemaining.get()) : "00:00"
        ));
    }

    /**
     * Reload is allowed from the console with the reload or admin permission; every other form
     * needs a player. "auto" clears the player's override, and the reply shows the language
     * resolved after the change.
     */
    private void handleLanguage(CommandSender sender, String[] args) {
        if (args.length >= 2 && args[1].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("axodtc.admin.language.reload") && !hasAdminPermission(sender)) {
                send(sender, "no-permission", Map.of());
                return;
            }
            languageManager.reload();
            send(sender, "language-reload", Map.of());
            return;
        }
        if (sender instanceof Player player) {
            if (!hasLanguagePermission(sender)) {
                send(sender, "no-permission", Map.of());
                return;
            }
            if (args.length < 2) {
                send(sender, "language-current", Map.of(
                    "language", languageManager.resolveLocale(player),
                    "languages", String.join(", ", languageManager.availableLanguages())
                ));
                return;
            }
            if (args[1].equalsIgnoreCase("auto")) {
                languageManager.clearPlayerLanguage(player);
                send(sender, "language-changed", Map.of("language", languageManager.resolveLocale(player)));
                return;
            }
            if (!languageManager.setPlayerLanguage(player, args[1])) {
                send(sender, "language-invalid", Map.of("language", args[1]));
                return;
            }
            send(sender, "language-changed", Map.of("language", languageManager.resolveLocale(player)));
            return;
        }
        send(sender, "only-player", Map.of());
    }

    private boolean isLanguageCommand(String value) {
        return value.equalsIgnoreCase("language") || value.equalsIgnoreCase("lang");
    }

    /**
     * Null args count as empty. One argument gives root suggestions. Language values are checked
     * before the admin check, and everything else is offered to admins only.
     */
    private List<String> handleTabComplete(CommandSender sender, String[] args) {
        String[] safeArgs = args == null ? new String[0] : args;
        if (safeArgs.length == 0)
            return rootSuggestions(sender, "");
        if (safeArgs.length == 1)
            return rootSuggestions(sender, safeArgs[0]);

        if (safeArgs.length == 2 && isLanguageCommand(safeArgs[0])) {
            List<String> values = new ArrayList<>();
            if (hasLanguagePermission(sender)) {
                values.add("auto");
                values.addAll(languageManager.availableLanguages());
            }
            if (sender.hasPermission("axodtc.admin.language.reload") || hasAdminPermission(sender))
                values.add("reload");
            return filter(values, safeArgs[1]);
        }

        if (!hasAdminPermission(sender))
            return List.of();
        // resetstats adds the all keyword to the core names.
        if (safeArgs.length == 2 && safeArgs[0].equalsIgnoreCase("resetstats")) {
            List<String> options = new ArrayList<>(dataManager.getCoreList());
            options.add("all");
            return filter(options, safeArgs[1]);
        }
        if (safeArgs.length == 2 && CORE_NAME_SUBCOMMANDS.contains(safeArgs[0].toLowerCase(Locale.ROOT)))
            return filter(new ArrayList<>(dataManager.getCoreList()), safeArgs[1]);
        return List.of();
    }

    /**
     * The LinkedHashSet removes entries common to both groups before filtering.
     */
    private List<String> rootSuggestions(CommandSender sender, String prefix) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (hasAdminPermission(sender))
            values.addAll(ADMIN_SUBCOMMANDS);
        if (hasLanguagePermission(sender))
            values.addAll(LANGUAGE_SUBCOMMANDS);
        return filter(values, prefix);
    }

    /**
     * Drops null, blank and duplicate values and matches case-insensitively anywhere in the value.
     * startsWith is already covered by contains, so "st" matches start, startnow, stop, status,
     * list and resetstats. Results are sorted case-insensitively.
     */
    private List<String> filter(Collection<String> values, String prefix) {
        String lowered = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return values.stream()
            .filter(value -> value != null && !value.isBlank())
            .distinct()
            .filter(value -> {
                String normalized = value.toLowerCase(Locale.ROOT);
                return lowered.isBlank() || normalized.startsWith(lowered) || normalized.contains(lowered);
            })
            .sorted(String.CASE_INSENSITIVE_ORDER)
            .toList();
    }

    private String displayCoreName(CommandSender sender) {
        return currentCoreName.equals(NO_CORE) ? plain(sender, "no-core") : currentCoreName;
    }

    public boolean isEventActive() {
        return eventActive.get();
    }

    public boolean isCountingDown() {
        return countingDown.get();
    }

    public Location getCoreLocation() {
        Location location = coreLocation;
        return location == null ? null : location.clone();
    }

    public int getCurrentHits() {
        return currentHits.get();
    }

    public int getMaxHits() {
        return settings().blocksToBreak();
    }

    public BossBar getBossBar() {
        return bossBar;
    }

    public Map<UUID, Integer> getPlayerHits() {
        return playerHits;
    }

    public String getCurrentCoreName() {
        return currentCoreName;
    }

    public String getDisplayCoreName(CommandSender sender) {
        return displayCoreName(sender);
    }

    public CoreDataManager getDataManager() {
        return dataManager;
    }

    public CoreStatsManager getStatsManager() {
        return statsManager;
    }

    public int getTimeRemaining() {
        return timeRemaining.get();
    }

    public int getPreTimeRemaining() {
        return preTimeRemaining.get();
    }

    public DtcConfig settings() {
        return dtcConfig;
    }

    public LanguageManager languageManager() {
        return languageManager;
    }

    /**
     * The given location must be in the same block as the stored location for that name; an
     * unknown name returns null from loadCore and fails.
     */
    private boolean isRegisteredCore(String name, Location location) {
        return location != null
            && location.getWorld() != null
            && sameBlock(location, dataManager.loadCore(name));
    }

    /**
     * True only once the running session has switched its block; used to keep block restores off a
     * live core.
     */
    private boolean isActivatedCoreAt(Location location) {
        return session != null && session.activated && sameBlock(session.location, location);
    }

    /**
     * Covers both countdown and active sessions; a name matches case-insensitively, and a location
     * matches when it is the same block.
     */
    private boolean isCoreInUse(String name, Location location) {
        return session != null && (session.coreName.equalsIgnoreCase(name) || sameBlock(session.location, location));
    }

    /**
     * Compares the world and the integer block coordinates, so 10.2 and 10.9 count as the same
     * block. A null location or a null first world gives false.
     */
    private static boolean sameBlock(Location first, Location second) {
        return first != null
            && second != null
            && first.getWorld() != null
            && first.getWorld().equals(second.getWorld())
            && first.getBlockX() == second.getBlockX()
            && first.getBlockY() == second.getBlockY()
            && first.getBlockZ() == second.getBlockZ();
    }

    /**
     * Each start creates a new instance, and tasks compare this identity to detect that they are
     * stale. activated becomes true only when the block is switched on its region thread.
     */
    private static final class EventSession {
        private final String coreName;
        private final Location location;
        private boolean activated;
        private boolean bossBarSchedulingFailed;

        private EventSession(String coreName, Location location) {
            this.coreName = coreName;
            this.location = location;
        }
    }

    private record Winner(String name, int hits) {
    }

    /**
     * canUse always returns true; permission checks happen in handleCommand and handleTabComplete,
     * so players without admin rights still reach the language subcommand.
     */
    private final class AxoCommand implements BasicCommand {
        private final String name;

        private AxoCommand(String name) {
            this.name = name;
        }

        @Override
        public void execute(CommandSourceStack source, String[] args) {
            handleCommand(source.getSender(), name, args);
        }

        @Override
        public Collection<String> suggest(CommandSourceStack source, String[] args) {
            // The reload command takes no arguments, so nothing is suggested for it.
            if (name.equalsIgnoreCase("axodtcreload"))
                return List.of();
            return handleTabComplete(source.getSender(), args);
        }

        @Override
        public boolean canUse(CommandSender sender) {
            return true;
        }
    }
}
