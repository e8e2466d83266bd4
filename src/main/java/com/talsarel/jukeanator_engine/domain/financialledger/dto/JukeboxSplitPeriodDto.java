package com.talsarel.jukeanator_engine.domain.financialledger.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * A jukebox split period of a location: what the jukebox took in from {@code periodStart} to
 * {@code periodEnd} and how it is split between the location and the operator.
 */
public record JukeboxSplitPeriodDto(
		Integer persistentIdentity,
		Integer locationId,
		String jukeboxDisplayName,
		LocalDate periodStart,
		LocalDate periodEnd,
		BigDecimal grossAmount,
		BigDecimal locationShare,
		BigDecimal operatorShare) {
}
