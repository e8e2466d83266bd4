/*
 * Event record holding both the previous and the confirmed location id.
 */
package com.talsarel.jukeanator_engine.domain.location.event;

public record OwnLocationIdChangedEvent(Integer previousLocationId, Integer confirmedLocationId) {}
