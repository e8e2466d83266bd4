/*
 * Bundles genre, artist and album lists in one record; the lists are held by reference, so later
 * changes to them show through.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

import java.util.List;

public record LibrarySnapshotDto(List<LibrarySnapshotGenreDto> genres,
								 List<LibrarySnapshotArtistDto> artists,
								 List<LibrarySnapshotAlbumDto> albums) {}
