/*
 * Immutable holder of three primitive counts for artists, albums and songs, which can never be
 * null.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

public record GenreTotalsDto
(
    int numArtists,
    int numAlbums,
    int numSongs
) {}
