package com.talsarel.jukeanator_engine.domain.songqueue.dto;

/**
 * DTO representing the eligibility status of a song.
 */
public record SongEligibilityDto(
        Integer locationId,
        Integer albumId,
        Integer songId,
        String ineligibleReason) {
}
