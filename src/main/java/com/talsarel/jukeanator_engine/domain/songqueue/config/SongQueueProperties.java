/*
 * Holds the song-queue settings as a mutable bean that Spring Boot fills through its setters, each
 * field keeping its default when its key is absent. The explicit-song hours are a begin and end
 * hour pair stored separately. The class itself never compares them or checks their range.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * {@code song-queue.*} settings: the queue at startup, how often a song or an artist may play, and
 * the hours explicit songs may be queued in. Each one is a setting of ApplicationSettingsCatalog.
 */
@ConfigurationProperties(prefix = "song-queue")
public class SongQueueProperties {

    private boolean resetQueueAtStartup = false;
    /**
     * Defaults to five songs; any int, including zero or a negative one, is stored.
     */
    private int minimumNumberSongsToKeepInQueue = 5;
    /**
     * 60 minutes, that is one hour, between plays of the same song by default.
     */
    private int minimumMinutesBetweenSongPlays = 60;
    /**
     * At most two plays in a row by one artist by default.
     */
    private int maximumConsecutiveSongPlaysByArtist = 2;
    /**
     * True by default; the begin and end hours are kept whatever this flag holds.
     */
    private boolean allowExplicitSongsAtAllTimes = true;
    /** Hour of day, 0..23. */
    private int allowExplicitSongsBegin = 21;
    /** Hour of day, 0..23. */
    private int allowExplicitSongsEnd = 5;

    public boolean isResetQueueAtStartup() {
        return resetQueueAtStartup;
    }

    public void setResetQueueAtStartup(boolean resetQueueAtStartup) {
        this.resetQueueAtStartup = resetQueueAtStartup;
    }

    public int getMinimumNumberSongsToKeepInQueue() {
        return minimumNumberSongsToKeepInQueue;
    }

    public void setMinimumNumberSongsToKeepInQueue(int minimumNumberSongsToKeepInQueue) {
        this.minimumNumberSongsToKeepInQueue = minimumNumberSongsToKeepInQueue;
    }

    public int getMinimumMinutesBetweenSongPlays() {
        return minimumMinutesBetweenSongPlays;
    }

    public void setMinimumMinutesBetweenSongPlays(int minimumMinutesBetweenSongPlays) {
        this.minimumMinutesBetweenSongPlays = minimumMinutesBetweenSongPlays;
    }

    public int getMaximumConsecutiveSongPlaysByArtist() {
        return maximumConsecutiveSongPlaysByArtist;
    }

    public void setMaximumConsecutiveSongPlaysByArtist(int maximumConsecutiveSongPlaysByArtist) {
        this.maximumConsecutiveSongPlaysByArtist = maximumConsecutiveSongPlaysByArtist;
    }

    public boolean isAllowExplicitSongsAtAllTimes() {
        return allowExplicitSongsAtAllTimes;
    }

    public void setAllowExplicitSongsAtAllTimes(boolean allowExplicitSongsAtAllTimes) {
        this.allowExplicitSongsAtAllTimes = allowExplicitSongsAtAllTimes;
    }

    public int getAllowExplicitSongsBegin() {
        return allowExplicitSongsBegin;
    }

    /**
     * Stores any int; values outside 0..23 are not rejected here.
     */
    public void setAllowExplicitSongsBegin(int allowExplicitSongsBegin) {
        this.allowExplicitSongsBegin = allowExplicitSongsBegin;
    }

    public int getAllowExplicitSongsEnd() {
        return allowExplicitSongsEnd;
    }

    public void setAllowExplicitSongsEnd(int allowExplicitSongsEnd) {
        this.allowExplicitSongsEnd = allowExplicitSongsEnd;
    }
}
