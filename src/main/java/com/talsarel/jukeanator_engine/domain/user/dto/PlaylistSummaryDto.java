package com.talsarel.jukeanator_engine.domain.user.dto;

/**
 * Summary used for playlist listings; songCount is a plain count of entries.
 */
public record PlaylistSummaryDto(
		String name,
		int songCount,
		/** Album of the first song; may be null. */
		Integer firstSongAlbumId) {
}
