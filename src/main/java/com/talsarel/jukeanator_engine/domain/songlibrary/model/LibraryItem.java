/*
 * Read-only contract for library entries exposing a title, a release year, a play count and a
 * parent genre folder.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.model;

import java.time.Year;

public interface LibraryItem
{
    String getTitle();
    Year getReleaseDate();
    Integer getNumPlays();
    GenreFolderEntity getParentGenre();
}
