/*
 * Holds the song-player settings as a mutable bean that Spring Boot fills through its setters,
 * each field keeping its default when its key is absent. Timings carry their unit in the name:
 * milliseconds for the IPC timeout, seconds for the stall check. The only getter with logic is
 * getEqualizerBands, which never returns null. No setter checks a range or a list length.
 */
package com.talsarel.jukeanator_engine.domain.songplayer.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * {@code song-player.*} settings: the player program, the volumes, line-in on silence, and the
 * VLC equalizer (a preamp and ten bands, in dB). Each one is a setting of
 * ApplicationSettingsCatalog.
 */
@ConfigurationProperties(prefix = "song-player")
public class SongPlayerProperties {

    /** winamp, vlc or video-vlc. */
    private String playerType = "vlc";
    /**
     * A Windows path; the doubled backslashes are Java escapes for single ones.
     */
    private String winampExePath = "C:\\Program Files (x86)\\Winamp\\winamp.exe";
    /**
     * 5000 ms, that is five seconds.
     */
    private int winampIpcTimeoutMs = 5000;
    private int winampStallSeconds = 30;
    /**
     * Both volumes start at 100. Their range is not enforced here, so any int is stored.
     */
    private int playerVolume = 100;
    private int masterVolume = 100;
    private boolean enableLineInOnSilence = false;
    /** The first audio input whose name contains this text is used. */
    private String preferredMixerName = "Line";
    /**
     * Used by the line-in feature, which is off by default.
     */
    private int lineInVolume = 100;
    private boolean equalizerEnabled = false;
    /**
     * A flat preamp of 0 dB, so enabling the equalizer with the defaults leaves the level
     * unchanged.
     */
    private double equalizerPreamp = 0;
    /**
     * Ten zeros copied into an ArrayList so the default list can be changed element by element.
     * Collections.nCopies alone returns an unmodifiable list.
     */
    private List<Double> equalizerBands = new ArrayList<>(Collections.nCopies(10, 0.0));
    private boolean volumeNormalizationEnabled = false;

    public String getPlayerType() {
        return playerType;
    }

    public void setPlayerType(String playerType) {
        this.playerType = playerType;
    }

    public String getWinampExePath() {
        return winampExePath;
    }

    public void setWinampExePath(String winampExePath) {
        this.winampExePath = winampExePath;
    }

    public int getWinampIpcTimeoutMs() {
        return winampIpcTimeoutMs;
    }

    public void setWinampIpcTimeoutMs(int winampIpcTimeoutMs) {
        this.winampIpcTimeoutMs = winampIpcTimeoutMs;
    }

    public int getWinampStallSeconds() {
        return winampStallSeconds;
    }

    public void setWinampStallSeconds(int winampStallSeconds) {
        this.winampStallSeconds = winampStallSeconds;
    }

    public int getPlayerVolume() {
        return playerVolume;
    }

    public void setPlayerVolume(int playerVolume) {
        this.playerVolume = playerVolume;
    }

    public int getMasterVolume() {
        return masterVolume;
    }

    public void setMasterVolume(int masterVolume) {
        this.masterVolume = masterVolume;
    }

    public boolean isEnableLineInOnSilence() {
        return enableLineInOnSilence;
    }

    public void setEnableLineInOnSilence(boolean enableLineInOnSilence) {
        this.enableLineInOnSilence = enableLineInOnSilence;
    }

    public String getPreferredMixerName() {
        return preferredMixerName;
    }

    public void setPreferredMixerName(String preferredMixerName) {
        this.preferredMixerName = preferredMixerName;
    }

    public int getLineInVolume() {
        return lineInVolume;
    }

    public void setLineInVolume(int lineInVolume) {
        this.lineInVolume = lineInVolume;
    }

    public boolean isEqualizerEnabled() {
        return equalizerEnabled;
    }

    public void setEqualizerEnabled(boolean equalizerEnabled) {
        this.equalizerEnabled = equalizerEnabled;
    }

    public double getEqualizerPreamp() {
        return equalizerPreamp;
    }

    public void setEqualizerPreamp(double equalizerPreamp) {
        this.equalizerPreamp = equalizerPreamp;
    }

    /** The ten band gains; an unset list reads as ten flat bands. */
    public List<Double> getEqualizerBands() {
        // Only a null list (set explicitly) falls back, and the fallback is a fresh unmodifiable
        // nCopies list, so writing into it throws UnsupportedOperationException. Otherwise the
        // live stored list is returned.
        return equalizerBands != null ? equalizerBands : Collections.nCopies(10, 0.0);
    }

    /**
     * Stored as given, so a list of any length, for example five bands, is kept; only null is
     * replaced, and that happens when the getter reads it.
     */
    public void setEqualizerBands(List<Double> equalizerBands) {
        this.equalizerBands = equalizerBands;
    }

    public boolean isVolumeNormalizationEnabled() {
        return volumeNormalizationEnabled;
    }

    public void setVolumeNormalizationEnabled(boolean volumeNormalizationEnabled) {
        this.volumeNormalizationEnabled = volumeNormalizationEnabled;
    }
}
