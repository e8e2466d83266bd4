/*
 * Request fields for a new location: a name and boxed coordinates that may be null.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record RegisterLocationRequest(String name, Double latitude, Double longitude) {}
