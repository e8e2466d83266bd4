package com.talsarel.jukeanator_engine.domain.user.service;

import com.talsarel.jukeanator_engine.domain.user.dto.CreditPackageDto;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The catalog of Add Funds packages: validation and the bundled defaults
 * (a list of {@link CreditPackageDto}).
 */
public final class CreditPackageCatalog {

    /**
     * The bundled package catalog. One package is marked <em>Best Value</em>.
     */
    public static final List<CreditPackageDto> DEFAULT_PACKAGES = List.of(
        new CreditPackageDto("pkg-28", 48, 24, new BigDecimal("28.00"), "Best Value"),
        new CreditPackageDto("pkg-14", 24, 8, new BigDecimal("14.00"), null),
        new CreditPackageDto("pkg-7", 12, 2, new BigDecimal("7.00"), null));

    /**
     * Holds only static members and the shared catalog, so it is never instantiated.
     */
    private CreditPackageCatalog() {
    }

    /**
     * Validate a configured package list: it must be non-empty, every package
     * needs a unique id, a price greater than 0, and at least one credit.
     * Bonus credits may be zero but not negative.
     *
     * @param packages the package list.
     *
     * @return an unmodifiable copy of the validated list.
     *
     * @throws IllegalStateException if the list is empty or any package is
     *                               malformed or duplicated.
     */
    public static List<CreditPackageDto> validate(List<CreditPackageDto> packages) {
        // A null list is rejected with the same message as an empty one, so callers see one
        // failure for "nothing configured".
        if (packages == null || packages.isEmpty()) {
            throw new IllegalStateException("add-funds.packages must list at least one package");
        }

        // Seen ids, used to reject the second occurrence of an id in the list.
        Set<String> ids = new HashSet<>();

        for (CreditPackageDto pkg : packages) {
            String id = pkg.id();

            // A blank id such as "   " is rejected like a null one.
            if ((id == null) || id.isBlank()) {
                throw new IllegalStateException("add-funds.packages: every package needs an id");
            }

            // Set.add returns false for an id already present, so the first duplicate stops
            // validation.
            if (!ids.add(id)) {
                throw new IllegalStateException("add-funds.packages: duplicate package id '" + id + "'");
            }

            // signum compares the value and ignores scale, so "0.00" is rejected as zero.
            if ((pkg.priceUsd() == null) || (pkg.priceUsd().signum() <= 0)) {
                throw new IllegalStateException("add-funds.packages: package '" + id + "' needs a price-usd greater than 0");
            }

            // Zero credits is rejected; bonus credits alone never make a valid package.
            if (pkg.credits() <= 0) {
                throw new IllegalStateException("add-funds.packages: package '" + id + "' needs credits greater than 0");
            }

            if (pkg.bonusCredits() < 0) {
                throw new IllegalStateException("add-funds.packages: package '" + id + "' cannot have negative bonus-credits");
            }
        }

        // The returned copy cannot be modified afterwards by changes to the caller's list.
        return List.copyOf(packages);
    }
}
