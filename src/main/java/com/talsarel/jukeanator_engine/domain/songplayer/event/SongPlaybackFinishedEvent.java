package com.talsarel.jukeanator_engine.domain.songplayer.event;

/**
 * Carries no data; its type alone signals that a song has finished playing.
 */
public record SongPlaybackFinishedEvent() {
}
