/*
 * Immutable position fix of primitive fields: coordinates, accuracy in meters, millisecond
 * timestamp and a simulated flag.
 */
package com.talsarel.jukeanator_engine.domain.location.model;

public record GeoPosition(double latitude,
						  double longitude,
						  double accuracyMeters,
						  long timestampMillis,
						  boolean simulated) {}
