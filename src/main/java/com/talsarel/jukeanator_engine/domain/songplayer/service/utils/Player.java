package com.talsarel.jukeanator_engine.domain.songplayer.service.utils;

import com.talsarel.jukeanator_engine.domain.songplayer.dto.SongPlayerStatus;

import java.util.function.Consumer;

/**
 * Interface for a Common Audio Player Interface.
 */
public interface Player {

    /**
     * Plays the song with the given file path as the source
     *
     * @param path the path of the song media to play
     * @return true if playback was started
     */
    boolean playSongMedia(String path);

    /**
     * Gets the status of the player.
     *
     * @return the current player status
     */
    SongPlayerStatus getStatus();

    /**
     * Gets the currently playing song's elapsed play time in seconds.
     *
     * @return the elapsed play time in seconds
     */
    long getElapsedSeconds();

    /**
     * Gets the currently playing song's total length in seconds.
     *
     * @return the total length in seconds
     */
    long getTotalLengthSeconds();

    /**
     * Gets the volume of the player as a percentage from 0 to 100.
     * 
     * @return the volume where 0 is muted and 100 is max volume
     */
    int getVolume();

    /**
     * Sets the volume of the player as a percentage from 0 to 100.
     * 
     * @param vol where 0 is muted and 100 is max volume
     */
    void setVolume(int vol);

    /**
     * Pauses the player.
     */
    void pause();

    /**
     * Stops the player.
     */
    void stop();

    /**
     * Cleans up any resources associated with the player.
     */
    void release();

    /**
     * Sets the callback to be called when the song finishes playing.
     *
     * @param onFinished callback function with no arguments and no return value.
     */
    void setOnFinished(Runnable onFinished);

    /**
     * Sets a callback to be called when a song fails during playback.
     * 
     * @param onPlaybackFailed function with a string argument (error message) and
     *                         no return value.
     */
    default void setOnPlaybackFailed(Consumer<String> onPlaybackFailed) {
        // no-op
    }
}
