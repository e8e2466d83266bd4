/*
 * Reply record carrying a list of source album ids flagged as needing cover art.
 */
package com.talsarel.jukeanator_engine.domain.location.dto;

import java.util.List;

public record LibrarySyncAckDto(List<Integer> sourceAlbumIdsNeedingCoverArt) {}
