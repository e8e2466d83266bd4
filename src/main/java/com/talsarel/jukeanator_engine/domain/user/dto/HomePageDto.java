/*
 * Home page lists of artists, albums and songs hot at a location, with no per-user data.
 */
package com.talsarel.jukeanator_engine.domain.user.dto;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.AlbumDto;
import com.talsarel.jukeanator_engine.domain.songlibrary.dto.ArtistDto;
import com.talsarel.jukeanator_engine.domain.songlibrary.dto.SongDto;

import java.util.List;

public record HomePageDto(
		List<ArtistDto> artistsHotHere,
		List<AlbumDto> albumsHotHere,
		List<SongDto> songsHotHere) {
}
