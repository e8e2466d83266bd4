/*
 * Wraps one song and, unlike the other message records, no location id.
 */
package com.talsarel.jukeanator_engine.web.event;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.SongDto;

public record NowPlayingMessage(SongDto song) {}
