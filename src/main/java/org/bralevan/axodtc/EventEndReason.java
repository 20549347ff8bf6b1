/*
 * Lists the three ways an event can end: cancelled, won or timed out.
 */
package org.bralevan.axodtc;

public enum EventEndReason {
	CANCELLED,
	WIN,
	TIMEOUT
}
