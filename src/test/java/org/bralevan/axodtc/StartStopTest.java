/*
 * Checks the plugin's lifecycle: enabling writes the default files, registers permissions and
 * commands and restores saved cores; shutting down ends the event and saves statistics; reload
 * ends the event and rereads files; the scheduler starts countdowns on its own. Each test drives
 * the server through console lines and inspects files in the data folder.
 */
package org.bralevan.axodtc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 12 and 21: start, stop, reload and the auto events. */
class StartStopTest extends PluginTestBase {

    @Test
    void startWritesFilesRegistersAndRestoresCores() throws Exception {
        // A core saved before start must come back as an inactive bedrock block with its hologram.
        write("cores.yml", "cores:\n  alpha:\n    world: world\n    x: 1\n    y: 2\n    z: 3\n");
        start("AxoHologram");
        assertContains(read("config.yml"), "\n# Reglas del evento.\nsettings:\n  # Golpes necesarios");
        for (String file : List.of("config.yml", "lang/es_ES.yml", "lang/en_US.yml", "cores.yml", "core-stats.yml")) {
            assertTrue(Files.exists(data().resolve(file)), file);
        }
        for (String permission : List.of("axodtc.admin", "axodtc.language.change", "axodtc.admin.language.reload")) {
            assertNotNull(server.getPluginManager().getPermission(permission), permission);
        }
        // Each alias must be known, with or without a leading slash.
        for (String command : List.of("axodtc list", "/adtc list", "dtc list", "axodtcreload", "adtcreload")) {
            assertFalse(run(command).contains("Unknown command"), command);
        }
        assertEquals(Material.BEDROCK, block(1, 2, 3));
        assertContains(printed(), "Hologram axodtc_core_alpha created", "AxoDTC v1.0.0 se inicio correctamente.");
    }

    @Test
    void stopEndsTheEventAndSavesStatistics() throws Exception {
        start();
        run(EVENT);
        run("break Steve 10 64 -4");
        // Statistics are read right after the stop, so the shutdown saves them before it returns.
        server.stop();
        assertFalse(plugin().isEventActive());
        assertContains(read("core-stats.yml"), "name: Steve", "hits: 1");
    }

    @Test
    void reloadEndsTheEventAndReadsTheChangedFiles() throws Exception {
        start();
        run(EVENT);
        // The config is edited on disk and picked up by the reload.
        write("config.yml", read("config.yml").replace("blocks_to_break: 1200", "blocks_to_break: 5"));
        assertContains(run("axodtc reload"), "El DTC alpha ha sido cancelado.", "AxoDTC recargado.");
        assertFalse(plugin().isEventActive());
        write("lang/es_ES.yml", read("lang/es_ES.yml").replace("AxoDTC recargado.", "Recargado de nuevo."));
        // The adtcreload alias rereads the language file, and status shows the new 5 hits.
        assertContains(run("adtcreload", "axodtc status"), "Recargado de nuevo.", "Golpes: 0/5");
        // Steve, the op from EVENT, gets the English reply.
        assertContains(run("as Steve axodtcreload"), "[Steve] [AxoDTC] AxoDTC reloaded.");
    }

    @Test
    void autoEventStartsACountdownOnlyWithEnoughPlayers() throws Exception {
        // Events come every minute, but only with two players online.
        write("config.yml", QUIET + "scheduler:\n  interval_minutes: 1\n  min_players_online: 2\n");
        start();
        run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha");
        // With just Steve online the first minute passes without a countdown.
        assertFalse(run("wait 60").contains("empieza en"));
        run("join Alex 0 64 0");
        // With Alex joined, the next minute starts a countdown of the default 05:00.
        assertContains(run("wait 60"), "El DTC alpha empieza en 05:00.");
        assertTrue(plugin().isCountingDown());
    }
}
