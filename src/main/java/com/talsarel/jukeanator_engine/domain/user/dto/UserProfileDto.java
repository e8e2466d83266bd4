package com.talsarel.jukeanator_engine.domain.user.dto;

import java.util.List;

/** Profile data for a user, including balances across locations. */
public record UserProfileDto(
		Integer id,
		String firstName,
		String lastName,
		String emailAddress,
		List<LocationBalanceDto> balances) {
}
