/*
 * Serves PlaceholderAPI placeholders under the axodtc identifier that report the plugin's event
 * state, hit counts and per-core leaderboards. onRequest checks the fixed keys first, ignoring
 * case, then core_name_(…), then anything starting with top, and returns null for every other key.
 * Text that depends on a player goes through sender(). Returning true from persist keeps the
 * expansion registered when PlaceholderAPI reloads.
 */
package org.bralevan.axodtc;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AxoDTCExpansion extends PlaceholderExpansion {
    /**
     * For example, top2_hits_(alpha) gives position 2, type hits and core alpha. The core name
     * cannot contain a closing parenthesis.
     */
    private static final Pattern TOP_WITH_CORE = Pattern.compile("^top([1-3])_(name|hits)_\\(([^)]+)\\)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CORE_NAME = Pattern.compile("^core_name_\\(([^)]+)\\)$", Pattern.CASE_INSENSITIVE);

    private final AxoDTCPlugin plugin;

    public AxoDTCExpansion(AxoDTCPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getAuthor() {
        return "Example Makers";
    }

    @Override
    public @NotNull String getIdentifier() {
        return "axodtc";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        if (params.equalsIgnoreCase("current_core")) {
            return plugin.getDisplayCoreName(sender(player));
        }
        if (params.equalsIgnoreCase("time")) {
            // While no event is active this returns a fixed 00:00 and does not format the stored
            // remaining time.
            return plugin.isEventActive() ? AxoDTCPlugin.formatTime(plugin.getTimeRemaining()) : "00:00";
        }
        if (params.equalsIgnoreCase("countdown")) {
            return plugin.isCountingDown() ? Integer.toString(plugin.getPreTimeRemaining()) : "0";
        }
        if (params.equalsIgnoreCase("status")) {
            return plugin.plain(sender(player), plugin.isEventActive()
                ? "status-active"
                : plugin.isCountingDown() ? "status-countdown" : "status-off");
        }
        if (params.equalsIgnoreCase("hits")) {
            return Integer.toString(plugin.getCurrentHits());
        }
        if (params.equalsIgnoreCase("max_hits")) {
            return Integer.toString(plugin.getMaxHits());
        }
        Matcher coreNameMatcher = CORE_NAME.matcher(params);
        if (coreNameMatcher.matches()) {
            return coreNamePlaceholder(coreNameMatcher.group(1));
        }
        // Only the first three characters are checked here. Keys such as topfoo pass this test and
        // then get null from topPlaceholder.
        if (params.regionMatches(true, 0, "top", 0, 3)) {
            return topPlaceholder(params);
        }
        return null;
    }

    /**
     * A null or offline player falls back to the console sender, so message lookups always have a
     * sender.
     */
    private CommandSender sender(OfflinePlayer player) {
        Player onlinePlayer = player == null ? null : player.getPlayer();
        return onlinePlayer == null ? Bukkit.getConsoleSender() : onlinePlayer;
    }

    private String topPlaceholder(String params) {
        Matcher matcher = TOP_WITH_CORE.matcher(params);
        if (!matcher.matches()) {
            return null;
        }

        int position = Integer.parseInt(matcher.group(1));
        String type = matcher.group(2);
        String coreName = matcher.group(3);
        // An unknown core returns null, which leaves the placeholder unreplaced. core_name_(…)
        // instead returns an empty string for an unknown core.
        if (plugin.getDataManager().getCoreName(coreName) == null) {
            return null;
        }

        // Three entries are enough because the pattern only allows positions 1 to 3, which gives
        // an index of 0 to 2.
        List<Map.Entry<UUID, Integer>> sortedHits = plugin.getStatsManager().topHits(coreName, 3);
        int index = position - 1;
        if (index >= 0 && index < sortedHits.size()) {
            Map.Entry<UUID, Integer> entry = sortedHits.get(index);
            if (type.equalsIgnoreCase("name")) {
                return plugin.getStatsManager().playerName(entry.getKey(), plugin.plain("unknown-player"));
            }
            if (type.equalsIgnoreCase("hits")) {
                return Integer.toString(entry.getValue());
            }
            return null;
        }

        // Reached when fewer players are ranked than the requested position. For example, top3
        // with two ranked players gives the none-player text or 0.
        if (type.equalsIgnoreCase("name")) {
            return plugin.plain("none-player");
        }
        if (type.equalsIgnoreCase("hits")) {
            return "0";
        }

        return null;
    }

    private String coreNamePlaceholder(String coreName) {
        String resolvedCoreName = plugin.getDataManager().getCoreName(coreName);
        return resolvedCoreName == null ? "" : resolvedCoreName;
    }
}
