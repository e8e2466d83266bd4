package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

import java.util.List;

/**
 * This class represents a genre.
 *
 */
public record GenreDto
(
    Integer genreId,
    String genreName,
    List<Integer> albumIds,
    Integer numPlays
) {}
