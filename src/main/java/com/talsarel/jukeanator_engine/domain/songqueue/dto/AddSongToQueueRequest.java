/*
 * Immutable request naming a user, album, song, priority and priorityPlay flag.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.dto;

public record AddSongToQueueRequest(String username, Integer albumId,
        Integer songId, Integer priority, boolean priorityPlay) {

}
