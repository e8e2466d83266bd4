package com.talsarel.jukeanator_engine.domain.songqueue.event;

import com.talsarel.jukeanator_engine.domain.songqueue.dto.SongQueueEntryDto;

/**
 * Event indicating that a song was added to the song queue.
 */
public record SongAddedToQueueEvent(
        SongQueueEntryDto queueEntry, 
        boolean priorityPlay) implements SongQueueEvent {

}
