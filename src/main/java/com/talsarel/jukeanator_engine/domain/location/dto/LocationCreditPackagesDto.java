package com.talsarel.jukeanator_engine.domain.location.dto;

import com.talsarel.jukeanator_engine.domain.user.dto.CreditPackageDto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Credit packages per location, keyed by that location's id. A missing map reads as empty.
 */
public record LocationCreditPackagesDto(Map<Integer, List<CreditPackageDto>> packagesByLocation)
									implements Serializable {
	
	/**
	 * Never returns null, so callers can iterate without a check.
	 */
	@Override
    public Map<Integer, List<CreditPackageDto>> packagesByLocation() {
		// Map.of() is immutable, so a caller writing into the empty result gets an exception.
		return (this.packagesByLocation == null) ? Map.of() : this.packagesByLocation;
	}
}
