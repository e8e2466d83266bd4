package com.talsarel.jukeanator_engine.domain.user.event;

import java.time.Instant;

/** Requests that a verification email be sent to the user. */
public record VerificationEmailRequestedEvent(
		String emailAddress,
		String firstName,
		String verificationUrl,
		Instant expiresAt) {
}
