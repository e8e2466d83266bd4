/*
 * Library event that identifies an album by its ID together with a location ID.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.event;

public record AlbumMetadataChangedEvent
(
    Integer locationId,
    Integer albumId
) implements SongLibraryEvent {}
