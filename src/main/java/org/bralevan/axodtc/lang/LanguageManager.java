/*
 * Chooses a language for each command sender and turns translation keys into text or Adventure
 * components, filling in the prefix, caller-supplied values and, when present, PlaceholderAPI
 * tokens. Locale choice goes from a manual per-player setting, to the client locale when
 * auto-detection is enabled, to the configured default. Each step is resolved through
 * TranslationProvider against a fallback list that is read fresh from the plugin config on every
 * call. Manual choices live in a concurrent map mirrored to player-languages.yml, so load must run
 * before lookups reflect saved choices, and every change rewrites the whole file. The
 * PlaceholderAPI method is looked up reflectively once and cached, or flagged unavailable after a
 * failed link.
 */
package org.bralevan.axodtc.lang;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.bralevan.axodtc.config.AtomicYamlFile;
import org.bralevan.axodtc.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageManager {
    private final JavaPlugin plugin;
    private final TranslationProvider translationProvider;
    private final File playerSettingsFile;

    /**
     * Keyed by player UUID and holding already resolved locale names; it is concurrent because
     * resolveLocale reads it without locking while the synchronized methods write it.
     */
    private final Map<UUID, String> playerLanguages = new ConcurrentHashMap<>();
    /**
     * Cached PlaceholderAPI setPlaceholders method; it is volatile so the unlocked fast path in
     * placeholderApiMethod sees a fully published value.
     */
    private volatile Method placeholderApiMethod;
    /**
     * Set once linking fails and never cleared in this class, so later calls stop retrying the
     * reflective lookup.
     */
    private volatile boolean placeholderApiUnavailable;
    /**
     * Limits the invocation-failure warning to a single log line instead of one per message.
     */
    private volatile boolean placeholderApiInvocationWarned;

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.translationProvider = new TranslationProvider(plugin);
        this.playerSettingsFile = new File(plugin.getDataFolder(), "player-languages.yml");
    }

    /**
     * The provider loads first so that resolveSupportedLanguage, called while reading saved
     * choices, checks against the current locales; synchronized so a reload cannot interleave with
     * set or clear rewriting the map and file.
     */
    public synchronized void load() {
        translationProvider.load();
        loadPlayerLanguages();
    }

    public void reload() {
        load();
    }

    public Set<String> availableLanguages() {
        return translationProvider.locales();
    }

    /**
     * Returns false without touching the map when no loaded locale matches; for example, "fr" with
     * only es_ES and en_US loaded resolves to "" and is rejected. Each success is persisted
     * immediately.
     */
    public synchronized boolean setPlayerLanguage(Player player, String language) {
        String resolved = resolveConfiguredLanguage(language);
        if (resolved.isBlank()) {
            return false;
        }

        playerLanguages.put(player.getUniqueId(), resolved);
        savePlayerLanguages();
        return true;
    }

    public synchronized void clearPlayerLanguage(Player player) {
        playerLanguages.remove(player.getUniqueId());
        savePlayerLanguages();
    }

    public String resolveLocale(CommandSender sender) {
        if (sender instanceof Player player) {
            return resolveLocale(player);
        }
        return resolveSupportedLanguage(defaultLanguage());
    }

    /**
     * A manual choice is re-resolved on every call, so a locale that disappeared after a reload
     * still yields a supported one. A blank auto-detect result drops through to the default.
     */
    public String resolveLocale(Player player) {
        String manual = playerLanguages.get(player.getUniqueId());
        if (manual != null && !manual.isBlank()) {
            return resolveSupportedLanguage(manual);
        }

        if (autoDetectClientLanguage()) {
            Locale locale = player.locale();
            String autoLocale = translationProvider.resolveDirectLocale(translationProvider.normalizeLocale(locale == null ? null : locale.toString()));
            if (!autoLocale.isBlank()) {
                return autoLocale;
            }
        }

        return resolveSupportedLanguage(defaultLanguage());
    }

    public String rawString(CommandSender sender, String key) {
        return translationProvider.string(resolveLocale(sender), key, fallbackLanguages());
    }

    public String rawString(String key) {
        return translationProvider.string(defaultLanguage(), key, fallbackLanguages());
    }

    public List<String> rawList(CommandSender sender, String key) {
        return translationProvider.list(resolveLocale(sender), key, fallbackLanguages());
    }

    /**
     * The placeholders map must be non-null, because applyPlaceholders iterates it.
     */
    public Component component(CommandSender sender, String key, Map<String, String> placeholders) {
        return TextUtil.component(applyPlaceholders(rawString(sender, key), placeholders, sender));
    }

    /**
     * Checks the raw value's type first: a list entry becomes one component per line, and a scalar
     * becomes a single-element list.
     */
    public List<Component> components(CommandSender sender, String key, Map<String, String> placeholders) {
        Object value = translationProvider.value(resolveLocale(sender), key, fallbackLanguages());
        if (value instanceof List<?>) {
            return rawList(sender, key).stream()
                    .map(line -> TextUtil.component(applyPlaceholders(line, placeholders, sender)))
                    .toList();
        }
        return List.of(component(sender, key, placeholders));
    }

    public String plain(CommandSender sender, String key) {
        return applyPlaceholders(rawString(sender, key), Map.of(), sender);
    }

    public String plain(String key) {
        return applyPlaceholders(rawString(key), Map.of(), null);
    }

    /**
     * A "lang:" prefix marks a translation key, so "lang: menu.title" looks up "menu.title" after
     * trimming. Any other text gets placeholders applied as-is, and null becomes an empty string.
     */
    public String translateConfigString(CommandSender sender, String raw, Map<String, String> placeholders) {
        if (raw == null) {
            return "";
        }

        if (raw.startsWith("lang:")) {
            return applyPlaceholders(rawString(sender, raw.substring("lang:".length()).trim()), placeholders, sender);
        }

        return applyPlaceholders(raw, placeholders, sender);
    }

    /**
     * Null lines are skipped, and a list-valued key expands into several lines, so the result can
     * be shorter or longer than rawLines.
     */
    public List<String> translateConfigLines(CommandSender sender, List<String> rawLines, Map<String, String> placeholders) {
        List<String> translated = new ArrayList<>();
        for (String rawLine : rawLines) {
            if (rawLine == null) {
                continue;
            }
            if (rawLine.startsWith("lang:")) {
                String key = rawLine.substring("lang:".length()).trim();
                Object value = translationProvider.value(resolveLocale(sender), key, fallbackLanguages());
                if (value instanceof List<?>) {
                    for (String line : rawList(sender, key)) {
                        translated.add(applyPlaceholders(line, placeholders, sender));
                    }
                } else {
                    translated.add(applyPlaceholders(rawString(sender, key), placeholders, sender));
                }
            } else {
                translated.add(applyPlaceholders(rawLine, placeholders, sender));
            }
        }
        return translated;
    }

    /**
     * The prefix is substituted first so that any %key% or {key} tokens inside it are also filled
     * by the caller's values and PlaceholderAPI. Null values become empty strings. A null sender
     * takes the prefix from the default language.
     */
    public String applyPlaceholders(String input, Map<String, String> placeholders, CommandSender sender) {
        String text = input == null ? "" : input;

        if (text.contains("%prefix%") || text.contains("<prefix>")) {
            String prefix = sender == null ? rawString("prefix") : rawString(sender, "prefix");
            text = text.replace("%prefix%", prefix).replace("<prefix>", prefix);
        }

        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            String value = entry.getValue() == null ? "" : entry.getValue();
            text = text.replace("%" + entry.getKey() + "%", value);
            text = text.replace("{" + entry.getKey() + "}", value);
        }

        return applyExternalPlaceholders(text, sender);
    }

    /**
     * A null or blank request is replaced by the configured default before resolution against the
     * fallbacks.
     */
    public String resolveSupportedLanguage(String requestedLanguage) {
        String requested = requestedLanguage == null || requestedLanguage.isBlank()
                ? defaultLanguage()
                : requestedLanguage;
        return translationProvider.resolveLocale(requested, fallbackLanguages());
    }

    /**
     * Clears the map first so that entries removed from the file vanish on reload. Keys that are
     * not valid UUIDs are logged and skipped, and blank values are ignored.
     */
    private void loadPlayerLanguages() {
        playerLanguages.clear();
        if (!playerSettingsFile.exists()) {
            return;
        }

        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(playerSettingsFile);
        for (String key : configuration.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                String value = configuration.getString(key, "");
                if (!value.isBlank()) {
                    playerLanguages.put(playerId, resolveSupportedLanguage(value));
                }
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("UUID invalido en player-languages.yml: " + key);
            }
        }
    }

    /**
     * Writes the whole map. A write failure is only logged, so the in-memory change stays until
     * the next load, which clears it.
     */
    private void savePlayerLanguages() {
        YamlConfiguration configuration = new YamlConfiguration();
        for (Map.Entry<UUID, String> entry : playerLanguages.entrySet()) {
            configuration.set(entry.getKey().toString(), entry.getValue());
        }

        try {
            AtomicYamlFile.save(configuration, playerSettingsFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar player-languages.yml: " + exception.getMessage());
        }
    }

    /**
     * Tries an exact normalized match first, then a language-only match in locales() order, with
     * the first hit winning; for example, "es" picks "es_ES", and "en_GB" picks "en" if that is
     * loaded. Blank input or no match returns "".
     */
    private String resolveConfiguredLanguage(String requestedLanguage) {
        if (requestedLanguage == null || requestedLanguage.isBlank()) {
            return "";
        }

        String normalized = translationProvider.normalizeLocale(requestedLanguage);
        if (translationProvider.hasLocale(normalized)) {
            return normalized;
        }

        // Accept a language-only match in either direction, e.g. "es" <-> "es_ES"
        return translationProvider.locales().stream()
                .filter(locale -> locale.equalsIgnoreCase(normalized)
                        || locale.toLowerCase(Locale.ROOT).startsWith(normalized.toLowerCase(Locale.ROOT) + "_")
                        || normalized.toLowerCase(Locale.ROOT).startsWith(locale.toLowerCase(Locale.ROOT) + "_"))
                .findFirst()
                .orElse("");
    }

    private String defaultLanguage() {
        return plugin.getConfig().getString("language.default", "es_ES");
    }

    private boolean autoDetectClientLanguage() {
        return plugin.getConfig().getBoolean("language.auto-detect-client", true);
    }

    /**
     * Uses the language.fallbacks list, otherwise the single language.fallback value, otherwise
     * en_US. The LinkedHashSet drops duplicates and blank values while keeping the configured
     * order.
     */
    private List<String> fallbackLanguages() {
        List<String> configured = plugin.getConfig().getStringList("language.fallbacks");
        if (configured.isEmpty()) {
            configured = List.of(plugin.getConfig().getString("language.fallback", "en_US"));
        }

        Set<String> ordered = new LinkedHashSet<>();
        for (String value : configured) {
            if (value == null || value.isBlank()) {
                continue;
            }
            ordered.add(value);
        }
        if (ordered.isEmpty()) {
            ordered.add("en_US");
        }
        return ordered.stream()
                .map(translationProvider::normalizeLocale)
                .filter(locale -> locale != null && !locale.isBlank())
                .toList();
    }

    /**
     * Returns the text unchanged for non-players, for blank text, for text without '%', and when
     * PlaceholderAPI is disabled or could not be linked. A non-String result also keeps the
     * original text.
     */
    private String applyExternalPlaceholders(String text, CommandSender sender) {
        if (!(sender instanceof Player player) || text.isBlank() || text.indexOf('%') < 0) {
            return text;
        }

        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            return text;
        }

        Method method = placeholderApiMethod();
        if (method == null) {
            return text;
        }

        try {
            Object result = method.invoke(null, player, text);
            return result instanceof String parsed ? parsed : text;
        } catch (ReflectiveOperationException | LinkageError exception) {
            if (!placeholderApiInvocationWarned) {
                placeholderApiInvocationWarned = true;
                plugin.getLogger().warning("No se pudieron aplicar placeholders externos de PlaceholderAPI: " + exception.getMessage());
            }
            return text;
        }
    }

    /**
     * Double-checked lookup: the volatile fast path returns the cached method or null, and the
     * re-check under the lock ensures only one thread performs Class.forName. A failure sets the
     * unavailable flag so that later calls return null at once.
     */
    private Method placeholderApiMethod() {
        Method cached = placeholderApiMethod;
        if (cached != null || placeholderApiUnavailable) {
            return cached;
        }

        synchronized (this) {
            cached = placeholderApiMethod;
            if (cached != null || placeholderApiUnavailable) {
                return cached;
            }

            try {
                Class<?> placeholderApi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
                Method method = placeholderApi.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
                this.placeholderApiMethod = method;
                return method;
            } catch (ReflectiveOperationException | LinkageError exception) {
                this.placeholderApiUnavailable = true;
                plugin.getLogger().warning("PlaceholderAPI esta instalado, pero no se pudo enlazar: " + exception.getMessage());
                return null;
            }
        }
    }
}
