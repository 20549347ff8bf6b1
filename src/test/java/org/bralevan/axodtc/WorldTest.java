/*
 * Plays the event out in the world: hits on the active core with knockback, lightning and
 * progress, the win and the timeout with rewards for the top three, protection of cores, player
 * combat near the active core, and the boss bar for late joiners. Player actions such as break,
 * attack, explode and piston come in as console lines, and their effects are read from the printed
 * output.
 */
package org.bralevan.axodtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Map;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Jobs 15 to 20: the event in the world. */
class WorldTest extends PluginTestBase {

    @Test
    void breakingTheActiveCoreCountsHitsWithKnockbackLightningAndProgress() throws Exception {
        // Without QUIET, knockback and lightning are certain; 10 hits are needed, with a notice
        // every 9.
        write("config.yml", "settings:\n  blocks_to_break: 10\n  break_notification_interval: 9\n"
            + "knockback:\n  core_chance: 100\nlightning:\n  chance: 100\n  damage_radius: 3\n");
        start();
        // alpha is made at 12 64 -4 and then re-created at 10 64 -4; Steve steps back to 12 before
        // hitting so he stands two blocks east of the core.
        run("join Alex 30 64 0", "join Steve 12 64 -4", "op Steve", "as Steve axodtc createcore alpha", "tp Steve 10 64 -4",
            "as Steve axodtc createcore alpha", "axodtc startnow alpha", "wait 0.1", "tp Steve 12 64 -4");
        String output = run("break Steve 10 64 -4", "wait 0.25");
        // The break is cancelled and the core stays slime; the hit is counted instead.
        assertEquals(Material.SLIME_BLOCK, block(10, 64, -4));
        // Knockback pushes Steve along +x, away from the core; lightning damages him inside the
        // radius of 3 but not Alex at x 30; with 9 hits left the notice goes out.
        assertContains(output, "Steve could not break 10 64 -4 SLIME_BLOCK", "[Steve] velocity 0.49 0.40 0.00",
            "[Steve] sound BLOCK_STONE_HIT", "Lightning effect at world 10.00 64.00 -4.00", "[Steve] damage 12.0",
            "[Alex] [AxoDTC] The core has 9 hits left.", "[Steve] sound ENTITY_WITHER_HURT");
        assertFalse(output.contains("[Alex] damage"));
        // 9 hits left of 10 gives progress 0.9.
        assertEquals(0.9F, plugin().getBossBar().progress(), 0.001F);
        assertEquals(Map.of(server.getPlayer("Steve").getUniqueId(), 1), plugin().getPlayerHits());
        assertEquals(1, plugin().getStatsManager().topHits("alpha", 3).getFirst().getValue());
        // While Steve sneaks, the knockback printed is larger, 0.78 0.58 against 0.49 0.40.
        assertContains(run("sneak Steve on", "break Steve 10 64 -4", "wait 0.05"), "[Steve] velocity 0.78 0.58 0.00");
    }

    @Test
    void theLastHitWinsAndRewardsTheTopThree() throws Exception {
        // Three hits end this event.
        write("config.yml", QUIET + "settings:\n  blocks_to_break: 3\n");
        start();
        run(EVENT);
        run("join Alex 11 64 -4");
        // Steve hits twice and Alex once; Steve's second break is the third hit and destroys the
        // core.
        String output = run("break Steve 10 64 -4", "break Alex 10 64 -4", "break Steve 10 64 -4", "wait 0.1");
        // Rewards are run as console commands for filled places only; this server has no give
        // command, so they echo as unknown, and the empty third place gets no diamond 2.
        assertContains(output, "El nucleo alpha ha sido destruido!", "1. Steve - 2 golpes", "2. Alex - 1 golpes", "3. Nadie - 0 golpes",
            "[Alex] 1. Steve - 2 hits", "Unknown command: give Steve diamond 10", "Unknown command: give Alex diamond 5");
        assertFalse(output.contains("diamond 2"));
        assertEquals(Material.BEDROCK, block(10, 64, -4));
        assertFalse(plugin().isEventActive());
        // The statistics save runs off the main thread, so the test polls.
        await(() -> read("core-stats.yml").contains("hits: 2"));
    }

    @Test
    void timeoutEndsTheEventAndRewardsTheTopThree() throws Exception {
        write("config.yml", QUIET + "settings:\n  time_limit_seconds: 2\n");
        start();
        run(EVENT);
        run("break Steve 10 64 -4");
        // After 2.1 seconds the limit of 2 has passed, the event times out and the top three are
        // still rewarded.
        assertContains(run("wait 2.1"), "Se acabo el tiempo del DTC alpha.", "1. Steve - 1 golpes", "Unknown command: give Steve diamond 10");
        assertFalse(plugin().isEventActive());
    }

    @Test
    void coresResistBreakingExplosionsAndPistons() throws Exception {
        start();
        // Making beta and reloading leaves alpha as an inactive bedrock core.
        run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha", "tp Steve 20 64 0", "as Steve axodtc createcore beta",
            "axodtc reload", "wait 0.05");
        // A core that is not active cannot be broken.
        assertContains(run("break Steve 10 64 -4"), "[Steve] [AxoDTC] This core is protected.", "Steve could not break 10 64 -4 BEDROCK");
        server.getWorld("world").getBlockAt(11, 64, -4).setType(Material.STONE, false);
        // Explosions still destroy the stone beside the core but not the core, whether the blast
        // comes from an entity or a block.
        assertContains(run("explode 10 64 -4"), "Explosion destroyed [11 64 -4 STONE]");
        server.getWorld("world").getBlockAt(11, 64, -4).setType(Material.STONE, false);
        assertContains(run("explode 10 64 -4 block"), "Explosion destroyed [11 64 -4 STONE]");
        assertEquals(Material.BEDROCK, block(10, 64, -4));
        // Pistons neither push nor pull the core block.
        assertContains(run("piston 10 64 -4", "piston 10 64 -4 retract"), "Piston did not move 10 64 -4 BEDROCK");
        run("axodtc startnow beta", "wait 0.1");
        // With beta active, alpha stays protected.
        assertContains(run("break Steve 10 64 -4"), "[Steve] [AxoDTC] This core is protected.");
    }

    @Test
    void pvpNearTheActiveCoreFollowsTheSettings() throws Exception {
        write("config.yml", "knockback:\n  core_chance: 0\n  allow_players_damage: false\nlightning:\n  chance: 0\n");
        start();
        run(EVENT);
        run("join Alex 11 64 -4");
        // Near the active core player damage is cancelled; at 40 64 0 Alex takes normal damage.
        assertContains(run("attack Steve Alex"), "Damage to Alex cancelled");
        assertContains(run("tp Alex 40 64 0", "attack Steve Alex"), "[Alex] damage 2.0");
        // players_custom_power 1.0 and allow_players_knockback true were added to the file by the
        // merge at start, so these replacements find them.
        write("config.yml", read("config.yml").replace("allow_players_damage: false", "allow_players_damage: true")
            .replace("allow_players_knockback: true", "allow_players_knockback: false"));
        run("axodtc reload", "axodtc startnow alpha", "wait 0.1", "tp Alex 11 64 -4");
        // With knockback off the test expects 0.40 0.40 0.00 and then 0.00 0.40 0.00, so the
        // horizontal push is cleared.
        assertContains(run("attack Steve Alex arrow", "wait 0.05"), "[Alex] velocity 0.40 0.40 0.00", "[Alex] velocity 0.00 0.40 0.00");
        write("config.yml", read("config.yml").replace("allow_players_knockback: false", "allow_players_knockback: true")
            .replace("players_custom_power: 1.0", "players_custom_power: 0.5"));
        run("axodtc reload", "axodtc startnow alpha", "wait 0.1");
        // Power 0.5 halves the horizontal push, from 0.40 to 0.20.
        assertContains(run("attack Steve Alex", "wait 0.05"), "[Alex] velocity 0.20 0.40 0.00");
    }

    @Test
    void aPlayerWhoJoinsDuringTheEventSeesTheBossBar() throws Exception {
        start();
        run(EVENT);
        // A player joining mid-event is shown the boss bar at once, with the current hits and
        // time.
        assertContains(run("join Alex 0 64 0"), "[Alex] bossbar shown: alpha | 1200/1200 | 05:00");
    }
}
