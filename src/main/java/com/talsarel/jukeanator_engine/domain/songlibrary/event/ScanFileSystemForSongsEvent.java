/*
 * Library event carrying a scan path plus boxed album and song counts, either of which may be
 * null.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.event;

public record ScanFileSystemForSongsEvent
(
    String scanPath,
    Integer albumCount,
    Integer songCount
) implements SongLibraryEvent {}
