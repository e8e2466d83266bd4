/*
 * Pairs a location id, which may be null, with a credit count.
 */
package com.talsarel.jukeanator_engine.web.event;

public record CreditsMessage(Integer locationId, int numCredits) {}
