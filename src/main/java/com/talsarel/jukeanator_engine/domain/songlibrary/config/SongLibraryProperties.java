/*
 * Holds the song-library settings as a mutable bean that Spring Boot fills through its setters
 * after construction, so each field keeps the default shown when its key is absent. The nested
 * Discogs object is created once and has only a getter, so its keys are bound into that same
 * instance rather than into a replacement. No setter checks or normalises its value.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.config;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * {@code song-library.*} settings: how a scan reads the song folders and looks albums up, and the
 * size of a search results page. Each one is a setting of ApplicationSettingsCatalog.
 */
@ConfigurationProperties(prefix = "song-library")
public class SongLibraryProperties {

    /**
     * Off by default; like every flag here it is a plain boolean with no dependency on the others
     * being set.
     */
    private boolean requiresMetadata = false;
    private boolean disableInternetSearch = false;
    private boolean useGenre = false;
    private boolean useTopFolderForGenre = false;
    /**
     * Final and created eagerly, so getDiscogs never returns null and callers can hold the
     * reference across rebinding.
     */
    private final Discogs discogs = new Discogs();
    /** Lower-case, each with a single leading dot. */
    private Set<String> acceptedSongFileExtensions = new LinkedHashSet<>(List.of(".mp3", ".flac", ".wav", ".m4a", ".ogg"));
    /**
     * Default page size; the setter accepts zero or a negative number unchanged.
     */
    private int searchResultPageSize = 50;

    public boolean isRequiresMetadata() {
        return requiresMetadata;
    }

    public void setRequiresMetadata(boolean requiresMetadata) {
        this.requiresMetadata = requiresMetadata;
    }

    public boolean isDisableInternetSearch() {
        return disableInternetSearch;
    }

    public void setDisableInternetSearch(boolean disableInternetSearch) {
        this.disableInternetSearch = disableInternetSearch;
    }

    public boolean isUseGenre() {
        return useGenre;
    }

    public void setUseGenre(boolean useGenre) {
        this.useGenre = useGenre;
    }

    public boolean isUseTopFolderForGenre() {
        return useTopFolderForGenre;
    }

    public void setUseTopFolderForGenre(boolean useTopFolderForGenre) {
        this.useTopFolderForGenre = useTopFolderForGenre;
    }

    public Discogs getDiscogs() {
        return discogs;
    }

    /**
     * Returns the live set, not a copy, so a change through this reference alters what later
     * callers see.
     */
    public Collection<String> getAcceptedSongFileExtensions() {
        return acceptedSongFileExtensions;
    }

    /**
     * Replaces the whole default set rather than merging with it, so a configured list of one
     * extension leaves only that one accepted; entries must already be lower-case with a leading
     * dot, because they are stored as given.
     */
    public void setAcceptedSongFileExtensions(Set<String> acceptedSongFileExtensions) {
        this.acceptedSongFileExtensions = acceptedSongFileExtensions;
    }

    public int getSearchResultPageSize() {
        return searchResultPageSize;
    }

    public void setSearchResultPageSize(int searchResultPageSize) {
        this.searchResultPageSize = searchResultPageSize;
    }

    /** {@code song-library.discogs.*}: the Discogs API credentials; "dummy" means not set. */
    public static class Discogs {

        /**
         * Both credentials share the same marker default, so one key can be configured while the
         * other still reads as not set.
         */
        private String consumerKey = "dummy";
        private String consumerSecret = "dummy";

        public String getConsumerKey() {
            return consumerKey;
        }

        public void setConsumerKey(String consumerKey) {
            this.consumerKey = consumerKey;
        }

        public String getConsumerSecret() {
            return consumerSecret;
        }

        public void setConsumerSecret(String consumerSecret) {
            this.consumerSecret = consumerSecret;
        }
    }
}
