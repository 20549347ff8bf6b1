/*
 * Mirrors each core as a hologram through the AxoHologram service. The service is looked up on
 * reload and looked up again lazily whenever it is still missing. createOrUpdateCore builds an id
 * from the configured prefix and the core name, fills the configured line templates with
 * placeholders, and places the hologram centred above the block. It then either patches an
 * existing hologram or creates a new one, and records the id in managedIds. deleteCore and
 * synchronizeCores use those recorded ids to remove holograms. Settings are read fresh on every
 * call, and the public mutators are synchronized.
 */
package org.bralevan.axodtc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axohologram.api.AxoHologramAPI;
import org.bralevan.axohologram.hologram.Hologram;
import org.bralevan.axohologram.hologram.billboard.Billboard;
import org.bralevan.axohologram.hologram.line.HologramLine;
import org.bralevan.axohologram.hologram.line.LineType;
import org.bralevan.axohologram.hologram.page.HologramPage;
import org.bukkit.Location;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Administra los hologramas de los nucleos mediante AxoHologram.
 *
 * <p>La integracion es opcional: si AxoHologram no esta disponible, las operaciones
 * no tienen efecto. Un holograma existente solo se modifica cuando difieren sus
 * lineas, su posicion o su estilo.</p>
 */
public final class CoreHologramManager {

    /**
     * Used when the configured prefix is null or blank.
     */
    private static final String DEFAULT_ID_PREFIX = "axodtc_core_";

    private final AxoDTCPlugin plugin;
    /**
     * Null while the service is not hooked; api() retries the lookup on each use until it
     * succeeds.
     */
    private AxoHologramAPI api;
    /**
     * Limits the unavailability warning to one log line per reload.
     */
    private boolean unavailableWarned;
    /** Id de holograma gestionado por cada nombre de nucleo. */
    private final Map<String, String> managedIds = new HashMap<>();

    public CoreHologramManager(AxoDTCPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public synchronized void reload() {
        // Clearing the flag first lets a failed lookup during this reload log its warning again.
        unavailableWarned = false;
        api = hookAxoHologram();
    }

    /**
     * Returns DISABLED before the API is touched. Otherwise the result reports whether a hologram
     * was created, updated or failed. The name is lower-cased but not trimmed, so with prefix "p_"
     * the core "Alpha" maps to id "p_alpha".
     */
    public synchronized SyncResult createOrUpdateCore(String coreName, Location coreLocation) {
        if (!plugin.settings().hologramEnabled()) return SyncResult.DISABLED;
        AxoHologramAPI holograms = api();
        if (holograms == null) return SyncResult.UNAVAILABLE;

        String normalizedName = coreName.toLowerCase(Locale.ROOT);
        String id = hologramId(normalizedName);
        Location hologramLocation = hologramLocation(coreLocation);
        List<String> lines = hologramLines(normalizedName, coreLocation);

        try {
            // When the prefix setting has changed, the remembered id differs from the new one, so
            // the old hologram is removed first. If that deletion is refused, the method returns
            // FAILED, creates nothing and leaves managedIds unchanged.
            String previousId = managedIds.get(normalizedName);
            if (previousId != null && !previousId.equals(id)
                    && holograms.exists(previousId) && !holograms.deleteHologram(previousId)) {
                return SyncResult.FAILED;
            }
            if (holograms.exists(id)) {
                // If exists reported true but no hologram comes back, orElseThrow raises
                // NoSuchElementException, and the catch below turns that into FAILED.
                Hologram hologram = holograms.getHologram(id).orElseThrow();
                if (!hasSameLines(hologram, lines)) holograms.updateLines(id, lines);
                // Location.equals compares world, coordinates, yaw and pitch, so any difference
                // causes a teleport.
                if (!hologramLocation.equals(hologram.getLocation())) holograms.teleportHologram(id, hologramLocation);
                applyStyle(hologram);
                managedIds.put(normalizedName, id);
                return SyncResult.UPDATED;
            }
            Hologram hologram = holograms.createHologram(id, hologramLocation, lines, true);
            applyStyle(hologram);
            managedIds.put(normalizedName, id);
            return SyncResult.CREATED;
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("No se pudo sincronizar el holograma '" + id + "': " + exception.getMessage());
            return SyncResult.FAILED;
        }
    }

    /**
     * Does not check whether holograms are enabled, so cleanup still works after the feature is
     * switched off. Returns true only when a hologram was actually deleted.
     */
    public synchronized boolean deleteCore(String coreName) {
        AxoHologramAPI holograms = api();
        if (holograms == null) return false;
        String normalized = coreName.toLowerCase(Locale.ROOT);
        // Falls back to the id computed from the current prefix when this core has no recorded id.
        String id = managedIds.getOrDefault(normalized, hologramId(normalized));
        try {
            boolean exists = holograms.exists(id);
            boolean removed = exists && holograms.deleteHologram(id);
            // The mapping is kept only when the hologram exists but deletion was refused, so a
            // later call retries the same id.
            if (!exists || removed) managedIds.remove(normalized);
            return removed;
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("No se pudo eliminar el holograma '" + id + "': " + exception.getMessage());
            return false;
        }
    }

    public synchronized void synchronizeCores(Map<String, Location> cores) {
        // Elimina los hologramas cuyo nucleo ya no figura entre los recibidos.
        for (String name : new HashSet<>(managedIds.keySet())) {
            if (!cores.containsKey(name)) deleteCore(name);
        }
        cores.forEach((name, location) -> {
            // The enabled setting is checked per core; when it is off, every received core's
            // hologram is deleted instead of created.
            if (plugin.settings().hologramEnabled()) createOrUpdateCore(name, location);
            else deleteCore(name);
        });
    }

    /**
     * Example: prefix " My Prefix!" becomes "my_prefix_" and core "alpha" becomes "alpha", giving
     * "my_prefix_alpha".
     */
    public String hologramId(String coreName) {
        return sanitizeIdPrefix(plugin.settings().hologramIdPrefix()) + sanitizeIdPart(coreName);
    }

    /**
     * Not synchronized itself; it is only called from the synchronized public methods, which also
     * guard the api field.
     */
    private AxoHologramAPI api() {
        AxoHologramAPI current = api;
        if (current != null) return current;
        current = hookAxoHologram();
        api = current;
        return current;
    }

    private AxoHologramAPI hookAxoHologram() {
        // The service is only requested when a plugin named AxoHologram is enabled, and both
        // failure paths return null so api() tries again later.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("AxoHologram")) {
            warnUnavailable("AxoHologram no esta instalado o no esta habilitado.");
            return null;
        }
        RegisteredServiceProvider<AxoHologramAPI> provider = plugin.getServer().getServicesManager().getRegistration(AxoHologramAPI.class);
        if (provider == null) {
            warnUnavailable("AxoHologram esta habilitado, pero no registro su API publica.");
            return null;
        }
        return provider.getProvider();
    }

    private void warnUnavailable(String message) {
        if (!unavailableWarned) {
            unavailableWarned = true;
            plugin.getLogger().warning(message + " La integracion de hologramas queda desactivada.");
        }
    }

    private Location hologramLocation(Location coreLocation) {
        // Centres the hologram on the block and raises it by the configured offset. A core at
        // block 10, 64, -4 with offset 2.0 gives 10.5, 66.0, -3.5.
        return coreLocation.clone().add(0.5D, plugin.settings().hologramHeightOffset(), 0.5D);
    }

    private List<String> hologramLines(String coreName, Location coreLocation) {
        // LinkedHashMap fixes the order in which replacements are applied to every line.
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("name", coreName);
        placeholders.put("x", Integer.toString(coreLocation.getBlockX()));
        placeholders.put("y", Integer.toString(coreLocation.getBlockY()));
        placeholders.put("z", Integer.toString(coreLocation.getBlockZ()));
        placeholders.put("max_hits", Integer.toString(plugin.settings().blocksToBreak()));
        placeholders.put("time_limit", AxoDTCPlugin.formatTime(plugin.settings().timeLimitSeconds()));
        // Produces one output line per configured template, in the same order.
        return plugin.settings().hologramLines().stream()
                .map(line -> replacePlaceholders(line, placeholders))
                .toList();
    }

    /**
     * Replaces both %key% and {key} forms, so "Core {name} at %x%" becomes "Core alpha at 10". A
     * null template becomes an empty line.
     */
    private String replacePlaceholders(String line, Map<String, String> placeholders) {
        String output = line == null ? "" : line;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%", entry.getValue());
            output = output.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return output;
    }

    /**
     * Aplica el estilo configurado, modificando solo los valores que difieren.
     */
    private void applyStyle(Hologram hologram) {
        if (hologram == null) return;
        int viewDistance = plugin.settings().hologramViewDistance();
        // Any setting of 0 or below is passed to the hologram as -1.
        int effectiveDistance = viewDistance > 0 ? viewDistance : -1;
        if (hologram.getViewDistance() != effectiveDistance) hologram.setViewDistance(effectiveDistance);
        float scale = plugin.settings().hologramScale();
        // Float.compare checks the exact value on each axis, and one configured scale is applied
        // to all three.
        if (Float.compare(hologram.getScaleX(), scale) != 0
                || Float.compare(hologram.getScaleY(), scale) != 0
                || Float.compare(hologram.getScaleZ(), scale) != 0) {
            hologram.setScale(scale);
        }
        var billboard = Billboard.fromString(plugin.settings().hologramBillboard());
        if (hologram.getBillboard() != billboard) hologram.setBillboard(billboard);
        boolean shadow = plugin.settings().hologramTextShadow();
        if (hologram.hasTextShadow() != shadow) hologram.setTextShadow(shadow);
        boolean seeThrough = plugin.settings().hologramSeeThrough();
        if (hologram.isSeeThrough() != seeThrough) hologram.setSeeThrough(seeThrough);
    }

    /**
     * Only the first page is compared. A hologram with no pages, a different line count or any
     * non-text line counts as different, which triggers updateLines.
     */
    private boolean hasSameLines(Hologram hologram, List<String> desired) {
        if (hologram.getPages().isEmpty()) return false;
        HologramPage page = hologram.getPage(0);
        List<HologramLine> actual = page.getLines();
        if (actual.size() != desired.size()) return false;
        for (int index = 0; index < desired.size(); index++) {
            HologramLine line = actual.get(index);
            if (line.getType() != LineType.TEXT) return false;
            // Each line's text is read from the "content" key its serialize method writes into a
            // scratch configuration.
            MemoryConfiguration serialized = new MemoryConfiguration();
            line.serialize(serialized);
            if (!desired.get(index).equals(serialized.getString("content"))) return false;
        }
        return true;
    }

    private String sanitizeIdPrefix(String rawPrefix) {
        if (rawPrefix == null || rawPrefix.isBlank()) {
            return DEFAULT_ID_PREFIX;
        }
        String sanitized = sanitizeIdPart(rawPrefix);
        return sanitized.isBlank() ? DEFAULT_ID_PREFIX : sanitized;
    }

    private String sanitizeIdPart(String rawValue) {
        // Null or blank input becomes "core". Otherwise the value is trimmed, lower-cased, and
        // every character outside a-z, 0-9, underscore and hyphen becomes an underscore, so "
        // Alpha-1 " becomes "alpha-1".
        if (rawValue == null || rawValue.isBlank()) return "core";
        return rawValue.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * DISABLED means the setting is off and UNAVAILABLE means the API is not hooked. FAILED covers
     * a refused deletion of an old id or any caught exception.
     */
    public enum SyncResult { CREATED, UPDATED, DISABLED, UNAVAILABLE, FAILED }
}
