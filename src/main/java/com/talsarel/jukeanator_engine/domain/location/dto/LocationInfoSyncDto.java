package com.talsarel.jukeanator_engine.domain.location.dto;

import java.io.Serializable;

/**
 * Synced location info: name, position, logo and the geo-fence flag.
 */
public record LocationInfoSyncDto(String name,
								  Double latitude,
								  Double longitude,
								  String logoName,
								  Boolean geoFenced) implements Serializable {}
