package com.talsarel.jukeanator_engine.domain.location.dto;

/**
 * Summary of a location. {@code privateLocation} flags a location that is not discoverable.
 */
public record LocationSummaryDto(Integer locationId,
								 String name,
								 String logoName,
								 Double latitude,
								 Double longitude,
								 boolean online,
								 boolean privateLocation) {
	
	/**
	 * Convenience constructor for a discoverable (non-private) location.
	 */
	public LocationSummaryDto(Integer locationId, String name, String logoName, Double latitude,
			Double longitude, boolean online) {
		// Always passes false for privateLocation.
		this(locationId, name, logoName, latitude, longitude, online, false);
	}
	
	/**
	 * Returns a copy with only privateLocation changed, since records are immutable.
	 */
	public LocationSummaryDto withPrivateLocation(boolean privateLocation) {
	    return new LocationSummaryDto(this.locationId, this.name, this.logoName,
	                                  this.latitude, this.longitude, this.online, privateLocation);
	}
}
