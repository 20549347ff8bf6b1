/*
 * Counts hits per player per core in memory, remembers player names for display, caches
 * three-entry rankings and persists everything to core-stats.yml. Every change increments
 * revision, and a successful write records the revision it captured in savedRevision, so a write
 * is skipped when the two match. persistSnapshot copies state under this object's monitor and
 * writes the copy while holding only persistenceLock, so hit recording is not blocked by file I/O.
 * Locks are always taken in the order persistenceLock, then this. recordHit only changes memory;
 * another caller has to call requestSave or save to get the hits written.
 */
package org.bralevan.axodtc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodtc.config.AtomicYamlFile;
import org.bralevan.axodtc.util.HitRanking;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Guarda aportaciones individuales, nombres y rankings por nucleo.
 *
 * Cada registro de golpe actualiza unicamente memoria. Las escrituras de
 * core-stats.yml se serializan, se programan en el planificador asincrono y se
 * realizan mediante AtomicYamlFile.
 */
public final class CoreStatsManager {

    private final AxoDTCPlugin plugin;
    private final File file;
    /**
     * Maps lower-cased core name to player UUID to a positive hit count. It is a plain HashMap,
     * guarded by this object's monitor.
     */
    private final Map<String, Map<UUID, Integer>> hitsByCore = new HashMap<>();
    /**
     * Concurrent because playerName reads and fills it without locking.
     */
    private final Map<UUID, String> playerNames = new ConcurrentHashMap<>();
    /** Cache del ranking de tres posiciones. */
    private final Map<String, List<Map.Entry<UUID, Integer>>> topCache = new ConcurrentHashMap<>();
    /**
     * Held for the whole of each write, so writes never overlap and reload cannot load while a
     * write is in progress.
     */
    private final Object persistenceLock = new Object();
    /** Incrementa en cada cambio pendiente de persistir. */
    private long revision;
    /** Ultima revision escrita correctamente. */
    private long savedRevision;
    /**
     * True while a drain task is scheduled or running, so at most one is queued at a time.
     */
    private boolean saveQueued;
    /**
     * Set by requests that arrive during a drain, so the drain loop writes again after its current
     * write.
     */
    private boolean saveRequested;

    public CoreStatsManager(AxoDTCPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "core-stats.yml");
        reload();
    }

    public void reload() {
        synchronized (persistenceLock) {
            synchronized (this) {
                // Writes pending changes first. If that write fails, the method returns without
                // loading, so unsaved hits in memory are not replaced by older file contents.
                if (!persistSnapshot()) return;
                loadFromDisk();
                // Marks the freshly loaded state as saved, so later requests only write after a
                // new change.
                savedRevision = ++revision;
            }
        }
    }

    private void loadFromDisk() {
        hitsByCore.clear();
        playerNames.clear();
        topCache.clear();
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos.");
        }
        if (!file.exists()) {
            // Writes the now-empty state, creating the file.
            save();
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection coresSection = config.getConfigurationSection("cores");
        if (coresSection == null) return;

        for (String coreName : coresSection.getKeys(false)) {
            ConfigurationSection playersSection = coresSection.getConfigurationSection(coreName + ".players");
            if (playersSection == null) continue;

            Map<UUID, Integer> coreHits = new HashMap<>();
            for (String rawUuid : playersSection.getKeys(false)) {
                try {
                    UUID playerId = UUID.fromString(rawUuid);
                    // Negative counts are clamped to zero and zero counts are dropped. The
                    // player's name is still remembered, so "hits: -5" keeps the name but leaves
                    // no ranking entry.
                    int hits = Math.max(0, playersSection.getInt(rawUuid + ".hits", 0));
                    String playerName = playersSection.getString(rawUuid + ".name", "");
                    if (!playerName.isBlank()) {
                        playerNames.put(playerId, playerName);
                    }
                    if (hits > 0) coreHits.put(playerId, hits);
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning("UUID invalido en core-stats.yml: " + rawUuid);
                }
            }
            // Cores without any positive count are not kept in memory.
            if (!coreHits.isEmpty()) hitsByCore.put(normalize(coreName), coreHits);
        }
    }

    /**
     * Adds one hit through merge, refreshes the player's name and invalidates the cached ranking
     * for this core. It increments revision but schedules no write.
     */
    public synchronized void recordHit(String coreName, Player player) {
        if (coreName == null || coreName.isBlank() || player == null) return;
        String normalizedCore = normalize(coreName);
        hitsByCore.computeIfAbsent(normalizedCore, ignored -> new HashMap<>())
                .merge(player.getUniqueId(), 1, Integer::sum);
        playerNames.put(player.getUniqueId(), player.getName());
        topCache.remove(normalizedCore);
        ++revision;
    }

    /**
     * Only limit 3 is cached. The first lookup reads the concurrent cache without locking, and it
     * is repeated under the lock before computing. An empty result is cached too, so cores without
     * hits stay cheap.
     */
    public List<Map.Entry<UUID, Integer>> topHits(String coreName, int limit) {
        if (coreName == null || coreName.isBlank() || limit <= 0) return List.of();
        String normalized = normalize(coreName);
        if (limit == 3) {
            List<Map.Entry<UUID, Integer>> cached = topCache.get(normalized);
            if (cached != null) return cached;
        }

        synchronized (this) {
            if (limit == 3) {
                List<Map.Entry<UUID, Integer>> cached = topCache.get(normalized);
                if (cached != null) return cached;
            }
            Map<UUID, Integer> coreHits = hitsByCore.get(normalized);
            if (coreHits == null || coreHits.isEmpty()) {
                if (limit == 3) topCache.put(normalized, List.of());
                return List.of();
            }
            List<Map.Entry<UUID, Integer>> sorted = HitRanking.top(coreHits, limit);
            if (limit == 3) topCache.put(normalized, sorted);
            return sorted;
        }
    }

    /**
     * Returns false and schedules nothing when the core has no stats. Pruning keeps the names of
     * players who still have hits in other cores.
     */
    public boolean resetStats(String coreName) {
        String normalized = normalize(coreName);
        synchronized (this) {
            if (hitsByCore.remove(normalized) == null) return false;
            topCache.remove(normalized);
            prunePlayerNames();
            ++revision;
        }
        // Called after leaving the lock; requestSave takes the monitor itself.
        requestSave();
        return true;
    }

    /**
     * Always increments revision and schedules a write, even when there were no stats to clear.
     */
    public void resetAllStats() {
        synchronized (this) {
            hitsByCore.clear();
            playerNames.clear();
            topCache.clear();
            ++revision;
        }
        requestSave();
    }

    /**
     * Clears the cached ranking even when no stats exist, but only increments revision and
     * schedules a write when hits were actually removed.
     */
    public void deleteCore(String coreName) {
        String normalized = normalize(coreName);
        synchronized (this) {
            topCache.remove(normalized);
            if (hitsByCore.remove(normalized) == null) return;
            prunePlayerNames();
            ++revision;
        }
        requestSave();
    }

    private void prunePlayerNames() {
        HashSet<UUID> retained = new HashSet<>();
        hitsByCore.values().forEach(hits -> retained.addAll(hits.keySet()));
        // retainAll on the key set view removes the matching entries from the map itself.
        playerNames.keySet().retainAll(retained);
    }

    /**
     * Checks the cached name first and then the server's offline player record. A name found there
     * is cached but does not increment revision, so it only reaches the file with a later change.
     * Returns unknownFallback when neither source has a name.
     */
    public String playerName(UUID playerId, String unknownFallback) {
        String cachedName = playerNames.get(playerId);
        if (cachedName != null && !cachedName.isBlank()) return cachedName;

        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        String resolvedName = offlinePlayer.getName();
        if (resolvedName != null && !resolvedName.isBlank()) {
            playerNames.put(playerId, resolvedName);
            return resolvedName;
        }
        return unknownFallback;
    }

    /**
     * Persiste sincronicamente el estado actual.
     */
    public void save() {
        // Runs on the calling thread and discards persistSnapshot's success flag; failures are
        // only logged.
        persistSnapshot();
    }

    /** Programa una escritura completa sin realizar I/O en el hilo del juego. */
    public void requestSave() {
        synchronized (this) {
            // Nothing is scheduled when all changes are already written.
            if (revision == savedRevision) return;
            saveRequested = true;
            if (saveQueued) return;
            saveQueued = true;
        }
        try {
            plugin.getServer().getAsyncScheduler().runNow(plugin, task -> drainSaves());
        } catch (RuntimeException exception) {
            // Clears the queued flag so a later request can try scheduling again; saveRequested
            // stays set.
            synchronized (this) { saveQueued = false; }
            plugin.getLogger().warning("No se pudo programar el guardado de estadisticas: " + exception.getMessage());
        }
    }

    /**
     * Each pass clears the request flag and then writes. The loop repeats only when the write
     * succeeded and a new request arrived meanwhile. After a failure it stops, and revision stays
     * ahead of savedRevision, so the next requestSave retries.
     */
    private void drainSaves() {
        while (true) {
            synchronized (this) { saveRequested = false; }
            boolean saved;
            try {
                saved = persistSnapshot();
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudieron guardar las estadisticas: " + exception.getMessage());
                saved = false;
            }
            synchronized (this) {
                if (saved && saveRequested) continue;
                saveQueued = false;
                return;
            }
        }
    }

    private boolean persistSnapshot() {
        synchronized (persistenceLock) {
            Snapshot snapshot;
            synchronized (this) {
                // Skips the write only when nothing changed and the file is present, so a deleted
                // file is recreated.
                if (revision == savedRevision && file.exists()) return true;
                Map<String, Map<UUID, Integer>> hits = new HashMap<>();
                // Each core's players are copied, so the write works on a stable view while hits
                // keep arriving.
                hitsByCore.forEach((core, players) -> hits.put(core, Map.copyOf(players)));
                snapshot = new Snapshot(revision, hits, Map.copyOf(playerNames));
            }
            try {
                AtomicYamlFile.save(toYaml(snapshot), file);
                // Records the snapshot's revision, not the current one. If the snapshot was taken
                // at revision 7 and two hits arrive during the write, revision is 9 and
                // savedRevision 7, so the next request writes again.
                synchronized (this) { savedRevision = snapshot.revision(); }
                return true;
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo guardar core-stats.yml: " + exception.getMessage());
                return false;
            }
        }
    }

    private YamlConfiguration toYaml(Snapshot snapshot) {
        YamlConfiguration config = new YamlConfiguration();
        // Cores are written in case-insensitive order. Players follow the copied maps' iteration
        // order, and a missing name is written as "".
        snapshot.hits().keySet().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .forEach(core -> {
                    String corePath = "cores." + core + ".players";
                    snapshot.hits().get(core).forEach((playerId, hits) -> {
                        String playerPath = corePath + "." + playerId;
                        config.set(playerPath + ".name", snapshot.names().getOrDefault(playerId, ""));
                        config.set(playerPath + ".hits", hits);
                    });
                });
        return config;
    }

    /**
     * Holds immutable copies of the state taken under the monitor, together with the revision they
     * belong to.
     */
    private record Snapshot(long revision,
                            Map<String, Map<UUID, Integer>> hits,
                            Map<UUID, String> names) {}

    private String normalize(String coreName) {
        // Trims and lower-cases with Locale.ROOT, matching the keys used elsewhere in the class.
        // null becomes an empty string, which matches no stored core.
        return coreName == null ? "" : coreName.trim().toLowerCase(Locale.ROOT);
    }
}
