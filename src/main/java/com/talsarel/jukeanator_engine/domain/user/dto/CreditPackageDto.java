package com.talsarel.jukeanator_engine.domain.user.dto;

import java.math.BigDecimal;

/**
 * Immutable package view built either from configuration or from the built-in defaults.
 */
public record CreditPackageDto(
		String id,
		int credits,
		int bonusCredits,
		BigDecimal priceUsd,
		/** Optional badge label; null when none. */
		String badge) {
}
