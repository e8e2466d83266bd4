/*
 * Serializable record pairing a queue entry with the instant it started.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.dto;

import java.io.Serializable;
import java.time.Instant;

public record SongPlayHistoryEntryDto(
        SongQueueEntryDto entry,
        Instant startedAt) implements Serializable {

}
