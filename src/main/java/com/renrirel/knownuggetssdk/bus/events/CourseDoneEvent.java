/*
 * Empty marker type with no fields; only its class carries meaning.
 */
package com.renrirel.knownuggetssdk.bus.events;

public class CourseDoneEvent {
}
