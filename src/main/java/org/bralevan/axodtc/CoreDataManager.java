/*
 * Keeps named core blocks in cores.yml under "cores.<name>" with world, x, y and z entries, and
 * mirrors them in memory for fast checks. Names are lower-cased before use. Loaded cores sit in a
 * concurrent map of block-aligned Locations, and a separate immutable set of block positions
 * answers isCoreLocation without locking. The constructor creates the data folder and file, then
 * calls reload to fill both structures. The synchronized mutators change the map first, rebuild
 * the position set, then update the YAML and write it straight away.
 */
package org.bralevan.axodtc;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CoreDataManager {

    /**
     * Allows 1 to 32 letters, digits, underscores or hyphens; isValidCoreName matches against the
     * trimmed name, so surrounding spaces are tolerated.
     */
    public static final Pattern CORE_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]{1,32}$");

    private final AxoDTCPlugin plugin;
    private final Map<String, Location> coreLocations = new ConcurrentHashMap<>();
    /**
     * Replaced as a whole by rebuildPositionIndex and never modified in place, so unsynchronized
     * readers always see one complete immutable set.
     */
    private volatile Set<BlockPosition> corePositions = Set.of();
    private File file;
    private FileConfiguration config;

    public CoreDataManager(AxoDTCPlugin plugin) {
        this.plugin = plugin;
        setup();
    }

    /**
     * Example: "  Core_1 " is valid because it is trimmed first; null or a 33-character name is
     * not.
     */
    public static boolean isValidCoreName(String name) {
        return name != null && CORE_NAME_PATTERN.matcher(name.trim()).matches();
    }

    private void setup() {
        // A failure here is only logged, and setup carries on.
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos.");
        }
        file = new File(plugin.getDataFolder(), "cores.yml");
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) plugin.getLogger().warning("No se pudo crear cores.yml.");
            } catch (IOException e) {
                plugin.getLogger().severe("Error creando cores.yml: " + e.getMessage());
            }
        }
        reload();
    }

    /**
     * Rejects an invalid name, a null location or a location without a world with
     * IllegalArgumentException. Overwrites any existing core of the same lower-cased name and
     * writes the whole file synchronously.
     */
    public synchronized void saveCore(String name, Location location) {
        if (!isValidCoreName(name) || location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("Nombre o ubicacion de nucleo invalidos.");
        }
        String normalizedName = normalize(name);
        String path = "cores." + normalizedName;
        // Drops yaw, pitch and fractions so the cached value matches the integers written to disk.
        // For example, 10.7, 64.2, -3.5 is floored to block 10, 64, -4.
        Location blockLoc = new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());

        coreLocations.put(normalizedName, blockLoc);
        // The index is rebuilt before the disk write, so the new core is detected at once even if
        // save only logs an error.
        rebuildPositionIndex();
        config.set(path + ".world", blockLoc.getWorld().getName());
        config.set(path + ".x", blockLoc.getBlockX());
        config.set(path + ".y", blockLoc.getBlockY());
        config.set(path + ".z", blockLoc.getBlockZ());
        save();
    }

    public synchronized boolean deleteCore(String name) {
        if (!isValidCoreName(name)) return false;
        String normalizedName = normalize(name);
        String path = "cores." + normalizedName;
        // When the file has no such core, any cached entry is still dropped, and the method
        // returns false without writing.
        if (!config.contains(path)) {
            coreLocations.remove(normalizedName);
            rebuildPositionIndex();
            return false;
        }
        coreLocations.remove(normalizedName);
        rebuildPositionIndex();
        // Setting the path to null removes the whole section for this core.
        config.set(path, null);
        save();
        return true;
    }

    /**
     * Returns a clone so callers cannot change the cached Location. On a cache miss it reads the
     * config, which covers cores skipped by reload because their world was not loaded. If that
     * world is loaded now, the core is cached and indexed. Otherwise the result is null.
     */
    public synchronized Location loadCore(String name) {
        if (!isValidCoreName(name)) return null;
        String normalizedName = normalize(name);
        Location cached = coreLocations.get(normalizedName);
        if (cached != null) return cached.clone();

        String path = "cores." + normalizedName;
        if (!config.contains(path)) return null;
        String worldName = config.getString(path + ".world");
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }
        Location loc = new Location(world, config.getInt(path + ".x"), config.getInt(path + ".y"), config.getInt(path + ".z"));
        coreLocations.put(normalizedName, loc);
        rebuildPositionIndex();
        return loc.clone();
    }

    /**
     * Verifica si una ubicacion de un bloque corresponde a la de un núcleo registrado.
     */
    public boolean isCoreLocation(Location location) {
        if (location == null || location.getWorld() == null) return false;
        // The volatile field is read once, so the emptiness check and the lookup use the same set.
        Set<BlockPosition> positions = corePositions;
        if (positions.isEmpty()) return false;
        // Compares world UID and block integers, so any point inside the core's block matches.
        return positions.contains(BlockPosition.of(location));
    }

    /** Devuelve una copia de las ubicaciones de los nucleos cargados. */
    public synchronized Map<String, Location> getAllCoreLocations() {
        // Each Location is cloned and the result is immutable, so callers cannot affect the cache.
        Map<String, Location> snapshot = new HashMap<>();
        coreLocations.forEach((name, location) -> snapshot.put(name, location.clone()));
        return Map.copyOf(snapshot);
    }

    public synchronized Set<String> getCoreList() {
        // Reads the config rather than the cache, so it also lists cores whose world is not
        // loaded; TreeSet gives natural string order.
        ConfigurationSection section = config.getConfigurationSection("cores");
        if (section == null) return Set.of();
        // Orden determinista.
        return new TreeSet<>(section.getKeys(false));
    }

    /**
     * Returns the stored lower-cased form of the name, or null when it is invalid or not present
     * in the file.
     */
    public synchronized String getCoreName(String name) {
        if (!isValidCoreName(name)) return null;
        String normalizedName = normalize(name);
        return config.contains("cores." + normalizedName) ? normalizedName : null;
    }

    /**
     * Rereads the file from scratch and rebuilds the cache. Keys that fail the name pattern are
     * logged and skipped but stay in the config. Cores whose world is not loaded are left out of
     * the cache and can be picked up later by loadCore.
     */
    public synchronized void reload() {
        config = YamlConfiguration.loadConfiguration(file);
        coreLocations.clear();
        ConfigurationSection section = config.getConfigurationSection("cores");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                if (!isValidCoreName(key)) {
                    plugin.getLogger().warning("Nombre de nucleo invalido en cores.yml: " + key);
                    continue;
                }
                String path = "cores." + normalize(key);
                // A key written with capitals moves to the lower-cased path that every lookup uses.
                if (!path.equals("cores." + key)) {
                    // The move only changes the in-memory config; the file receives it on the next
                    // saveCore or deleteCore.
                    config.set(path, section.get(key));
                    config.set("cores." + key, null);
                }
                String worldName = config.getString(path + ".world");
                World world = worldName == null ? null : Bukkit.getWorld(worldName);
                if (world == null) continue;
                coreLocations.put(normalize(key), new Location(world, config.getInt(path + ".x"), config.getInt(path + ".y"), config.getInt(path + ".z")));
            }
        }
        rebuildPositionIndex();
    }

    /**
     * Two cores on the same block collapse into one position entry.
     */
    private void rebuildPositionIndex() {
        Set<BlockPosition> positions = new HashSet<>();
        coreLocations.values().forEach(location -> positions.add(BlockPosition.of(location)));
        corePositions = Set.copyOf(positions);
    }

    /**
     * Holds the world UID instead of the World object, so equality and hashing depend only on
     * these four values.
     */
    private record BlockPosition(UUID world, int x, int y, int z) {
        private static BlockPosition of(Location location) {
            return new BlockPosition(location.getWorld().getUID(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
        }
    }

    /**
     * Errors are logged only, and the in-memory changes made before the call stay in place.
     */
    private void save() {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().severe("No se pudo guardar cores.yml: " + e.getMessage());
        }
    }

    private String normalize(String name) {
        // null becomes an empty string; public callers validate the name before normalizing.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }
}
