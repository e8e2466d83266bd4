/*
 * Carries the first and last name to set on a profile.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record UpdateProfileRequest(String firstName, String lastName) {
}
