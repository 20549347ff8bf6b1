// Stand-in for the Paper server API (written for AxoDTC, not Paper's code): marks a listener method that handles the event type of its parameter.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    EventPriority priority() default EventPriority.NORMAL;

    /** Skips the handler once an earlier one cancelled the event. */
    boolean ignoreCancelled() default false;
}
