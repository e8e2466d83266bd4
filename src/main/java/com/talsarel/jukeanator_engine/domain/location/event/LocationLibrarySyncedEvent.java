/*
 * Event record carrying a location id and its album count as a primitive int.
 */
package com.talsarel.jukeanator_engine.domain.location.event;

public record LocationLibrarySyncedEvent(Integer locationId, int albumCount) {}
