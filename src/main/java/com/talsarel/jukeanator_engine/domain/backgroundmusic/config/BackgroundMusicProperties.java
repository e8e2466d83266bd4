/*
 * Holds the background-music settings that Spring binds from the background-music prefix of the
 * packaged defaults and the external application.yml. Each field starts at the value it is
 * initialised to, so a key missing from every file keeps that default. The class is plain getter
 * and setter pairs: nothing here checks the ranges noted on the fields, so an out-of-range value
 * in the file is bound as written.
 */
package com.talsarel.jukeanator_engine.domain.backgroundmusic.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * {@code background-music.*} settings: keeping the queue filled from the background music list,
 * and the smart additions drawn from its artists and albums. Each one is a setting of
 * ApplicationSettingsCatalog.
 */
@ConfigurationProperties(prefix = "background-music")
public class BackgroundMusicProperties {

    /**
     * Off by default, and so are the smart additions below; relaxed binding fills this from
     * background-music.enable-background-music.
     */
    private boolean enableBackgroundMusic = false;
    private boolean enableSmartBackgroundMusicAdditions = false;
    /**
     * Starts at 1; no lower or upper bound is checked here, so zero or a negative number from the
     * file is kept.
     */
    private int smartBackgroundMusicAdditionsFactor = 1;
    /** Hour of day, 0..23. */
    private int smartBackgroundMusicAdditionsBegin = 0;
    /** Hour of day, 0..23. */
    private int smartBackgroundMusicAdditionsEnd = 0;
    /**
     * Starts at 0; like the other ints it is bound as given, with no range check.
     */
    private int smartBackgroundMusicMinPlays = 0;
    /** Percentage, 0..95. */
    private double smartBackgroundMusicFavoriteAlbumsPercentage = 25;
    /**
     * Starts at 0 and has no range check here.
     */
    private int cycleBoundaryHoldback = 0;

    /**
     * Spring binds through the setter names, so renaming a getter and setter pair changes the YAML
     * key that fills it.
     */
    public boolean isEnableBackgroundMusic() {
        return enableBackgroundMusic;
    }

    public void setEnableBackgroundMusic(boolean enableBackgroundMusic) {
        this.enableBackgroundMusic = enableBackgroundMusic;
    }

    public boolean isEnableSmartBackgroundMusicAdditions() {
        return enableSmartBackgroundMusicAdditions;
    }

    public void setEnableSmartBackgroundMusicAdditions(boolean enableSmartBackgroundMusicAdditions) {
        this.enableSmartBackgroundMusicAdditions = enableSmartBackgroundMusicAdditions;
    }

    public int getSmartBackgroundMusicAdditionsFactor() {
        return smartBackgroundMusicAdditionsFactor;
    }

    public void setSmartBackgroundMusicAdditionsFactor(int smartBackgroundMusicAdditionsFactor) {
        this.smartBackgroundMusicAdditionsFactor = smartBackgroundMusicAdditionsFactor;
    }

    public int getSmartBackgroundMusicAdditionsBegin() {
        return smartBackgroundMusicAdditionsBegin;
    }

    public void setSmartBackgroundMusicAdditionsBegin(int smartBackgroundMusicAdditionsBegin) {
        this.smartBackgroundMusicAdditionsBegin = smartBackgroundMusicAdditionsBegin;
    }

    public int getSmartBackgroundMusicAdditionsEnd() {
        return smartBackgroundMusicAdditionsEnd;
    }

    public void setSmartBackgroundMusicAdditionsEnd(int smartBackgroundMusicAdditionsEnd) {
        this.smartBackgroundMusicAdditionsEnd = smartBackgroundMusicAdditionsEnd;
    }

    public int getSmartBackgroundMusicMinPlays() {
        return smartBackgroundMusicMinPlays;
    }

    public void setSmartBackgroundMusicMinPlays(int smartBackgroundMusicMinPlays) {
        this.smartBackgroundMusicMinPlays = smartBackgroundMusicMinPlays;
    }

    public double getSmartBackgroundMusicFavoriteAlbumsPercentage() {
        return smartBackgroundMusicFavoriteAlbumsPercentage;
    }

    public void setSmartBackgroundMusicFavoriteAlbumsPercentage(double smartBackgroundMusicFavoriteAlbumsPercentage) {
        this.smartBackgroundMusicFavoriteAlbumsPercentage = smartBackgroundMusicFavoriteAlbumsPercentage;
    }

    public int getCycleBoundaryHoldback() {
        return cycleBoundaryHoldback;
    }

    public void setCycleBoundaryHoldback(int cycleBoundaryHoldback) {
        this.cycleBoundaryHoldback = cycleBoundaryHoldback;
    }
}
