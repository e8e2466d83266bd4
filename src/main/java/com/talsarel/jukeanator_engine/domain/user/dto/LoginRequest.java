/*
 * Carries the email address and password submitted to log in.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record LoginRequest(String emailAddress, String password) {
}
