/*
 * Carries no data; it is one of the four SongQueueEvent types.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.event;

public record SongQueueEmptyEvent() implements SongQueueEvent {

}
