/*
 * Immutable pairing of a genre name with its boxed source id, which may be null.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

public record LibrarySnapshotGenreDto(Integer sourceGenreId, String name) {}
