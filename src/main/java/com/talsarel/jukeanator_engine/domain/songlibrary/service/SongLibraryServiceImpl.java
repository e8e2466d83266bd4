/*
 * Writes a new admin password as a hash to the account's current-scheme file in the configured
 * data dir, then deletes that account's legacy file. It reports success as true and any I/O
 * failure as false, logging instead of throwing.
 */
package com.talsarel.jukeanator_engine.domain.songlibrary.service;

import com.talsarel.jukeanator_engine.config.AppProperties;
import com.talsarel.jukeanator_engine.domain.songlibrary.dto.ChangeAdminPasswordRequest;
import com.talsarel.jukeanator_engine.domain.songlibrary.service.utils.AdminPasswordAuthenticator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Keeps the administration passwords in the data dir, in the current scheme
 * {@link AdminPasswordAuthenticator} reads: {@code <account>.sha}.
 */
@Service
public class SongLibraryServiceImpl implements SongLibraryService {

  private static final Logger log = LoggerFactory.getLogger(SongLibraryServiceImpl.class);

  private final AppProperties appProperties;

  public SongLibraryServiceImpl(AppProperties appProperties) {
    this.appProperties = appProperties;
  }

  @Override
  public Boolean changeAdminPassword(ChangeAdminPasswordRequest request) {
    // The data dir is resolved on each call, so the files land wherever the current setting
    // points.
    final Path dataDir = Path.of(appProperties.getDataDir());
    try {
      // The account name is used unchanged as the file name prefix. Files.writeString creates the
      // file or truncates an existing one, so the old hash is overwritten.
      Files.writeString(dataDir.resolve(request.accountName() + AdminPasswordAuthenticator.SHA_SUFFIX),
          AdminPasswordAuthenticator.hash(request.newPassword()), StandardCharsets.UTF_8);
      // A legacy hash left behind would no longer be read, since the .sha file wins.
      Files.deleteIfExists(dataDir.resolve(request.accountName() + AdminPasswordAuthenticator.LEGACY_MD5_SUFFIX));
      log.info("Password of {} changed", request.accountName());
      // Reached only after both the write and the delete succeed; if the delete fails, the new
      // hash is already on disk but false is returned.
      return true;
    } catch (IOException e) {
      log.warn("Could not change the password of {}", request.accountName(), e);
      return false;
    }
  }
}
