/*
 * Carries a location id together with its api key and name.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record ProvisionedLocationDto(Integer locationId, String apiKey, String name) {}
