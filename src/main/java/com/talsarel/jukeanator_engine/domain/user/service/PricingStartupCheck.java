package com.talsarel.jukeanator_engine.domain.user.service;

import com.talsarel.jukeanator_engine.domain.user.dto.CreditPackageDto;
import com.talsarel.jukeanator_engine.ui.config.JukeANatorUserInterfaceProperties;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

/**
 * Startup check for the Add Funds pricing configuration: analyzes every
 * configured credit package against the card-reader prices and the
 * credits-per-dollar / credit-card-cost configuration.
 *
 * <p>For each configured package the check reports the credits bought and the
 * per-song price (package price divided by the songs it buys at the
 * configured Web/Mobile UI song cost). It warns when a package leaves credits
 * that cannot buy a song, or cannot buy even one song. For each card-reader
 * price ($5 / $10 / $15 / $20) it reports the per-song price, and it warns
 * when the cheapest web package does not cost more per song than the most
 * expensive card-reader charge, or when the credit-card cost multiplier is
 * below 1.
 *
 * <p>Warnings are logged, never thrown, so startup is not blocked.
 */
public class PricingStartupCheck implements ApplicationRunner {

    /**
     * The report lines go through this logger; analyze itself never logs.
     */
    private static final Logger log = LoggerFactory.getLogger(PricingStartupCheck.class);

    /** The JukeANator User Interface properties (the pricing setup under analysis). */
    private final JukeANatorUserInterfaceProperties userInterfaceProperties;

    /** The configured Add Funds packages. */
    private final List<CreditPackageDto> creditPackages;

    /**
     * Constructor.
     *
     * @param userInterfaceProperties the JukeANator User Interface properties.
     * @param creditPackages the Add Funds packages to analyze.
     */
    public PricingStartupCheck(JukeANatorUserInterfaceProperties userInterfaceProperties,
            List<CreditPackageDto> creditPackages) {
        this.userInterfaceProperties = userInterfaceProperties;
        this.creditPackages = creditPackages;
    }

    /**
     * The card-reader pricing inputs, when credit card processing is enabled.
     *
     * @param creditsPerDollar the credits a dollar is worth on the cash rate.
     *
     * @param fiveDollarBonus the bonus credits at the $5 / $15 boundary.
     *
     * @param tenDollarBonus the bonus credits at the $10 / $20 boundary.
     *
     * @param creditCardCostMultiplier the multiplier the cash-rate credits a card
     *                                 charge buys are divided by.
     */
    public record CardPricing(int creditsPerDollar, int fiveDollarBonus,
                              int tenDollarBonus, BigDecimal creditCardCostMultiplier) {
    }

    /**
     * The result of analyzing a pricing configuration: the notes to log at
     * INFO and the problems to log at WARN.
     *
     * @param info the package and card-reader pricing notes (INFO).
     *
     * @param warnings the problems to report (WARN).
     */
    public record Report(List<String> info, List<String> warnings) {
    }

    /**
     * Log the startup pricing report built from the injected configuration.
     *
     * @param args the startup arguments (unused).
     */
    @Override
    public void run(ApplicationArguments args) {
        final JukeANatorUserInterfaceProperties ui = userInterfaceProperties;
        final int webSongCost = ui.getWebCostMultiplier();

        // A null CardPricing tells analyze to skip every card-reader check.
        final CardPricing card = ui.isEnableCreditCardProcessing()
            ? new CardPricing(
                ui.getCreditsPerDollar(),
                ui.getFiveDollarBonusCredits(),
                ui.getTenDollarBonusCredits(),
                ui.getCreditCardCostMultiplier())
            : null;

        // Info lines are logged before warnings, each group in the order it was built.
        final Report report = analyze(this.creditPackages, webSongCost, card);
        report.info().forEach(log::info);
        report.warnings().forEach(log::warn);
    }

    /**
     * Analyze a pricing configuration (pure — no logging).
     *
     * @param packages the Add Funds packages.
     *
     * @param webSongCost {@link JukeANatorUserInterfaceProperties#getWebCostMultiplier()}.
     *
     * @param card the card-reader inputs, or null when credit card processing is
     *             disabled (the card-reader checks are then skipped).
     *
     * @return the report of notes and warnings.
     */
    public static Report analyze(List<CreditPackageDto> packages,
                                 int webSongCost,
                                 CardPricing card) {
        final List<String> info = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();

        // The web package with the lowest price per song:
        CreditPackageDto cheapestWebPackage = null;
        BigDecimal cheapestWebPerSong = null;

        // 1. For the configured packages, check that they buy whole songs:
        for (final CreditPackageDto pkg : packages) {
            // Bonus credits count toward songs the same as paid credits.
            final int totalCredits = pkg.credits() + pkg.bonusCredits();
            // A web song cost of 0 or less counts as zero songs, so the package is reported as
            // buying none and no division by zero happens.
            final int songs = webSongCost > 0 ? totalCredits / webSongCost : 0;
            final int leftover = webSongCost > 0 ? totalCredits % webSongCost : 0;

            // For example, 28 total credits at 3 per song buys 9 songs and leaves 1 credit over.
            if (leftover != 0) {
                warnings.add(String.format(
                    "Add Funds package %s: %d credits leaves %d credit(s) that cannot buy a song (a song costs %d credits on the Web/Mobile UI). Use a total that divides evenly by %d.",
                    pkg.id(), totalCredits, leftover, webSongCost, webSongCost));
            }

            // Warn when the package cannot buy a song and continue:
            if (songs == 0) {
                warnings.add(String.format(
                    "Add Funds package %s: %d credits does not buy a single song.",
                    pkg.id(), totalCredits));
                // A package with no songs is left out of the per-song comparison, since perSong
                // would divide by zero.
                continue;
            }

            final BigDecimal perSong = perSong(pkg.priceUsd(), songs);
            info.add(String.format(
                "Add Funds package %s: %s for %d credits = %d songs, %s per song",
                pkg.id(), dollars(pkg.priceUsd()), totalCredits, songs, dollars(perSong)));

            // A strict comparison keeps the earliest package when two packages tie.
            if ((cheapestWebPerSong == null)
                    || perSong.compareTo(cheapestWebPerSong) < 0) {
                cheapestWebPerSong = perSong;
                cheapestWebPackage = pkg;
            }
        }

        // 2. The card reader checks:
        if (card != null) {
            // A multiplier below 1 makes card-reader charges cheaper than cash:
            if (card.creditCardCostMultiplier().compareTo(BigDecimal.ONE) < 0) {
                warnings.add(String.format(
                    "credit-card-cost-multiplier is %s, below 1, so the card reader is cheaper than cash.",
                    card.creditCardCostMultiplier().toPlainString()));
            }

            // The card-reader charge with the highest price per song:
            int dearestCardDollars = 0;
            BigDecimal dearestCardPerSong = null;

            // Here the card credits are treated as songs directly, unlike the web packages, which
            // are divided by webSongCost.
            for (final int dollars : KioskCreditMath.CARD_READER_PRICE_DOLLARS) {
                final int songs = KioskCreditMath.creditCardCreditsFor(
                    dollars, card.creditsPerDollar(), card.fiveDollarBonus(),
                    card.tenDollarBonus(), card.creditCardCostMultiplier());

                // Only a non-positive cash total can give 0 here, because CEILING rounds any
                // positive quotient up to at least 1.
                if (songs == 0) {
                    warnings.add(String.format("Card reader $%d buys no songs.", dollars));
                    continue;
                }

                final BigDecimal perSong = perSong(BigDecimal.valueOf(dollars), songs);

                info.add(String.format(
                    "Card reader $%d: %d songs, %s per song",
                    dollars, songs, dollars(perSong)));

                // A strict comparison keeps the lowest dollar amount when several charges tie for
                // the highest price.
                if ((dearestCardPerSong == null)
                        || perSong.compareTo(dearestCardPerSong) > 0) {
                    dearestCardPerSong = perSong;
                    dearestCardDollars = dollars;
                }
            }

            // Every web package should cost more per song than any card-reader charge:
            if ((cheapestWebPerSong != null) && (dearestCardPerSong != null)
                    && (cheapestWebPerSong.compareTo(dearestCardPerSong) <= 0)) {
                warnings.add(String.format(
                    "Add Funds package %s costs %s per song, which is not more than the card reader's %s per song (the $%d button). "
                        + "Web payments carry higher fees, so every web package should cost more per song than the card reader.",
                    cheapestWebPackage.id(),
                    dollars(cheapestWebPerSong),
                    dollars(dearestCardPerSong),
                    dearestCardDollars));
            }
        }

        // The lists are copied so the report cannot be modified by the caller.
        return new Report(List.copyOf(info), List.copyOf(warnings));
    }

    /**
     * @param price a charge price in USD.
     *
     * @param songs the songs bought.
     *
     * @return the per-song price of that charge.
     */
    private static BigDecimal perSong(BigDecimal price, int songs) {
        // A scale of 4 keeps sub-cent precision for the comparisons; display rounds to cents
        // separately.
        return price.divide(BigDecimal.valueOf(songs), 4, RoundingMode.HALF_UP);
    }

    /** A money amount as USD to two decimals, e.g. "$14.00". */
    private static String dollars(BigDecimal amount) {
        // For example, 0.58335 is shown as "$0.58".
        return "$" + amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
