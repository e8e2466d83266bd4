/*
 * Immutable pairing of an artist name with its boxed source id, which may be null.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record LibrarySnapshotArtistDto(Integer sourceArtistId, String name) {}
