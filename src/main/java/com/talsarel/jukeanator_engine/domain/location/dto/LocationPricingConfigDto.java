package com.talsarel.jukeanator_engine.domain.location.dto;

import com.talsarel.jukeanator_engine.domain.user.dto.CreditPackageDto;

import java.io.Serializable;
import java.util.List;

/**
 * Pricing + credit-package configuration of a location.
 */
public record LocationPricingConfigDto(Integer priorityCostMultiplier,
									   Integer creditsPerDollar,
									   Integer fiveDollarBonusCredits,
									   Integer tenDollarBonusCredits,
									   Integer webCostMultiplier,
									   Boolean displayCurrencyForCost,
									   List<CreditPackageDto> creditPackages) implements Serializable {}
