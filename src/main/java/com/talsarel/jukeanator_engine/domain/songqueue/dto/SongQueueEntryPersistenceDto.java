/*
 * Serializable flat record of one queue entry: user, album and song ids, song path, priority and
 * queue time.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.dto;

import java.io.Serializable;
import java.time.Instant;

public record SongQueueEntryPersistenceDto(
        String username,
        Integer albumId,
        Integer songId,
        String songPath,
        Integer priority,
        Instant queuedAtTime) implements Serializable {

}
