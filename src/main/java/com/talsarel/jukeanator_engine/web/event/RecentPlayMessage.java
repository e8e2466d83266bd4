/*
 * Pairs a song with a location id, which may be null.
 */
package com.talsarel.jukeanator_engine.web.event;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.SongDto;

public record RecentPlayMessage(Integer locationId, SongDto song) {}
