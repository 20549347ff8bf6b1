/*
 * Turns the plugin's YAML config into typed, range-checked settings, replaced as a set on every
 * reload() call. Numbers are clamped to usable ranges. Invalid materials, sounds and enum names
 * fall back to built-in defaults and log a warning. Getters return only what the last reload()
 * read; before the first call, object fields are null and numbers zero. The set and list getters
 * return copies, so callers cannot change the stored settings. The listener reads these values on
 * each event through plugin.settings(), so a reload takes effect on the next hit.
 */
package org.bralevan.axodtc;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.kyori.adventure.bossbar.BossBar;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;

public final class DtcConfig {
    private final AxoDTCPlugin plugin;
    private int blocksToBreak;
    private int timeLimitSeconds;
    private Material activeMaterial;
    private Material inactiveMaterial;
    private int breakNotificationInterval;
    private double pvpModifierRadius;
    private boolean schedulerEnabled;
    private long schedulerIntervalTicks;
    private int schedulerMinPlayers;
    private Set<Integer> countdownAlerts;
    private int countdownSeconds;
    private boolean bossBarEnabled;
    private BossBar.Color bossBarColor;
    private BossBar.Overlay bossBarOverlay;
    private int bossBarUpdateIntervalTicks;
    private boolean hologramEnabled;
    private String hologramIdPrefix;
    private double hologramHeightOffset;
    private int hologramViewDistance;
    private float hologramScale;
    private String hologramBillboard;
    private boolean hologramTextShadow;
    private boolean hologramSeeThrough;
    private List<String> hologramLines;
    private Sound knockbackSound;
    private Sound notificationSound;
    private Sound countdownSound;
    private double coreKnockbackChance;
    private double coreKnockbackPower;
    private double coreKnockbackHeight;
    private boolean allowPlayersDamage;
    private boolean allowPlayersKnockback;
    private double playersCustomPower;
    private double lightningChance;
    private boolean lightningDamageEnabled;
    private double lightningDamageAmount;
    private double lightningDamageRadius;

    public DtcConfig(AxoDTCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads every key from plugin.getConfig() at once, so callers must reload the plugin's config
     * file first if they want edits on disk picked up.
     */
    public void reload() {
        FileConfiguration config = plugin.getConfig();
        // At least one break is required, so an event can never start already won.
        blocksToBreak = Math.max(1, config.getInt("settings.blocks_to_break", 1200));
        timeLimitSeconds = Math.max(1, config.getInt("settings.time_limit_seconds", 300));
        activeMaterial = material(config, "settings.core_block_active", Material.SLIME_BLOCK);
        inactiveMaterial = material(config, "settings.core_block_inactive", Material.BEDROCK);
        breakNotificationInterval = Math.max(0, config.getInt("settings.break_notification_interval", 200));
        pvpModifierRadius = Math.max(0.0D, config.getDouble("settings.pvp_modifier_radius", 15.0D));

        schedulerEnabled = config.getBoolean("scheduler.enable", true);
        long intervalMinutes = Math.max(1L, config.getLong("scheduler.interval_minutes", 60L));
        // Minutes are converted to server ticks at 20 per second, so the default 60 becomes 72000
        // ticks. The minimum of one minute prevents a zero interval.
        schedulerIntervalTicks = intervalMinutes * 60L * 20L;
        schedulerMinPlayers = Math.max(0, config.getInt("scheduler.min_players_online", 1));
        countdownAlerts = new HashSet<>();
        // Negative alerts are dropped and the set merges duplicates; for example, [60, 10, 60, -5]
        // becomes {60, 10}.
        for (int alert : config.getIntegerList("scheduler.countdown_alerts")) {
            if (alert >= 0) countdownAlerts.add(alert);
        }
        // The countdown length is the largest alert, so {60, 10} gives 60 seconds. An empty or
        // missing list gives 300.
        countdownSeconds = countdownAlerts.stream().mapToInt(Integer::intValue).max().orElse(300);

        bossBarEnabled = config.getBoolean("bossbar.enable", true);
        bossBarColor = enumValue(BossBar.Color.class, config.getString("bossbar.color", "PINK"), BossBar.Color.PINK);
        bossBarOverlay = enumValue(BossBar.Overlay.class, config.getString("bossbar.style", "PROGRESS"), BossBar.Overlay.PROGRESS);
        // The update interval is kept between 1 and 20 ticks. For example, 0 becomes 1 and 100
        // becomes 20.
        bossBarUpdateIntervalTicks = Math.clamp(config.getInt("bossbar.update_interval_ticks", 4), 1, 20);

        hologramEnabled = config.getBoolean("hologram.enable", true);
        hologramIdPrefix = config.getString("hologram.id_prefix", "axodtc_core_");
        hologramHeightOffset = Math.max(0.0D, config.getDouble("hologram.height_offset", 2.35D));
        hologramViewDistance = Math.max(0, config.getInt("hologram.view_distance", 48));
        // The scale has a floor of 0.10 so a zero or negative value cannot shrink the hologram to
        // nothing.
        hologramScale = (float) Math.max(0.10D, config.getDouble("hologram.scale", 1.0D));
        // The billboard is kept as a raw string with no validation here.
        hologramBillboard = config.getString("hologram.billboard", "CENTER");
        hologramTextShadow = config.getBoolean("hologram.text_shadow", true);
        hologramSeeThrough = config.getBoolean("hologram.see_through", false);
        
        hologramLines = config.getStringList("hologram.lines");
        // A missing key or an empty list both give an empty result here, so either one uses the
        // built-in lines.
        if (hologramLines.isEmpty()) {
            hologramLines = List.of(
                "&8&m--------&r <gradient:#d755ff:#00e5ff>&lNUCLEO DTC</gradient> &8&m--------",
                "&fNucleo: &d&l%name%",
                "&fTop &d&l1-3 &fque rompa mas veces el &dDTC",
                "&frecibira una <gradient:#00e5ff:#d755ff>&lrecompensa</gradient>",
                "&fEstado: &d&lLISTO"
            );
        }

        knockbackSound = sound(config, "sounds.knockback", "BLOCK_STONE_HIT", Sound.BLOCK_STONE_HIT);
        notificationSound = sound(config, "sounds.notification", "ENTITY_WITHER_HURT", Sound.ENTITY_WITHER_HURT);
        countdownSound = sound(config, "sounds.countdown", "BLOCK_NOTE_BLOCK_PLING", Sound.BLOCK_NOTE_BLOCK_PLING);

        // Chances are clamped to the 0–100 scale that the listener's roll uses, so 150 becomes 100
        // and -5 becomes 0.
        coreKnockbackChance = clampPercent(config.getDouble("knockback.core_chance", 30.0D));
        coreKnockbackPower = Math.max(0.0D, config.getDouble("knockback.core_power", 0.5D));
        coreKnockbackHeight = Math.max(0.0D, config.getDouble("knockback.core_height", 0.4D));
        allowPlayersDamage = config.getBoolean("knockback.allow_players_damage", true);
        allowPlayersKnockback = config.getBoolean("knockback.allow_players_knockback", true);
        // The power is only floored at zero, so values above 1.0 strengthen player knockback and 0
        // removes it horizontally.
        playersCustomPower = Math.max(0.0D, config.getDouble("knockback.players_custom_power", 1.0D));

        lightningChance = clampPercent(config.getDouble("lightning.chance", 60.0D));
        lightningDamageEnabled = config.getBoolean("lightning.deal_damage", true);
        lightningDamageAmount = Math.max(0.0D, config.getDouble("lightning.damage_amount", 12.0D));
        lightningDamageRadius = Math.max(0.0D, config.getDouble("lightning.damage_radius", 3.0D));
    }

    /**
     * Names go through Material.matchMaterial. Items that are not blocks are rejected, because the
     * core must be a placeable block.
     */
    private Material material(FileConfiguration config, String path, Material fallback) {
        String raw = config.getString(path, fallback.name());
        Material parsed = raw == null ? null : Material.matchMaterial(raw);
        if (parsed == null || !parsed.isBlock()) {
            plugin.getLogger().warning("Material invalido en " + path + ": " + raw + ". Usando " + fallback.name() + ".");
            return fallback;
        }
        return parsed;
    }

    /**
     * The warning names the default string. The fallback enum is what is actually returned.
     */
    private Sound sound(FileConfiguration config, String path, String defaultName, Sound fallback) {
        String raw = config.getString(path, defaultName);
        Sound parsed = findSound(raw);
        if (parsed == null) {
            plugin.getLogger().warning("Sonido invalido en " + path + ": " + raw + ". Usando " + defaultName + ".");
            return fallback;
        }
        return parsed;
    }

    /**
     * Package-private and static, so it needs no config. It first tries a registry key such as
     * "entity.wither.hurt" or "minecraft:entity.wither.hurt". Without a colon,
     * NamespacedKey.fromString takes the minecraft namespace.
     */
    static Sound findSound(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String normalized = raw.trim().toLowerCase(Locale.ROOT);
        NamespacedKey key = NamespacedKey.fromString(normalized);
        Sound sound = key == null ? null : Registry.SOUNDS.get(key);
        if (sound != null) return sound;
        // If no registry key matches, the constant name is tried, such as "ENTITY_WITHER_HURT",
        // which is the form the defaults use. Null means neither worked.
        try {
            return Sound.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Matching ignores case, so "pink" gives PINK. A blank value falls back silently, while an
     * unknown name also logs a warning.
     */
    private <E extends Enum<E>> E enumValue(Class<E> type, String raw, E fallback) {
        if (raw == null || raw.isBlank()) return fallback;
        try {
            return Enum.valueOf(type, raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            plugin.getLogger().warning("Valor invalido para " + type.getSimpleName() + ": " + raw + ". Usando " + fallback + ".");
            return fallback;
        }
    }

    /**
     * Math.min runs before Math.max, so any value outside [0, 100] ends up on the nearer bound.
     */
    private double clampPercent(double value) {
        return Math.max(0.0D, Math.min(100.0D, value));
    }

    public int blocksToBreak() {
        return blocksToBreak;
    }

    public int timeLimitSeconds() {
        return timeLimitSeconds;
    }

    public Material activeMaterial() {
        return activeMaterial;
    }

    public Material inactiveMaterial() {
        return inactiveMaterial;
    }

    public int breakNotificationInterval() {
        return breakNotificationInterval;
    }

    public double pvpModifierRadius() {
        return pvpModifierRadius;
    }

    public boolean schedulerEnabled() {
        return schedulerEnabled;
    }

    public long schedulerIntervalTicks() {
        return schedulerIntervalTicks;
    }

    public int schedulerMinPlayers() {
        return schedulerMinPlayers;
    }

    public Set<Integer> countdownAlerts() {
        // A fresh immutable copy is built on each call, so callers checking it every second should
        // keep the result.
        return Set.copyOf(countdownAlerts);
    }

    public int countdownSeconds() {
        return countdownSeconds;
    }

    public boolean bossBarEnabled() {
        return bossBarEnabled;
    }

    public BossBar.Color bossBarColor() {
        return bossBarColor;
    }

    public BossBar.Overlay bossBarOverlay() {
        return bossBarOverlay;
    }

    public int bossBarUpdateIntervalTicks() {
        return bossBarUpdateIntervalTicks;
    }

    public boolean hologramEnabled() {
        return hologramEnabled;
    }

    public String hologramIdPrefix() {
        return hologramIdPrefix;
    }

    public double hologramHeightOffset() {
        return hologramHeightOffset;
    }

    public int hologramViewDistance() {
        return hologramViewDistance;
    }

    public float hologramScale() {
        return hologramScale;
    }

    public String hologramBillboard() {
        return hologramBillboard;
    }

    public boolean hologramTextShadow() {
        return hologramTextShadow;
    }

    public boolean hologramSeeThrough() {
        return hologramSeeThrough;
    }

    public List<String> hologramLines() {
        // Returns an immutable copy of either the configured or the default lines.
        return List.copyOf(hologramLines);
    }

    public Sound knockbackSound() {
        return knockbackSound;
    }

    public Sound notificationSound() {
        return notificationSound;
    }

    public Sound countdownSound() {
        return countdownSound;
    }

    public double coreKnockbackChance() {
        return coreKnockbackChance;
    }

    public double coreKnockbackPower() {
        return coreKnockbackPower;
    }

    public double coreKnockbackHeight() {
        return coreKnockbackHeight;
    }

    public boolean allowPlayersDamage() {
        return allowPlayersDamage;
    }

    public boolean allowPlayersKnockback() {
        return allowPlayersKnockback;
    }

    public double playersCustomPower() {
        return playersCustomPower;
    }

    public double lightningChance() {
        return lightningChance;
    }

    public boolean lightningDamageEnabled() {
        return lightningDamageEnabled;
    }

    public double lightningDamageAmount() {
        return lightningDamageAmount;
    }

    public double lightningDamageRadius() {
        return lightningDamageRadius;
    }
}
