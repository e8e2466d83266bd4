/*
 * Compares a published SHA-256 with the running WAR and stages a newer build in an updates folder
 * beside it. checkAndDownload first asks the source for the checksum. It then compares that
 * checksum with the running WAR, then with any copy already staged. Only after that does it
 * download to a .part file, verify it and rename it into place. findRunningWar supplies the path
 * given to the constructor, and sha256 does every comparison. The updates folder is the only state
 * carried between runs, and each outcome leaves in it at most the one file that run keeps.
 */
package com.talsarel.jukeanator_engine.domain.autoupdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a newer release of this application into an {@code updates/} directory beside the
 * WAR it is running from. It never replaces the running WAR and never restarts the service: a
 * fresh build waits there until the next start of the application through {@code GO.CMD}
 * ({@code go.sh} on Linux), which installs it.
 *
 * <p>Freshness is decided by the build's SHA-256 as published by the {@link UpdateSource}: when
 * it differs from the checksum of the running WAR, a newer build is on the server. A download is
 * staged only after its bytes verify against the published checksum. Every other regular file in
 * {@code updates/} is removed, so the folder holds at most one update.
 */
public class AutoUpdater {

    private static final Logger log = LoggerFactory.getLogger(AutoUpdater.class);

    static final String UPDATES_DIR = "updates";

    /** What a {@link #checkAndDownload()} run found. */
    public enum Result {
        /** The running build is the latest; the updates directory was cleared. */
        UP_TO_DATE,
        /** A new build was downloaded into the updates directory, waiting for the next restart. */
        DOWNLOADED,
        /** A build whose SHA-256 matches the published one is already waiting; nothing re-downloaded. */
        ALREADY_DOWNLOADED,
        /** The source published no checksum; the check was skipped. */
        NO_CHECKSUM,
        /** The downloaded build's bytes did not match the published SHA-256; discarded. */
        CHECKSUM_MISMATCH
    }

    /**
     * Made absolute in the constructor so that getParent does not return null for a bare file name
     * such as "app.war".
     */
    private final Path runningWar;
    private final UpdateSource source;

    public AutoUpdater(Path runningWar, UpdateSource source) {
        this.runningWar = runningWar.toAbsolutePath();
        this.source = source;
    }

    /** The directory downloaded builds are staged in: {@code updates/} beside the running WAR. */
    public Path getUpdatesDir() {
        return runningWar.getParent().resolve(UPDATES_DIR);
    }

    /**
     * Compares the published SHA-256 of the latest build with the checksum of the running WAR,
     * and downloads the newer build into the updates directory if one is available; otherwise
     * clears the directory.
     */
    public Result checkAndDownload() throws IOException {
        String expected = source.fetchChecksum();
        if (expected == null) {
            log.info("Update check: the server publishes no checksum for the application; skipped");
            return Result.NO_CHECKSUM;
        }

        Path updates = getUpdatesDir();
        // The staged copy always takes the running WAR's file name, whatever name the source
        // publishes.
        Path pending = updates.resolve(runningWar.getFileName().toString());

        // The running build is compared first. When it matches, even a valid staged copy is
        // deleted, because a null keep removes every file.
        if (expected.equals(sha256(runningWar))) {
            clearDirectory(updates, null);
            log.info("Update check: the running build is the latest");
            return Result.UP_TO_DATE;
        }
        // A matching staged copy is kept and everything else is removed, such as a leftover .part
        // file. Each daily check then skips the download until the next restart.
        if (Files.isRegularFile(pending) && expected.equals(sha256(pending))) {
            clearDirectory(updates, pending);
            log.info("Update check: the latest build is already waiting in {}", pending);
            return Result.ALREADY_DOWNLOADED;
        }

        // The folder is created only here. Before the first download it may not exist, which
        // clearDirectory tolerates.
        Files.createDirectories(updates);
        Path part = updates.resolve(pending.getFileName() + ".part");
        try {
            // The download goes to a ".part" file and only takes the final name once its bytes
            // match the published SHA-256.
            Instant published = source.download(part);
            String actual = sha256(part);
            if (!expected.equals(actual)) {
                Files.deleteIfExists(part);
                log.warn("Update check: the downloaded build's SHA-256 {} does not match the published {}; " +
                         "discarded, retried at the next check", actual, expected);
                return Result.CHECKSUM_MISMATCH;
            }
            // The server's modification time is set before the move, so the staged build carries
            // the publish time rather than the download time.
            if (published != null) {
                Files.setLastModifiedTime(part, FileTime.from(published));
            }
            // Clearing runs before the move and keeps only part, so the old staged copy at pending
            // is already gone when the move happens.
            clearDirectory(updates, part);
            move(part, pending);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(part);
            throw e;
        }
        log.info("A new JukeANator build was downloaded to {}; it is installed the next time GO.CMD (go.sh on Linux) starts the application",
                pending);
        return Result.DOWNLOADED;
    }

    /**
     * The running WAR file, or empty when it is not known: the class path must be a single
     * existing {@code .war} file, which is not the case e.g. when running in an IDE.
     */
    public static Optional<Path> findRunningWar() {
        String classPath = System.getProperty("java.class.path", "");
        // A path separator means several class-path entries, as in an IDE run, so no single WAR
        // can be identified.
        if (classPath.isBlank() || classPath.contains(File.pathSeparator)) {
            return Optional.empty();
        }
        Path path = Path.of(classPath.trim()).toAbsolutePath();
        if (!path.getFileName().toString().toLowerCase().endsWith(".war") || !Files.isRegularFile(path)) {
            return Optional.empty();
        }
        return Optional.of(path);
    }

    /** Deletes every regular file in the directory except {@code keep} (may be {@code null}). */
    private static void clearDirectory(Path dir, Path keep) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path file : files) {
                // Only regular files are deleted; subdirectories stay. keep is matched with
                // Path.equals, which holds here because keep is built by resolving against the
                // same dir.
                if (Files.isRegularFile(file) && (keep == null || !file.equals(keep))) {
                    Files.delete(file);
                    log.info("Update check: removed {}", file);
                }
            }
        }
    }

    /** Moves within the updates directory (always the same filesystem); atomic where supported. */
    private static void move(Path from, Path to) throws IOException {
        try {
            // The old target has already been cleared. The non-atomic fallback still replaces any
            // file found at the target.
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The file's SHA-256, as lowercase hex. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run. The
            // exception is wrapped unchecked to keep the signature limited to IOException.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            // Reads in 64 KiB chunks, so a large WAR is hashed without holding it in memory. read
            // returns -1 at the end of the stream, which ends the loop.
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        // HexFormat.of() emits lowercase digits, which matches the lowercase hex that UpdateSource
        // promises, so plain equals comparisons work.
        return HexFormat.of().formatHex(digest.digest());
    }
}
