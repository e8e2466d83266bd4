/*
 * Library event with no fields, so all of its instances compare equal.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.event;

public record SongStatisticsChangedEvent() implements SongLibraryEvent {}
