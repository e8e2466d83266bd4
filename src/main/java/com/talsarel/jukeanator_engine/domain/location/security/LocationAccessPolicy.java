package com.talsarel.jukeanator_engine.domain.location.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Decides whether a caller may see or act on a Location.
 *
 * <p>A location without an entry in the configured map is <b>public</b>: it is visible to
 * everyone. A location with an entry is private and only visible to authenticated users whose
 * name (compared trimmed and lower-cased) is in its whitelist. Location-scoped devices
 * ({@code ROLE_LOCATION}) and system callers ({@code ROLE_SYSTEM}) always pass.
 *
 * <p>The whitelists are copied and normalized at construction and never change afterwards.
 */
public final class LocationAccessPolicy {

  /**
   * Authority string that lets location-scoped devices bypass the whitelist; must match the role
   * the API-key filter grants.
   */
  private static final String LOCATION_ROLE = "ROLE_LOCATION";

  private final Map<Integer, Set<String>> privateLocations;

  public LocationAccessPolicy(Map<Integer, List<String>> privateLocations) {
    // Null ids are dropped, so a null key never marks a location private; a null or all-blank
    // email list still yields an entry, making that location private to every regular user.
    Map<Integer, Set<String>> normalized = new HashMap<>();
    if (privateLocations != null) {
      privateLocations.forEach((locationId, emails) -> {
        if (locationId != null) {
          normalized.put(locationId, normalizeEmails(emails));
        }
      });
    }
    // Immutable snapshot: later changes to the caller's map or lists cannot alter access
    // decisions.
    this.privateLocations = Map.copyOf(normalized);
  }

  /**
   * @return {@code true} if the location has a whitelist entry (i.e. is private).
   */
  public boolean isPrivate(Integer locationId) {
    return locationId != null && privateLocations.containsKey(locationId);
  }

  /**
   * @return {@code true} if the location is public, or if the current request's caller is allowed
   *         to access it.
   */
  public boolean isAccessibleToCurrentUser(Integer locationId) {
    return isAccessible(locationId, SecurityContextHolder.getContext().getAuthentication());
  }

  /**
   * @return {@code true} if the location is public, or if the given authentication is allowed to
   *         access it.
   */
  public boolean isAccessible(Integer locationId, Authentication authentication) {
    // A null id and an id missing from the map both count as public, so this returns true before
    // any authentication check.
    Set<String> allowed = locationId == null ? null : privateLocations.get(locationId);
    if (allowed == null) {
      // Public location (or unknown id / no whitelist) -> everyone may see and use it.
      return true;
    }
    if (authentication == null) {
      return false;
    }
    // Anonymous tokens can report isAuthenticated() true, so they are rejected by type as well.
    if (authentication instanceof AnonymousAuthenticationToken || !authentication.isAuthenticated()) {
      return false;
    }
    // Location clients and the backend system bypass private-location gating.
    if (hasAuthority(authentication, LOCATION_ROLE) || hasAuthority(authentication, "ROLE_SYSTEM")) {
      return true;
    }
    // A regular user is allowed only if their email is whitelisted for this location.
    String name = authentication.getName();
    return name != null && allowed.contains(name.trim().toLowerCase(Locale.ROOT));
  }

  private static boolean hasAuthority(Authentication authentication, String authority) {
    Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
    return authorities != null && authorities.stream().anyMatch(a -> authority.equals(a.getAuthority()));
  }

  private static Set<String> normalizeEmails(List<String> emails) {

    if (emails == null) {
      return Set.of();
    }

    // Blank entries are skipped so an empty name can never match a whitelist.
    return emails.stream().filter(e -> e != null && !e.isBlank())
        .map(e -> e.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toUnmodifiableSet());
  }
}
