/*
 * Immutable holder grouping song, artist and album DTO lists into one value.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

import java.util.List;

public record SearchResultDto
(
    List<SongDto> songs,
    List<ArtistDto> artists,
    List<AlbumDto> albums
) {}
