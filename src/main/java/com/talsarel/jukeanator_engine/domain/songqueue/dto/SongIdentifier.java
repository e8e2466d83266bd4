package com.talsarel.jukeanator_engine.domain.songqueue.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Embedded composite key made of location, album and song ids; usable as a JPA id part.
 */
@Embeddable
public class SongIdentifier implements Serializable {

    /**
     * Bump this when serialized fields change, or stored streams of the old form fail to load.
     */
    private static final long serialVersionUID = 2L;

    @Column(name = "location_id")
    Integer locationId;

    @Column(name = "album_id")
    Integer albumId;

    @Column(name = "song_id")
    Integer songId;

    /**
     * Protected no-arg constructor required by JPA
     */
    protected SongIdentifier() {
        // JPA
    }

    /**
     * Jackson binds these three JSON properties by name; any of them may arrive as null.
     */
    @JsonCreator
    public SongIdentifier(
            @JsonProperty("locationId") Integer locationId,
            @JsonProperty("albumId") Integer albumId,
            @JsonProperty("songId") Integer songId) {
        this.locationId = locationId;
        this.albumId = albumId;
        this.songId = songId;
    }

    public Integer getLocationId() {
        return locationId;
    }

    public Integer getAlbumId() {
        return albumId;
    }

    public Integer getSongId() {
        return songId;
    }

    /**
     * Returns a new SongIdentifier with the same albumId and songId, but with
     * locationId replaced,
     * but only if the original locationId matches the provided oldLocationId.
     * Otherwise, returns this instance unchanged.
     *
     * @param oldLocationId - the locationId to match and be replaced
     * @param newLocationId - the new locationId to use if the oldLocationId matches
     * @return a new SongIdentifier with updated locationId if the old locationId
     *         matches, otherwise this
     */
    public SongIdentifier withLocationIdChanged(Integer oldLocationId, Integer newLocationId) {
        // Only oldLocationId must be non-null; newLocationId may be null and is copied as given.
        Objects.requireNonNull(oldLocationId, "oldLocationId cannot be null");
        // A null own locationId never matches, so such an instance is returned unchanged.
        if (oldLocationId.equals(this.locationId)) {
            return new SongIdentifier(newLocationId, this.albumId, this.songId);
        }
        // Return unchanged if locationId does not match oldLocationId
        return this;
    }

    /**
     * Hash and equality cover all three ids, so identifiers are usable as map keys and for JPA
     * identity.
     */
    @Override
    public int hashCode() {
        return Objects.hash(locationId, albumId, songId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match keeps equality symmetric if a subclass ever appears.
        if (getClass() != obj.getClass())
            return false;
        SongIdentifier other = (SongIdentifier) obj;
        return Objects.equals(locationId, other.locationId)
                && Objects.equals(albumId, other.albumId)
                && Objects.equals(songId, other.songId);
    }

    @Override
    public String toString() {
        return "SongIdentifier [locationId=" + locationId + ", albumId=" + albumId + ", songId=" + songId + "]";
    }

}
