/*
 * One user's account at one location, covering credits, play history, playlists, credit usage and
 * add-funds transactions, marked Serializable as a whole.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

import com.talsarel.jukeanator_engine.domain.songqueue.dto.SongIdentifier;

import java.io.Serializable;
import java.util.List;

public record UserLocationAccountDto(
		Integer persistentIdentity,
		Integer locationId,
		int numCredits,
		List<SongIdentifier> songPlayHistory,
		List<PlaylistDto> playlists,
		List<UserSongCreditUsageEntryDto> songCreditUsages,
		List<UserAddFundsTransactionEntryDto> addFundsTransactions) implements Serializable {
}
