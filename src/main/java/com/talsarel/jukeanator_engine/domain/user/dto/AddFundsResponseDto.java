/*
 * Result of adding funds: the new balance, credits and bonus granted, payment details and
 * location.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

import java.time.Instant;

public record AddFundsResponseDto(
		Integer numCredits,
		int creditsAdded,
		int bonusCreditsAdded,
		String paymentSource,
		String transactionId,
		Instant timestamp,
		Integer locationId,
		String locationName) {
}
