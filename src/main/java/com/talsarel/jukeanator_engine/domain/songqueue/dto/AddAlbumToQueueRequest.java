/*
 * Immutable request carrying a username, album id and priority for queueing.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.dto;

public record AddAlbumToQueueRequest(String username, Integer albumId, Integer priority) {
}
