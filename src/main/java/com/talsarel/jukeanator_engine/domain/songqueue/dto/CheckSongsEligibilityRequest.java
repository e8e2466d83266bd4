package com.talsarel.jukeanator_engine.domain.songqueue.dto;

import java.util.List;

/**
 * Request object for checking the eligibility of songs
 * 
 */
public record CheckSongsEligibilityRequest(List<SongIdentifier> songIdentifiers, Integer priority) {

}
