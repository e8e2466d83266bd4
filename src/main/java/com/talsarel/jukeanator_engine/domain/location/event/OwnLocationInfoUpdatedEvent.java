/*
 * Event record holding only the id of the updated location.
 */
package com.talsarel.jukeanator_engine.domain.location.event;

public record OwnLocationInfoUpdatedEvent(Integer locationId) {}
