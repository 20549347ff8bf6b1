/*
 * Tests the rules under the commands one part at a time: core names and lookups, ranking order,
 * clamping of config values, locale matching, config merging, loading of statistics and
 * placeholder patterns. Some tests call static helpers without a server; the others start one and
 * inspect the plugin's managers or build objects from it.
 */
package org.bralevan.axodtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import org.bralevan.axodtc.lang.TranslationProvider;
import org.bralevan.axodtc.util.HitRanking;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on, a test for each part. */
class RulesTest extends PluginTestBase {

    @Test
    void coreNamesAreValidatedAndNormalised() throws Exception {
        // Names are trimmed before the check, and 32 characters still pass.
        assertTrue(CoreDataManager.isValidCoreName(" Core_1 "));
        assertTrue(CoreDataManager.isValidCoreName("a".repeat(32)));
        // null, empty, 33 characters, a space, a non-ASCII letter and a dot all fail.
        for (String name : new String[] {null, "", "a".repeat(33), "two words", "ñu", "a.b"}) {
            assertFalse(CoreDataManager.isValidCoreName(name), name);
        }
        // The file holds one good core, one with an invalid name and one in world nether.
        write("cores.yml", "cores:\n  ok:\n    world: world\n    x: 1\n    y: 2\n    z: 3\n  bad name:\n    world: world\n"
            + "  elsewhere:\n    world: nether\n");
        start();
        run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore Core-A");
        CoreDataManager cores = plugin().getDataManager();
        // Lookups trim and lower-case the name; an unknown one gives null.
        assertEquals("core-a", cores.getCoreName(" CORE-A "));
        assertNull(cores.getCoreName("missing"));
        // A point inside the block 10 64 -4 matches, so core locations compare by block.
        assertTrue(cores.isCoreLocation(new Location(server.getWorld("world"), 10.7, 64.2, -3.4)));
        // Only ok and the new core-a have locations; bad name and elsewhere are left out.
        assertEquals(Set.of("ok", "core-a"), cores.getAllCoreLocations().keySet());
        // The name list still holds all four keys from the file, sorted.
        assertEquals(List.of("bad name", "core-a", "elsewhere", "ok"), List.copyOf(cores.getCoreList()));
        assertNull(cores.loadCore("elsewhere"));
        assertContains(printed(), "Nombre de nucleo invalido en cores.yml: bad name");
    }

    @Test
    void rankingIsByHitsThenByPlayerId() {
        UUID first = new UUID(0, 1);
        UUID second = new UUID(0, 2);
        UUID third = new UUID(0, 3);
        Map<UUID, Integer> hits = Map.of(third, 5, new UUID(0, 4), 1, first, 5, second, 9);
        // Hits rank first, and ties go by UUID ascending: first (0,1) comes before third (0,3) at
        // 5 hits, behind second with 9.
        assertEquals(List.of(Map.entry(second, 9), Map.entry(first, 5), Map.entry(third, 5)), HitRanking.top(hits, 3));
        assertEquals(List.of(Map.entry(second, 9), Map.entry(first, 5)), HitRanking.top(hits, 2));
        // A limit above the size returns all 4 entries; a limit of 0 or an empty map gives an
        // empty list.
        assertEquals(4, HitRanking.top(hits, 10).size());
        assertEquals(List.of(), HitRanking.top(hits, 0));
        assertEquals(List.of(), HitRanking.top(Map.of(), 3));
    }

    @Test
    void settingsAreClampedAndBadNamesFallBack() throws Exception {
        write("config.yml", "settings:\n  blocks_to_break: 0\n  time_limit_seconds: -5\n  core_block_active: diamond\n"
            + "  core_block_inactive: 'minecraft:Obsidian'\n  break_notification_interval: -1\n  pvp_modifier_radius: -3\n"
            + "scheduler:\n  interval_minutes: 0\n  countdown_alerts: [30, -4, 30, 5]\nbossbar:\n  color: purple\n  style: wavy\n"
            + "  update_interval_ticks: 50\nhologram:\n  scale: 0\n  lines: []\nsounds:\n  knockback: entity.wither.hurt\n"
            + "  notification: block_anvil_land\n  countdown: nope\nknockback:\n  core_chance: 150\n  players_custom_power: -2\n"
            + "lightning:\n  chance: -1\n");
        DtcConfig config = start().settings();
        // blocks_to_break 0 and time -5 rise to 1, the notification interval -1 rises to 0, and 50
        // update ticks drop to 20.
        assertEquals(List.of(1, 1, 0, 20), List.of(config.blocksToBreak(), config.timeLimitSeconds(),
            config.breakNotificationInterval(), config.bossBarUpdateIntervalTicks()));
        // diamond is refused for the active block and SLIME_BLOCK used, while 'minecraft:Obsidian'
        // is accepted despite namespace and case.
        assertEquals(List.of(Material.SLIME_BLOCK, Material.OBSIDIAN), List.of(config.activeMaterial(), config.inactiveMaterial()));
        // Negative radius and power become 0, and chances are held to 0..100: 150 becomes 100 and
        // -1 becomes 0.
        assertEquals(List.of(0.0, 100.0, 0.0, 0.0), List.of(config.pvpModifierRadius(), config.coreKnockbackChance(),
            config.playersCustomPower(), config.lightningChance()));
        // interval_minutes 0 rises to one minute, 1200 ticks at 20 per second.
        assertEquals(1200L, config.schedulerIntervalTicks());
        // The alerts drop -4 and the repeated 30; the countdown equals the largest, 30.
        assertEquals(Set.of(30, 5), config.countdownAlerts());
        assertEquals(30, config.countdownSeconds());
        assertEquals(BossBar.Color.PURPLE, config.bossBarColor());
        // The unknown style wavy falls back to PROGRESS, with a warning.
        assertEquals(BossBar.Overlay.PROGRESS, config.bossBarOverlay());
        // Scale 0 rises to 0.1.
        assertEquals(0.1F, config.hologramScale());
        // An empty lines list is replaced by 5 default lines.
        assertEquals(5, config.hologramLines().size());
        // Sound names are accepted with dots or underscores in any case; nope falls back to the
        // note-block pling.
        assertEquals(List.of(Sound.ENTITY_WITHER_HURT, Sound.BLOCK_ANVIL_LAND, Sound.BLOCK_NOTE_BLOCK_PLING),
            List.of(config.knockbackSound(), config.notificationSound(), config.countdownSound()));
        assertContains(printed(), "Material invalido en settings.core_block_active: diamond. Usando SLIME_BLOCK.",
            "Sonido invalido en sounds.countdown: nope.", "Valor invalido para Overlay: wavy. Usando PROGRESS.");
    }

    @Test
    void withoutValidAlertsTheCountdownLastsFiveMinutes() throws Exception {
        write("config.yml", QUIET + "scheduler:\n  countdown_alerts: [-1]\n");
        // With no valid alert the countdown is 300 seconds.
        assertEquals(300, start().settings().countdownSeconds());
    }

    @Test
    void localesAreNormalisedAndMatched() throws Exception {
        start();
        TranslationProvider translations = new TranslationProvider(plugin());
        translations.load();
        // Normalising turns hyphens into underscores, lower-cases the language, upper-cases the
        // country, drops a third part and turns a blank into an empty string.
        assertEquals(List.of("en_US", "pt_BR", "en", ""), List.of(translations.normalizeLocale("EN-us"),
            translations.normalizeLocale("pt_br_x"), translations.normalizeLocale("EN"), translations.normalizeLocale(" ")));
        // es_MX matches es_ES by language before the fallback list is tried.
        assertEquals("es_ES", translations.resolveLocale("es_MX", List.of("en_US")));
        // fr has no match, so the fallbacks are walked, passing over xx, to en_US.
        assertEquals("en_US", translations.resolveLocale("fr", List.of("xx", "en_US")));
        // resolveDirectLocale finds nothing for fr_FR and returns an empty string.
        assertEquals("", translations.resolveDirectLocale("fr_FR"));
        // An unknown key comes back as the key itself.
        assertEquals("nope", translations.string("es_ES", "nope", List.of("en_US")));
        assertTrue(translations.string("es_ES", "help", List.of()).contains("AxoDTC"));
        run("join Alex 0 64 0");
        Player alex = server.getPlayer("Alex");
        // A player's choice is normalised, so es-es is stored as es_ES; a blank choice is refused.
        assertTrue(plugin().languageManager().setPlayerLanguage(alex, "es-es"));
        assertEquals("es_ES", plugin().languageManager().resolveLocale(alex));
        assertFalse(plugin().languageManager().setPlayerLanguage(alex, " "));
    }

    @Test
    void mergeKeepsUserValuesAndAddsMissingKeysAndComments() throws Exception {
        // The user file has an inline comment and a hologram value of the wrong shape.
        write("config.yml", "settings:\n  blocks_to_break: 7 # mine\nhologram: 5\n");
        start();
        String text = read("config.yml");
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(data().resolve("config.yml").toFile());
        // Missing keys get their defaults, such as 300, while the user's 7 and even hologram 5 are
        // kept.
        assertEquals(List.of(7, 300, 5), List.of(merged.getInt("settings.blocks_to_break"),
            merged.getInt("settings.time_limit_seconds"), merged.getInt("hologram")));
        assertTrue(text.startsWith("# Configuracion de AxoDTC."));
        // Default comments are added above keys and sections, beside the user's own inline
        // comment.
        assertContains(text, "# Golpes necesarios para destruir el nucleo.\n  blocks_to_break: 7 # mine", "\n# Eventos automaticos.\nscheduler:");
        server.stop();
        Path file = data().resolve("config.yml");
        // With the modification time set to 0, the second start finds nothing to merge and leaves
        // the file unwritten, so the time stays 0.
        Files.setLastModifiedTime(file, FileTime.fromMillis(0));
        start();
        assertEquals(0, Files.getLastModifiedTime(file).toMillis());
    }

    @Test
    void statisticsSkipBadEntriesAndAreSavedAfterHits() throws Exception {
        UUID ann = new UUID(1, 1);
        UUID ben = new UUID(1, 2);
        // The entries hold a core named Alpha, a negative hit count and a key that is no UUID.
        write("core-stats.yml", "cores:\n  Alpha:\n    players:\n      " + ann + ":\n        name: Ann\n        hits: 4\n      "
            + ben + ":\n        name: Ben\n        hits: -3\n      not-a-uuid:\n        hits: 9\n");
        CoreStatsManager stats = start().getStatsManager();
        // Only Ann is ranked: Ben's negative count is dropped, the bad key skipped, and the core
        // is found as alpha.
        assertEquals(List.of(Map.entry(ann, 4)), stats.topHits("alpha", 3));
        // Ben's name is still known though his hits were dropped; an unknown ID gets the given
        // default.
        assertEquals("Ben", stats.playerName(ben, "?"));
        assertEquals("?", stats.playerName(new UUID(9, 9), "?"));
        assertContains(printed(), "UUID invalido en core-stats.yml: not-a-uuid");
        run(EVENT);
        run("break Steve 10 64 -4", "axodtc stop");
        // The save after the hits happens off the main thread, so the test polls; Ann's entry
        // survives under alpha.
        await(() -> read("core-stats.yml").contains("name: Steve"));
        assertContains(read("core-stats.yml"), "alpha:", "name: Ann", "hits: 4");
    }

    @Test
    void placeholderPatternsResolveTopAndCoreNames() throws Exception {
        start();
        run(EVENT);
        run("break Steve 10 64 -4");
        AxoDTCExpansion expansion = new AxoDTCExpansion(plugin());
        Player steve = server.getPlayer("Steve");
        // Field names ignore case and the core goes in parentheses.
        assertEquals("1", expansion.onRequest(steve, "top1_HITS_(ALPHA)"));
        assertEquals("Steve", expansion.onRequest(steve, "top1_name_(alpha)"));
        // Empty places give Nadie for names and 0 for hits.
        assertEquals("Nadie", expansion.onRequest(steve, "top3_name_(alpha)"));
        assertEquals("0", expansion.onRequest(steve, "top2_hits_(alpha)"));
        // An unknown core gives an empty string for core_name, but null for the patterns below.
        assertEquals("", expansion.onRequest(steve, "core_name_(zeta)"));
        assertEquals("&aActive", expansion.onRequest(steve, "status"));
        // null for an unknown core, a rank past 3, a name without parentheses and an unknown key.
        for (String unknown : List.of("top1_name_(zeta)", "top4_name_(alpha)", "top1_name_alpha", "nothing")) {
            assertNull(expansion.onRequest(steve, unknown), unknown);
        }
    }
}
