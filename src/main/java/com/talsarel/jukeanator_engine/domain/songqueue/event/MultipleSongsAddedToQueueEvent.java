package com.talsarel.jukeanator_engine.domain.songqueue.event;

import com.talsarel.jukeanator_engine.domain.songqueue.dto.SongQueueEntryDto;

import java.util.List;

/**
 * Event indicating that multiple songs were added to the song queue.
 */
public record MultipleSongsAddedToQueueEvent(List<SongQueueEntryDto> queueEntries) implements SongQueueEvent {

}
