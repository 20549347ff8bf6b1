// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): a kind of lifecycle event, whose handlers receive an E.
package io.papermc.paper.plugin.lifecycle.event.types;

public final class LifecycleEventType<E> {
}
