/*
 * Location update fields; unlike the boxed coordinates, the geo-fence flag is a primitive boolean
 * and cannot be null.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record UpdateLocationInfoRequest(String name,
										Double latitude,
										Double longitude,
										String logoName,
										boolean isGeoFenced) {}
