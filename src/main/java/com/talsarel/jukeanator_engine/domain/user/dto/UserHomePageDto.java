/*
 * Signed-in user's home page: recent plays, playlist names, search history and credit count,
 * alongside the hot artists, albums and songs that HomePageDto also carries.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.AlbumDto;
import com.talsarel.jukeanator_engine.domain.songlibrary.dto.ArtistDto;
import com.talsarel.jukeanator_engine.domain.songlibrary.dto.SongDto;

import java.util.List;

public record UserHomePageDto(
		List<SongDto> myRecentPlays,
		List<String> myPlaylists,
		List<ArtistDto> artistsHotHere,
		List<AlbumDto> albumsHotHere,
		List<SongDto> songsHotHere,
		List<String> searchHistory,
		int numCredits) {
}
