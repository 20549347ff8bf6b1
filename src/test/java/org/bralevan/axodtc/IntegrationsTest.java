/*
 * Checks the optional integrations: placeholders through PlaceholderAPI, holograms through
 * AxoHologram, the warning when AxoHologram is absent, and message languages chosen per player
 * with fallbacks. Each test loads the named plug-in beside AxoDTC, or none, and matches printed
 * lines.
 */
package org.bralevan.axodtc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Jobs 22 to 24: PlaceholderAPI, AxoHologram and languages. */
class IntegrationsTest extends PluginTestBase {

    @Test
    void placeholdersAnswerAndMessagesToPlayersPassThroughPlaceholderApi() throws Exception {
        // The overridden list-empty text holds a placeholder, so seeing 1200 in Steve's message
        // shows player messages pass through PlaceholderAPI.
        write("lang/en_US.yml", "list-empty: 'Max %axodtc_max_hits%'\n");
        start("PlaceholderAPI");
        assertContains(run("join Steve 10 64 -4", "op Steve", "as Steve axodtc list"), "[Steve] Max 1200");
        run("as Steve axodtc createcore alpha", "axodtc startnow alpha", "wait 0.1", "break Steve 10 64 -4");
        // In order: current core, time 05:00, countdown 0 as none runs, 1199 hits left, 1200 max,
        // core name given as ALPHA resolving to alpha, Steve first with 1 hit, and Nadie for the
        // empty second place.
        assertEquals("alpha 05:00 0 1199 1200 alpha Steve 1 Nadie",
            run("papi Steve %axodtc_current_core% %axodtc_time% %axodtc_countdown% %axodtc_hits% %axodtc_max_hits% "
                + "%axodtc_core_name_(ALPHA)% %axodtc_top1_name_(alpha)% %axodtc_top1_hits_(alpha)% %axodtc_top2_name_(alpha)%"));
    }

    @Test
    void eachCoreHasAHologramWithTheConfiguredLinesAndStyle() throws Exception {
        write("config.yml", QUIET + "hologram:\n  height_offset: 1.5\n  view_distance: 20\n  scale: 2\n  billboard: vertical\n"
            + "  see_through: true\n  lines:\n    - 'Core %name% at {x}'\n");
        start("AxoHologram");
        // The hologram sits at the block centre, 10.50 and -3.50, raised 1.5 above y 64; {x}
        // became 10 and %name% became alpha.
        assertContains(run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha"),
            "[AxoHologram] INFO Hologram axodtc_core_alpha created at world 10.50 65.50 -3.50 with lines [Core alpha at 10]",
            "view distance 20", "scale 2.0", "billboard VERTICAL", "see-through true");
        write("config.yml", read("config.yml").replace("at {x}", "hits %max_hits%").replace("height_offset: 1.5", "height_offset: 3"));
        // Reload applies the new line, with %max_hits% as 1200, and height 3 moves the hologram to
        // y 67.00.
        assertContains(run("axodtc reload"), "Hologram axodtc_core_alpha lines [Core alpha hits 1200]",
            "Hologram axodtc_core_alpha moved to world 10.50 67.00 -3.50");
        assertContains(run("axodtc deletecore alpha"), "Hologram axodtc_core_alpha deleted");
    }

    @Test
    void withoutAxoHologramCreateCoreAnswersUnavailable() throws Exception {
        start();
        assertContains(printed(), "[AxoDTC] WARNING AxoHologram no esta instalado o no esta habilitado.");
        assertContains(run("join Steve 10 64 -4", "op Steve", "as Steve axodtc createcore alpha"),
            "[Steve] [AxoDTC] AxoHologram is not available: alpha will have no hologram.");
    }

    @Test
    void messagesFollowTheSendersLanguageWithFallbacks() throws Exception {
        // fr_FR defines just these two keys.
        write("lang/fr_FR.yml", "prefix: '[FR] '\nno-permission: '%prefix%Non.'\n");
        start();
        // The client locale fr_CA is matched to fr_FR by its language.
        run("join Alex 0 64 0", "locale Alex fr_CA");
        assertContains(run("as Alex axodtc list"), "[Alex] [FR] Non.");
        assertContains(run("as Alex axodtc language"), "[Alex] [FR] Your language: fr_FR.");
        // A key missing from fr_FR falls back to en_US, with a warning.
        assertContains(printed(), "[AxoDTC] WARNING Traduccion faltante 'language-current' en fr_FR. Se usa fallback en_US.");
        // No ja_JP file exists, and the Spanish text is used.
        assertContains(run("locale Alex ja_JP", "as Alex axodtc list"), "[Alex] [AxoDTC] No tienes permiso.");
        // An explicit choice of en beats the client locale fr_FR.
        assertContains(run("as Alex axodtc language en", "locale Alex fr_FR", "as Alex axodtc list"), "[Alex] [AxoDTC] You do not have permission.");
    }
}
