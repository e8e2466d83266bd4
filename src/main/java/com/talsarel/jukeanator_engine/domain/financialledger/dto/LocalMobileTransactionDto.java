package com.talsarel.jukeanator_engine.domain.financialledger.dto;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * A mobile purchase recorded at a location: who bought which song for how many votes, at which
 * jukebox and for what amount.
 */
public record LocalMobileTransactionDto(
		Integer persistentIdentity,
		Integer locationId,
		String jukeboxDisplayName,
		String emailAddress,
		String firstName,
		BigDecimal totalAmount,
		String songTitle,
		String artistName,
		int totalVotes,
		Instant purchasedAt) {
}
