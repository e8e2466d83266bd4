/*
 * Serializable record grouping persisted queue entries under a single root path string.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.dto;

import java.io.Serializable;
import java.util.List;

public record SongQueueRootDto(
        String rootPath,
        List<SongQueueEntryPersistenceDto> entries

) implements Serializable {

}
