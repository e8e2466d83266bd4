package com.talsarel.jukeanator_engine.domain.user.service;

import com.talsarel.jukeanator_engine.domain.user.dto.CreditPackageDto;

import java.util.List;

/**
 * Resolves the configured credit pricing.
 */
public interface PricingService {

    /**
     * Resolve the pricing configuration for a machine.
     *
     * @param machineId the machine whose pricing is wanted.
     *
     * @return the resolved {@link PricingConfig}.
     */
    PricingConfig resolvePricingConfig(Integer machineId);

    /**
     * Resolve the Add Funds credit packages for a machine.
     *
     * @param machineId the machine whose purchasable packages are wanted.
     *
     * @return the {@link CreditPackageDto} list to offer.
     */
    List<CreditPackageDto> resolveCreditPackages(Integer machineId);
}
