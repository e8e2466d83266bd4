package com.talsarel.jukeanator_engine.domain.songplayer.event;

/**
 * Carries no data; its type alone signals that a song has started playing.
 */
public record SongPlaybackStartedEvent() {
}
