/*
 * Immutable triple of a location's id, name and logo name.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record OwnLocationDto(Integer locationId, String name, String logoName) {}
