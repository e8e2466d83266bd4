/*
 * Turns a pair of request headers into a location-scoped Spring Security authentication before
 * later filters run. A missing, non-numeric or unverified header leaves whatever authentication
 * the context already holds and writes nothing to the response, so rejecting the request is left
 * to later security rules.
 */
package com.talsarel.jukeanator_engine.domain.location.security;

import com.talsarel.jukeanator_engine.domain.location.service.LocationService;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authentication filter for Location calls.
 *
 * <p>Reads the {@code location-id} and {@code location-api-key} headers, lets
 * {@link LocationService} verify the key, and on success installs a ROLE_LOCATION authentication
 * whose principal is the location id. The request always continues down the chain.
 */
public class LocationApiKeyAuthenticationFilter extends OncePerRequestFilter {

  private final LocationService locationService;

  public LocationApiKeyAuthenticationFilter(LocationService locationService) {
    this.locationService = locationService;
  }

  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
      FilterChain filterChain) throws ServletException, IOException {


    String locationIdHeader = request.getHeader("location-id");
    String apiKey = request.getHeader("location-api-key");

    // A header of "12" yields 12, while "abc" or an absent header yields null, and null skips key
    // verification entirely.
    Integer locationId = parseLocationId(locationIdHeader);

    if (locationId != null && apiKey != null
        && locationService.verifyApiKey(locationId, apiKey)) {

      // The three-argument constructor marks the token as authenticated, which
      // LocationAccessPolicy depends on when it checks isAuthenticated and the ROLE_LOCATION
      // authority.
      UsernamePasswordAuthenticationToken auth =
          new UsernamePasswordAuthenticationToken(locationId, null,
              List.of(new SimpleGrantedAuthority("ROLE_LOCATION")));

      SecurityContextHolder.getContext().setAuthentication(auth);

    }

    filterChain.doFilter(request, response);

  }

  /**
   * Whitespace is not trimmed, so " 12" fails parsing and is treated like a missing header.
   */
  private static Integer parseLocationId(String locationIdHeader) {
    if (locationIdHeader == null) {
      return null;
    }

    try {
      return Integer.valueOf(locationIdHeader);
    } catch (NumberFormatException nfe) {
      return null;
    }
  }
}
