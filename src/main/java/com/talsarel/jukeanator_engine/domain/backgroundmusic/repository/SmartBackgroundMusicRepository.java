/*
 * Declares a contract for persisting a whole list of SmartBackgroundMusicSongEntity values:
 * loading and storing the full list, a boolean check, and two updates that take the full list as
 * an argument.
 */
package com.talsarel.jukeanator_engine.domain.backgroundmusic.repository;

import com.talsarel.jukeanator_engine.domain.backgroundmusic.model.SmartBackgroundMusicSongEntity;
import com.talsarel.jukeanator_engine.domain.common.exception.EntityDoesNotExistException;

import java.util.List;

public interface SmartBackgroundMusicRepository {

	List<SmartBackgroundMusicSongEntity> loadAll();
	
	void storeAll(final List<SmartBackgroundMusicSongEntity> songEntities);

	boolean exists();

	/**
	 * This is the only method here that declares a checked exception, so callers must catch or
	 * declare it.
	 */
	void updatePlayStats(final List<SmartBackgroundMusicSongEntity> allSongs, final SmartBackgroundMusicSongEntity songToUpdate) throws EntityDoesNotExistException;

	void resetAllPlayedTimestamps(final List<SmartBackgroundMusicSongEntity> allSongs);

}
