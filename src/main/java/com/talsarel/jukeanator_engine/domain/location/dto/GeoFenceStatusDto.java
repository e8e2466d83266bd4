/*
 * Immutable snapshot of geo-fence settings; latitude and longitude are boxed, so they may be null.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record GeoFenceStatusDto(boolean enforced,
								double radiusMeters,
								double maxAccuracyMeters,
								boolean allowSimulatedPosition,
								Double latitude,
								Double longitude) {}
