package com.talsarel.jukeanator_engine.domain.songlibrary.service;

import com.talsarel.jukeanator_engine.domain.songlibrary.dto.ChangeAdminPasswordRequest;

/**
 * The song library's administration.
 */
public interface SongLibraryService {

  /**
   * Replaces the password of an administration account.
   *
   * @param request the account and its new password
   * @return {@code true} when the new password was saved
   */
  Boolean changeAdminPassword(ChangeAdminPasswordRequest request);
}
