package com.talsarel.jukeanator_engine.domain.location.security;

import java.security.Principal;

/**
 * Lightweight {@link Principal} for Location-authenticated calls. The principal name is the
 * location id.
 */
public record LocationPrincipal(Integer locationId) implements Principal {
  @Override
  public String getName() {
    // A null id gives the name "null", not a null name.
    return String.valueOf(locationId);
  }
}
