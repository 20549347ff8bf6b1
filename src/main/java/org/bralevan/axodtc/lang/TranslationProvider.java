/*
 * Loads YAML translation files from the plugin's lang folder into a map keyed by locale and
 * answers lookups against it, with fallback between locales. load() first refreshes the bundled
 * default files through YamlResourceUpdater. It then reads every .yml or .yaml file in the folder
 * and replaces the whole map in one volatile write, so readers see either the old set or the new
 * one. Lookups normalize the requested locale and match it exactly or by language prefix, then try
 * the caller's fallback list in order. Each miss is logged once per locale, key and fallback until
 * the next load; before load() runs the map is empty.
 */
package org.bralevan.axodtc.lang;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodtc.config.YamlResourceUpdater;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TranslationProvider {
    /**
     * These bundled files are refreshed on every load, but any other YAML file placed in the
     * folder is loaded as well.
     */
    private static final List<String> DEFAULT_LANGUAGE_FILES = List.of("es_ES.yml", "en_US.yml");

    private final JavaPlugin plugin;
    private final YamlResourceUpdater resourceUpdater;
    private final File folder;
    /**
     * Holds locale|key|fallback strings so that each missing translation is logged only once;
     * load() clears it.
     */
    private final Set<String> warnedMissingTranslations = ConcurrentHashMap.newKeySet();
    /**
     * Never changed in place, only replaced by load(), so lookups need no locking.
     */
    private volatile Map<String, YamlConfiguration> translations = Map.of();

    public TranslationProvider(JavaPlugin plugin) {
        this.plugin = plugin;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        this.folder = new File(plugin.getDataFolder(), "lang");
    }

    public void load() {
        ensureFolder();
        // Clearing here lets a reload warn again about gaps that still exist after the files were
        // edited.
        warnedMissingTranslations.clear();
        for (String fileName : DEFAULT_LANGUAGE_FILES) {
            resourceUpdater.update("lang/" + fileName, new File(folder, fileName));
        }
        Map<String, YamlConfiguration> loaded = new LinkedHashMap<>();
        File[] files = folder.listFiles((directory, name) -> {
            String lower = name.toLowerCase(Locale.ROOT);
            return lower.endsWith(".yml") || lower.endsWith(".yaml");
        });
        // listFiles returns null when the folder is missing or cannot be read, for example after
        // mkdirs failed; this counts as no files.
        if (files == null) {
            files = new File[0];
        }
        for (File file : files) {
            // Keys are normalized names, so en_US.yml and en-us.yaml collide and whichever is
            // listed later replaces the other.
            loaded.put(normalizeLocale(fileNameWithoutExtension(file.getName())), YamlConfiguration.loadConfiguration(file));
        }
        translations = Collections.unmodifiableMap(loaded);
    }

    public Set<String> locales() {
        return new LinkedHashSet<>(translations.keySet());
    }

    public boolean hasLocale(String locale) {
        return translations.containsKey(normalizeLocale(locale));
    }

    /**
     * Order: direct or language match, then the first fallback that resolves, then the first
     * loaded locale. Example: "pt-BR" with fallbacks ["en"] and files es_ES and en_US; pt_BR and
     * pt_* are absent, "en" resolves to en_US, so en_US is returned.
     */
    public String resolveLocale(String locale, List<String> fallbackLocales) {
        String direct = resolveDirectLocale(normalizeLocale(locale));
        if (!direct.isBlank()) {
            return direct;
        }
        for (String fallbackLocale : fallbackLocaleCandidates(fallbackLocales)) {
            if (!fallbackLocale.isBlank()) {
                return fallbackLocale;
            }
        }
        // The first locale in listing order is picked. With nothing loaded, the normalized request
        // is returned.
        return translations.keySet().stream().findFirst().orElse(normalizeLocale(locale));
    }

    /**
     * Tries the resolved locale, then every other fallback candidate in order, and returns null
     * when no loaded file has the key.
     */
    public Object value(String locale, String key, List<String> fallbackLocales) {
        String resolvedLocale = resolveLocale(locale, fallbackLocales);
        YamlConfiguration selected = translations.get(resolvedLocale);
        if (selected != null && selected.contains(key)) {
            return selected.get(key);
        }
        List<String> candidates = fallbackLocaleCandidates(fallbackLocales);
        for (String fallbackLocale : candidates) {
            if (fallbackLocale.equalsIgnoreCase(resolvedLocale)) {
                continue;
            }
            YamlConfiguration fallback = translations.get(fallbackLocale);
            if (fallback != null && fallback.contains(key)) {
                warnMissing(resolvedLocale, key, fallbackLocale);
                return fallback.get(key);
            }
        }
        // The warning names all tried candidates, joined by commas, or "(none)" when none
        // resolved.
        warnMissing(resolvedLocale, key, candidates.isEmpty() ? "" : String.join(",", candidates));
        return null;
    }

    public String string(String locale, String key, List<String> fallbackLocales) {
        Object value = value(locale, key, fallbackLocales);
        if (value instanceof String text) {
            return text;
        }
        // A list value yields its first line; any other type, or a missing key, yields the key
        // itself.
        if (value instanceof List<?> list && !list.isEmpty()) {
            return String.valueOf(list.getFirst());
        }
        return key;
    }

    public List<String> list(String locale, String key, List<String> fallbackLocales) {
        Object value = value(locale, key, fallbackLocales);
        // Each entry goes through String.valueOf, so null entries become "null".
        if (value instanceof List<?> list) {
            List<String> lines = new ArrayList<>(list.size());
            for (Object entry : list) {
                lines.add(String.valueOf(entry));
            }
            return lines;
        }
        if (value instanceof String text) {
            return List.of(text);
        }
        return List.of(key);
    }

    /**
     * Exact normalized match only; unlike value(), there is no language prefix or fallback.
     */
    public boolean contains(String locale, String key) {
        YamlConfiguration configuration = translations.get(normalizeLocale(locale));
        return configuration != null && configuration.contains(key);
    }

    /**
     * Example: " EN-us " becomes "en_US", "pt_br_x" becomes "pt_BR" with the extra parts dropped,
     * and "EN" becomes "en".
     */
    public String normalizeLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }
        String normalized = locale.trim().replace('-', '_');
        String[] parts = normalized.split("_");
        if (parts.length >= 2) {
            return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Expects a normalized locale. Example: "es_MX" is not loaded, so languageOnly is "es" and the
     * first key equal to "es" or starting with "es_", such as es_ES, is returned.
     */
    public String resolveDirectLocale(String locale) {
        if (locale == null || locale.isBlank()) {
            return "";
        }
        if (translations.containsKey(locale)) {
            return locale;
        }
        String languageOnly = locale.contains("_") ? locale.substring(0, locale.indexOf('_')) : locale;
        return translations.keySet().stream()
                .filter(key -> key.equalsIgnoreCase(languageOnly)
                        || key.toLowerCase(Locale.ROOT).startsWith(languageOnly.toLowerCase(Locale.ROOT) + "_"))
                .findFirst()
                .orElse("");
    }

    /**
     * The LinkedHashSet keeps the caller's order while dropping duplicates and locales that match
     * no loaded file.
     */
    private List<String> fallbackLocaleCandidates(List<String> fallbackLocales) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        if (fallbackLocales != null) {
            for (String fallbackLocale : fallbackLocales) {
                String resolved = resolveDirectLocale(normalizeLocale(fallbackLocale));
                if (!resolved.isBlank()) {
                    candidates.add(resolved);
                }
            }
        }
        return List.copyOf(candidates);
    }

    private void warnMissing(String locale, String key, String fallbackLocale) {
        String normalizedLocale = normalizeLocale(locale);
        String fallbackLabel = fallbackLocale == null || fallbackLocale.isBlank() ? "(none)" : fallbackLocale;
        String warningKey = normalizedLocale + "|" + key + "|" + fallbackLabel;
        if (warnedMissingTranslations.add(warningKey)) {
            plugin.getLogger().warning("Traduccion faltante '" + key + "' en " + normalizedLocale + ". Se usa fallback " + fallbackLabel + ".");
        }
    }

    private void ensureFolder() {
        // A failure here is only logged and loading goes on with whatever files exist.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta lang.");
        }
    }

    private String fileNameWithoutExtension(String fileName) {
        String lower = fileName.toLowerCase(Locale.ROOT);
        // The suffix is checked case-insensitively, but the base name keeps its original case for
        // normalizeLocale to fix.
        if (lower.endsWith(".yaml")) {
            return fileName.substring(0, fileName.length() - 5);
        }
        if (lower.endsWith(".yml")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }
}
