package com.talsarel.jukeanator_engine.domain.user.event;

/** Fired whenever the number of credits for a user changes at a location. */
public record UserCreditsChangedEvent(String emailAddress, Integer locationId, int numCredits) {
}
