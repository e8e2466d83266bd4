package com.talsarel.jukeanator_engine.domain.autoupdate;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;

/**
 * Where a {@link AutoUpdater} fetches from: the published checksum of the latest build, and
 * the build itself.
 */
public interface UpdateSource {

    /**
     * The SHA-256 of the latest published build, as lowercase hex, or {@code null} when the
     * server publishes no checksum.
     */
    String fetchChecksum() throws IOException;

    /**
     * Downloads the build into {@code destination}.
     *
     * @return the build's modification time on the server, or {@code null} when not known
     * @throws java.io.IOException when the download fails
     */
    Instant download(Path destination) throws IOException;
}
