package com.talsarel.jukeanator_engine.domain.location.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Root wrapper holding a list of locations.
 */
public record LocationRootDto(List<LocationDto> locations) implements Serializable {}
