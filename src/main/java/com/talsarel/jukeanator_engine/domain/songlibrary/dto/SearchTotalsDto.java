/*
 * Three primitive, non-null counts of artists, albums and songs, held as an immutable record.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

public record SearchTotalsDto
(
    int numArtists,
    int numAlbums,
    int numSongs
) {}
