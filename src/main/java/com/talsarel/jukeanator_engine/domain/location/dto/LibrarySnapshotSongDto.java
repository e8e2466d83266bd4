/*
 * Immutable song entry holding title and artist name as text; id, track number and play count are
 * boxed and may be null.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record LibrarySnapshotSongDto(Integer sourceSongId,
                                     String title,
                                     String artistName,
                                     Integer trackNumber,
                                     Integer numPlays) {}
