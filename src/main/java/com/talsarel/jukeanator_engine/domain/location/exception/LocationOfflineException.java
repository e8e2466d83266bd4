/*
 * Unchecked exception whose message names the offline location id; a null id is printed as null.
 */
package com.talsarel.jukeanator_engine.domain.location.exception;

/**
 * Thrown when a location is offline.
 */
public class LocationOfflineException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LocationOfflineException(Integer locationId) {
		super("Location is offline: " + locationId);
	}
}
