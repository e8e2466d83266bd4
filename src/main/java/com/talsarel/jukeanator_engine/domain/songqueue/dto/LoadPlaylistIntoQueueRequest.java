/*
 * Immutable request naming a user, playlist filename and priority.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.dto;

public record LoadPlaylistIntoQueueRequest(String username, String filename, Integer priority) {

    /**
     * Leaves priority null when omitted.
     */
    public LoadPlaylistIntoQueueRequest(String username, String filename) {
        this(username, filename, null);
    }

}
