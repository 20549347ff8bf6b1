/*
 * Checks each /axodtc subcommand end to end by feeding console lines to a freshly started server
 * and matching fragments of what it printed. Most tests build the same scene: Steve joins, is made
 * an op and creates core alpha where he stands, then the console starts or stops an event. Console
 * replies come in Spanish, while these players, with no language chosen, get English texts
 * prefixed with their name in brackets. Saved state is checked either by reading cores.yml from
 * the data folder or through the plugin's stats manager.
 */
package org.bralevan.axodtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Jobs 3 to 11, 13 and 14: the subcommands of /axodtc. */
class CommandsTest extends PluginTestBase {

    /**
     * A bare /axodtc from the console prints the help, an op asking for help gets the English
     * help, and a player who is not an op is refused.
     */
    @Test
    void helpIsShownForHelpOrNoArgumentToAdminsOnly() throws Exception {
        start();
        assertContains(run("axodtc"), "/axodtc createcore <nombre> - Crea un nucleo bajo tus pies.");
        // "as Alex" runs the command as that player, and his replies carry "[Alex]", which is how
        // player output is told apart from console output.
        assertContains(run("join Alex 0 64 0", "op Alex", "as Alex axodtc help"), "[Alex] /axodtc startnow <name> - Starts the event now.");
        assertContains(run("join Bob 0 64 0", "as Bob axodtc help"), "[Bob] [AxoDTC] You do not have permission.");
    }

    @Test
    void createCoreStoresTheBlockUnderThePlayerAndRefusesBadOrBusyNames() throws Exception {
        start("AxoHologram");
        // The core is stored at Steve's join position 10 64 -4, and the hologram is named from the
        // lower-cased core name.
        assertContains(run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore Alpha"),
            "[Steve] [AxoDTC] Core Alpha created.", "[Steve] [AxoDTC] Hologram axodtc_core_alpha created for Alpha.");
        // cores.yml is read straight from disk, so the create is already saved when the command
        // returns; the key is alpha although the command said Alpha.
        YamlConfiguration cores = YamlConfiguration.loadConfiguration(data().resolve("cores.yml").toFile());
        assertEquals(List.of(10, 64, -4), List.of(cores.getInt("cores.alpha.x"), cores.getInt("cores.alpha.y"), cores.getInt("cores.alpha.z")));
        // A different case reaches the same key, so the hologram is updated rather than created
        // again.
        assertContains(run("as Steve axodtc createcore alpha"), "Hologram axodtc_core_alpha updated for alpha.");
        assertContains(run("as Steve axodtc createcore"), "Usage: /axodtc createcore <name>");
        assertContains(run("as Steve axodtc createcore no!"), "Invalid name: no!");
        // The console has no position to take a core from, so the command is refused.
        assertContains(run("axodtc createcore beta"), "Solo un jugador puede usar esto.");
        // This begins only a countdown, which is already enough to lock the core.
        run("axodtc start alpha");
        // Away from the core, re-creating it under any case of its name is refused during the
        // countdown.
        assertContains(run("tp Steve 0 64 0", "as Steve axodtc createcore ALPHA"), "The core ALPHA is in use by an event.");
        // Back on alpha's block, a new name is refused too, because that block belongs to a core
        // in an event.
        assertContains(run("tp Steve 10 64 -4", "as Steve axodtc createcore other"), "The core other is in use by an event.");
    }

    @Test
    void deleteCoreRemovesTheCoreItsStatisticsAndItsHologram() throws Exception {
        start("AxoHologram");
        // The single break gives alpha a statistic, so the delete has something to remove.
        run(EVENT);
        run("break Steve 10 64 -4");
        // Deleting while the event runs is refused; the stop must come first.
        assertContains(run("axodtc deletecore alpha"), "El nucleo alpha esta en uso por un evento.");
        assertContains(run("axodtc stop", "axodtc deletecore alpha"), "Hologram axodtc_core_alpha deleted", "Nucleo alpha eliminado.");
        // The whole alpha section is gone from cores.yml on disk, not just its coordinates.
        assertFalse(read("cores.yml").contains("alpha"));
        assertTrue(plugin().getStatsManager().topHits("alpha", 3).isEmpty());
        assertContains(run("axodtc deletecore alpha"), "No existe el nucleo alpha.");
        assertContains(run("axodtc deletecore"), "Uso: /axodtc deletecore <nombre>");
    }

    @Test
    void listShowsTheCoresOrTheEmptyMessage() throws Exception {
        start();
        assertContains(run("axodtc list"), "No hay nucleos creados.");
        // Steve moves between the creates so that each core gets its own block; beta is made
        // first, yet the list prints alpha first, so names come sorted.
        run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore beta", "tp Steve 0 64 0", "as Steve axodtc createcore alpha");
        assertContains(run("axodtc list"), "Nucleos: alpha, beta");
    }

    @Test
    void startCountsDownFromTheLargestAlertThenStartsTheEvent() throws Exception {
        // With alerts 12, 10 and 1 the countdown lasts 12 seconds, the largest alert.
        write("config.yml", QUIET + "scheduler:\n  countdown_alerts: [12, 10, 1]\n");
        start();
        assertContains(run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha", "axodtc start alpha"),
            "Cuenta atras iniciada para alpha.");
        assertContains(run("axodtc start alpha"), "Ya hay un evento o una cuenta atras en curso.");
        // Within the 12 seconds only the alert seconds are announced, to the console and to Steve
        // with a pling sound; 11 is not an alert and the event has not started yet.
        String countdown = run("wait 12");
        assertContains(countdown, "El DTC alpha empieza en 00:12.", "[Steve] [AxoDTC] The DTC alpha starts in 00:10!",
            "El DTC alpha empieza en 00:01!", "[Steve] sound BLOCK_NOTE_BLOCK_PLING");
        assertFalse(countdown.contains("00:11") || countdown.contains("DTC iniciado"));
        // One more tenth of a second ends the countdown and the event starts with 1200 hits at
        // alpha's block.
        assertContains(run("wait 0.1"), "DTC iniciado! Rompe el nucleo alpha (1200 golpes) en 10 64 -4.");
        assertContains(run("axodtc stop", "axodtc start zeta"), "No existe el nucleo zeta.");
    }

    @Test
    void startNowActivatesTheBlockShowsTheBossBarAndRunsTheTimer() throws Exception {
        start();
        // Alex joins before the start so that the boss bar is shown to him; the wait lets the
        // start run on the next ticks.
        String output = run("join Alex 0 64 0", "join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha", "axodtc startnow alpha", "wait 0.1");
        // The active core turns to slime, while the stop test shows it is bedrock when inactive.
        assertEquals(Material.SLIME_BLOCK, block(10, 64, -4));
        assertContains(output, "Evento iniciado en alpha.", "[Alex] bossbar shown: alpha | 1200/1200 | 05:00",
            "DTC iniciado! Rompe el nucleo alpha (1200 golpes) en 10 64 -4.", "[Alex] [AxoDTC] DTC started!");
        // Two seconds later the time has gone from 05:00 to 04:58.
        assertContains(run("wait 2", "axodtc status"), "Tiempo: 04:58");
    }

    @Test
    void stopEndsAnEventOrACountdown() throws Exception {
        start();
        run(EVENT);
        // The short wait lets the boss bar be hidden for Steve after the stop.
        assertContains(run("axodtc stop", "wait 0.05"), "El DTC alpha ha sido cancelado.", "Evento detenido.", "[Steve] bossbar hidden");
        assertEquals(Material.BEDROCK, block(10, 64, -4));
        run("axodtc start alpha");
        // Stop also ends a countdown, as the next line checks.
        assertContains(run("axodtc stop"), "Evento detenido.");
        assertFalse(plugin().isCountingDown());
        assertContains(run("axodtc stop"), "No hay ningun evento en curso.");
    }

    @Test
    void statusShowsTheStateCoreHitsAndTime() throws Exception {
        start();
        run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha");
        // With nothing running the state is inactive, hits show the configured 1200 and the time
        // 00:00.
        assertContains(run("axodtc status"), "Estado: Inactivo | Nucleo: Ninguno | Golpes: 0/1200 | Tiempo: 00:00");
        // During a countdown the time field holds raw seconds: 300 minus the 2 waited gives 298,
        // not 04:58.
        assertContains(run("axodtc start alpha", "wait 2", "axodtc status"), "Estado: Cuenta atras | Nucleo: alpha | Golpes: 0/1200 | Tiempo: 298");
        run("axodtc stop", "axodtc startnow alpha", "wait 0.05", "break Steve 10 64 -4");
        // Golpes counts hits left: one break takes 1200 to 1199, and the time is still 05:00 as
        // under a second has passed.
        assertContains(run("axodtc status"), "Estado: Activo | Nucleo: alpha | Golpes: 1199/1200 | Tiempo: 05:00");
        // formatTime clamps negatives to 00:00, turns 125 into 02:05 (2 minutes and 5 seconds) and
        // lets minutes pass 99, so 6000 seconds is 100:00.
        assertEquals("00:00", AxoDTCPlugin.formatTime(-5));
        assertEquals("02:05", AxoDTCPlugin.formatTime(125));
        assertEquals("100:00", AxoDTCPlugin.formatTime(6000));
    }

    @Test
    void resetStatsClearsOneCoreOrAll() throws Exception {
        start();
        run(EVENT);
        run("break Steve 10 64 -4", "axodtc stop");
        // The core name is matched regardless of case: ALPHA resets alpha.
        assertContains(run("axodtc resetstats ALPHA"), "Ranking de alpha reiniciado.");
        assertTrue(plugin().getStatsManager().topHits("alpha", 3).isEmpty());
        run("axodtc startnow alpha", "wait 0.05", "break Steve 10 64 -4", "axodtc stop");
        assertContains(run("axodtc resetstats all"), "Rankings de todos los nucleos reiniciados.");
        assertTrue(plugin().getStatsManager().topHits("alpha", 3).isEmpty());
        assertContains(run("axodtc resetstats zeta"), "No existe el nucleo zeta.");
    }

    @Test
    void languageIsChosenPerPlayerAndKeptAcrossRestarts() throws Exception {
        start();
        run("join Alex 0 64 0");
        // Alex starts on en_US, and the available languages follow.
        assertContains(run("as Alex axodtc language"), "[Alex] [AxoDTC] Your language: en_US. Available: ", "en_US", "es_ES");
        // lang is an alias of language, and the short es resolves to es_ES.
        assertContains(run("as Alex axodtc lang es"), "[Alex] [AxoDTC] Idioma cambiado a es_ES.");
        assertContains(run("as Alex axodtc language xx"), "Idioma desconocido: xx.");
        // The reload needs a permission Alex lacks; the refusal is already in his new language.
        assertContains(run("as Alex axodtc language reload"), "[Alex] [AxoDTC] No tienes permiso.");
        assertContains(run("axodtc language es"), "Solo un jugador puede usar esto.");
        assertContains(run("axodtc language reload"), "Idiomas recargados.");
        // The server restarts on the same folder, so Alex's choice must be read back from disk.
        server.stop();
        start();
        run("join Alex 0 64 0");
        assertContains(run("as Alex axodtc language"), "Tu idioma: es_ES.");
        // auto drops the stored choice and Alex is back on en_US.
        assertContains(run("as Alex axodtc language auto"), "[Alex] [AxoDTC] Language changed to en_US.");
        assertContains(run("as Alex axodtc language EN"), "Language changed to en_US.");
    }

    @Test
    void tabCompletionFollowsPermissionsAndCores() throws Exception {
        start();
        run("join Steve 10 64 -4", "join Alex 0 64 0", "op Steve", "as Steve axodtc createcore alpha");
        // Steve, an op, is offered all twelve subcommands in sorted order.
        assertEquals("Suggestions: createcore, deletecore, help, lang, language, list, reload, resetstats, start, startnow, status, stop",
            run("tab Steve axodtc "));
        // A player who is not an op is offered only the language commands; adtc is an alias.
        assertEquals("Suggestions: lang, language", run("tab Alex adtc "));
        assertEquals("Suggestions: alpha", run("tab Steve axodtc startnow a"));
        // For resetstats the console is offered all besides the core names.
        assertEquals("Suggestions: all, alpha", run("tab console dtc resetstats "));
        // Alex lacks the permission for deletecore, so nothing is suggested.
        assertEquals("Suggestions: ", run("tab Alex axodtc deletecore "));
        assertEquals("Suggestions: auto, en_US, es_ES", run("tab Alex axodtc language "));
        // reload among the language options is offered to the op only.
        assertEquals("Suggestions: auto, en_US, es_ES, reload", run("tab Steve axodtc lang "));
    }
}
