/*
 * Event record carrying a registered location's id and name.
 */
package com.talsarel.jukeanator_engine.domain.location.event;

public record LocationRegisteredEvent(Integer locationId, String name) {}
