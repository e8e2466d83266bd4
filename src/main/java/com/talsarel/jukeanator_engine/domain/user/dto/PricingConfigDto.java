/*
 * Pricing settings: cost multipliers, credits per dollar, bonus credits, and whether costs show as
 * currency.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

public record PricingConfigDto(
		int priorityCostMultiplier,
		int creditsPerDollar,
		int fiveDollarBonusCredits,
		int tenDollarBonusCredits,
		int webCostMultiplier,
		boolean displayCurrencyForCost) {
}
