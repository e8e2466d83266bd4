package com.talsarel.jukeanator_engine.domain.user.dto;

/** User's credit balance at a specific location. */
public record LocationBalanceDto(Integer locationId, String locationName, int numCredits) {
}
