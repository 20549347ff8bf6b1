// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): an event that hands its handlers a registrar.
package io.papermc.paper.plugin.lifecycle.event.registrar;

public record ReloadableRegistrarEvent<R>(R registrar) {
}
