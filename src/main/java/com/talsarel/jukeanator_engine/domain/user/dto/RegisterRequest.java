/*
 * Carries the name, email address and password for a new account.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record RegisterRequest(
		String firstName,
		String lastName,
		String emailAddress,
		String password) {
}
