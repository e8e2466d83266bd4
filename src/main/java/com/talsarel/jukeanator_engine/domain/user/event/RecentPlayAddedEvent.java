package com.talsarel.jukeanator_engine.domain.user.event;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.SongDto;

/** Published when a song is added to a user's recent plays at a location. */
public record RecentPlayAddedEvent(String emailAddress, Integer locationId, SongDto song) {
}
