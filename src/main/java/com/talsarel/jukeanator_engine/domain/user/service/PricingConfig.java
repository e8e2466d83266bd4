package com.talsarel.jukeanator_engine.domain.user.service;

/**
 * The credit pricing settings.
 *
 * @param priorityCostMultiplier the cost multiplier for a song played with
 * priority.
 * @param creditsPerDollar credits a dollar is worth on the cash rate.
 * @param fiveDollarBonusCredits the bonus credits at the $5 / $15 boundary.
 * @param tenDollarBonusCredits the bonus credits at the $10 / $20 boundary.
 * @param webCostMultiplier the credit cost of a song on the Web/Mobile UI.
 * @param displayCurrencyForCost whether the credit cost of a song is displayed
 * as dollar currency.
 */
public record PricingConfig(int priorityCostMultiplier,
                            int creditsPerDollar, int fiveDollarBonusCredits, int tenDollarBonusCredits,
                            int webCostMultiplier, boolean displayCurrencyForCost) {

}
