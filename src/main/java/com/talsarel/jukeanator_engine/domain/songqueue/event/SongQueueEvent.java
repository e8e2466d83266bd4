package com.talsarel.jukeanator_engine.domain.songqueue.event;

/**
 * Sealed interface representing all song queue events.
 */
public sealed interface SongQueueEvent permits
        SongAddedToQueueEvent,
        MultipleSongsAddedToQueueEvent,
        SongQueueChangedEvent,
        SongQueueEmptyEvent {
}
