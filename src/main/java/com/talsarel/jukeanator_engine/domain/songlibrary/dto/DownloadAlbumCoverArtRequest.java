/*
 * Immutable request pairing an album ID with a cover-art URL string.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.dto;

public record DownloadAlbumCoverArtRequest
(
    Integer albumId,
    String coverArtUrl
) {}
