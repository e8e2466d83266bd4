package com.talsarel.jukeanator_engine.domain.songqueue.event;

import com.talsarel.jukeanator_engine.domain.songqueue.dto.SongQueueEntryDto;

import java.util.List;

/**
 * Event published when the song queue content changes.
 */
public record SongQueueChangedEvent(List<SongQueueEntryDto> queuedSongs) implements SongQueueEvent {
}
