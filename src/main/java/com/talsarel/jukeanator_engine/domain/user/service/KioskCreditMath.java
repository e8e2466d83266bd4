package com.talsarel.jukeanator_engine.domain.user.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * The per-dollar credit progression used for kiosk inserted payments and
 * terminal card-reader charges.
 *
 * <p>Each dollar grants {@code creditsPerDollar} credits, with milestone
 * bonuses at $5 / $15 ({@code fiveDollarBonus}) and $10 / $20
 * ({@code tenDollarBonus}). At $10 and $20 the running total is capped, so
 * (with positive bonuses) the earlier $5 / $15 bonus is replaced rather than
 * added to:
 * <ul>
 *   <li>1-4 &rarr; {@code n * creditsPerDollar}</li>
 *   <li>5-9 &rarr; {@code n * creditsPerDollar + fiveDollarBonus}</li>
 *   <li>10-14 &rarr; {@code n * creditsPerDollar + tenDollarBonus}</li>
 *   <li>15-19 &rarr; {@code n * creditsPerDollar + tenDollarBonus + fiveDollarBonus}</li>
 *   <li>20 &rarr; {@code 20 * creditsPerDollar + 2 * tenDollarBonus}</li>
 * </ul>
 *
 * <p>To illustrate: with 15 credits per dollar and 15-credit bonuses,
 * 5 dollars grant 90 credits (5 * 15 + 15).
 */
public final class KioskCreditMath {

    /**
     * The terminal card-reader charge amounts, in whole dollars.
     */
    public static final List<Integer> CARD_READER_PRICE_DOLLARS = List.of(5, 10, 15, 20);

    /**
     * Private constructor for a utility class.
     */
    private KioskCreditMath() {
    }
    
    /**
     * Add the credits for a single dollar on the $1-$20 step ladder,
     * applying the $5 / $15 and $10 / $20 milestone bonuses.
     *
     * <p>At $10 and $20 the total is capped at
     * {@code 10 * creditsPerDollar + tenDollarBonus} and
     * {@code 20 * creditsPerDollar + 2 * tenDollarBonus} respectively.
     *
     * @param credits the running credit total to extend.
     * @param dollarCount the 1-based dollar count just reached (1-20).
     * @param creditsPerDollar the base credits per dollar.
     * @param fiveDollarBonus bonus credits awarded at the $5 / $15 boundaries.
     * @param tenDollarBonus bonus credits awarded at the $10 / $20 boundaries.
     *
     * @return the credit total extended by one dollar plus any milestone bonus.
     */
    public static int addTierDollar(int credits,
                                    int dollarCount,
                                    int creditsPerDollar,
                                    int fiveDollarBonus,
                                    int tenDollarBonus) {
        // The base credits are added before any milestone bonus, so dollar 5 with 15 per dollar
        // and a 15 bonus goes from 60 to 75 and then to 90.
        credits += creditsPerDollar;

        // Only the exact counts 5, 10, 15 and 20 carry a bonus; every other count adds the base
        // credits alone.
        if (dollarCount == 5) {
            credits += fiveDollarBonus;
        } else if (dollarCount == 10) {
            credits += tenDollarBonus;
            // With positive bonuses, the $5 bonus is already in the total by this point, so the
            // total is reset to 10 * creditsPerDollar + tenDollarBonus. For example, with 15 per
            // dollar and 15 bonuses, 165 becomes 165 (150 + 15), replacing the $5 bonus.
            if (credits > creditsPerDollar * 10) { // cap at the $10 milestone
                credits = (creditsPerDollar * 10) + tenDollarBonus;
            }
        } else if (dollarCount == 15) {
            // The $15 bonus stacks on top of the capped $10 total.
            credits += fiveDollarBonus;
        } else if (dollarCount == 20) {
            credits += tenDollarBonus;
            // The total is capped at 20 * creditsPerDollar + 2 * tenDollarBonus, which drops the
            // $15 bonus. For example, with 15 per dollar and 15 bonuses, 330 becomes 330 (300 +
            // 30).
            if (credits > (creditsPerDollar * 20) + (2 * tenDollarBonus)) { // cap at the $20 milestone
                credits = (creditsPerDollar * 20) + (2 * tenDollarBonus);
            }
        }

        return credits;
    }

    /**
     * The cash-rate credits for a charge of {@code dollars}: the
     * per-dollar progression with the milestone bonuses applied for every
     * dollar {@code 1..dollars}.
     *
     * @param dollars the whole-dollar charge (1-20).
     * @param creditsPerDollar the base credits per dollar.
     * @param fiveDollarBonus bonus credits awarded at the $5 / $15 boundaries.
     * @param tenDollarBonus bonus credits awarded at the $10 / $20 boundaries.
     *
     * @return the cash-rate credits for the charge.
     */
    public static int cashCreditsFor(int dollars,
                                     int creditsPerDollar,
                                     int fiveDollarBonus,
                                     int tenDollarBonus) {
        // A dollars value of 0 or less skips the loop and yields 0 credits.
        int credits = 0;

        // Each dollar is applied in order, because the caps at 10 and 20 depend on the bonuses
        // already added.
        for (int dollarCount = 1; dollarCount <= dollars; dollarCount++) {
            credits = addTierDollar(
                credits,
                dollarCount,
                creditsPerDollar,
                fiveDollarBonus,
                tenDollarBonus);
        }

        return credits;
    }

    /**
     * Validate the configured credit-card cost multiplier — a strictly
     * positive number. It divides card credits, so 0 would be a division by
     * zero and a negative value would produce negative credits.
     *
     * @param multiplier the configured {@code credit-card-cost-multiplier}.
     *
     * @return the multiplier if it is strictly positive.
     *
     * @throws IllegalArgumentException if the multiplier is missing, zero, or
     *         negative.
     */
    public static BigDecimal requireValidCreditCardCostMultiplier(BigDecimal multiplier) {
        // Zero is rejected because the multiplier becomes a divisor in toCreditCardCredits.
        if (multiplier == null || multiplier.signum() <= 0) {
            throw new IllegalArgumentException(
                "user-interface.credit-card-cost-multiplier must be greater than 0, but was " + multiplier);
        }

        return multiplier;
    }

    /**
     * The credits granted for a credit-card charge: the cash-rate amount
     * divided by the credit-card cost multiplier, rounded up.
     *
     * @param cashRateCredits the cash-rate credits for the charge, from
     *                        {@link #cashCreditsFor} or {@link #addTierDollar}.
     * @param creditCardCostMultiplier the multiplier the cash-rate credits are
     *                        divided by, greater than 0.
     *
     * @return the whole credits the card charge is worth.
     */
    public static int toCreditCardCredits(int cashRateCredits, BigDecimal creditCardCostMultiplier) {
        // Rounding is CEILING, so a fraction favors the customer; for example, 90 credits divided
        // by 1.5 gives 60, and 91 divided by 1.5 gives 61. intValueExact throws if the quotient
        // does not fit in an int.
        return BigDecimal.valueOf(cashRateCredits)
            .divide(creditCardCostMultiplier, 0, RoundingMode.CEILING)
            .intValueExact();
    }

    /**
     * The credits a credit-card charge of {@code dollars} is worth:
     * {@link #toCreditCardCredits} applied to {@link #cashCreditsFor}.
     *
     * @param dollars the whole-dollar charge (1-20).
     * @param creditsPerDollar {@link #cashCreditsFor}.
     * @param fiveDollarBonus {@link #cashCreditsFor}.
     * @param tenDollarBonus {@link #cashCreditsFor}.
     * @param creditCardCostMultiplier the multiplier, greater than 0.
     *
     * @return the credits the card charge is worth.
     */
    public static int creditCardCreditsFor(int dollars,
                                           int creditsPerDollar,
                                           int fiveDollarBonus,
                                           int tenDollarBonus,
                                           BigDecimal creditCardCostMultiplier) {
        // The multiplier is not validated here; it should have passed
        // requireValidCreditCardCostMultiplier first.
        return toCreditCardCredits(
            cashCreditsFor(dollars, creditsPerDollar, fiveDollarBonus, tenDollarBonus),
            creditCardCostMultiplier);
    }
}
