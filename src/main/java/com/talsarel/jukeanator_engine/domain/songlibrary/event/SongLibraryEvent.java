/*
 * Sealed event root that only the three permitted records implement, so switches over it can be
 * exhaustive.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.event;

public sealed interface SongLibraryEvent permits SongStatisticsChangedEvent, ScanFileSystemForSongsEvent, AlbumMetadataChangedEvent {}
