/*
 * Returns a token with the signed-in user's email and role.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record AuthResponse(
		String token,
		String emailAddress,
		String role) {
}
