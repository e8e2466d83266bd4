package com.talsarel.jukeanator_engine.domain.songlibrary.service.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Authenticates accounts against hash files in the data directory.
 *
 * <p>Current scheme: {@code <account>.sha} holds the salted BCrypt hash of the
 * password ({@link #hash}); a file written before holds the hex SHA-256 of the
 * plain UTF-8 password and still reads.</p>
 *
 * <p>Legacy scheme (migrated installations only): {@code <account>.md5}
 * holds the hex MD5 of the <em>upper-cased</em> password. On the first successful
 * login against a legacy file the account is upgraded in place: the password is
 * rewritten as {@code <account>.sha} in the current scheme and the {@code .md5} file is deleted.</p>
 */
public final class AdminPasswordAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(AdminPasswordAuthenticator.class);

    public static final String SHA_SUFFIX = ".sha";
    public static final String LEGACY_MD5_SUFFIX = ".md5";

    private static final HexFormat HEX = HexFormat.of();
    private static final BCryptPasswordEncoder BCRYPT = new BCryptPasswordEncoder();

    private AdminPasswordAuthenticator() {
    }

    /**
     * Check the supplied password for the named account.
     *
     * @return true when the password matches
     */
    public static boolean authenticate(final Path dataDir,
                                       final String accountName,
                                       final String password) throws IOException {
        final Path shaFile = dataDir.resolve(accountName + SHA_SUFFIX);
        if (Files.exists(shaFile)) {
            final String storedHash = Files.readString(shaFile, StandardCharsets.UTF_8).trim();
            return storedHash.startsWith("$2") ? BCRYPT.matches(password, storedHash)
                    : sha256Hex(password).equalsIgnoreCase(storedHash);
        }

        final Path md5File = dataDir.resolve(accountName + LEGACY_MD5_SUFFIX);
        if (Files.exists(md5File)) {
            final String storedHash = Files.readString(md5File, StandardCharsets.UTF_8).trim();
            if (!legacyMd5Hex(password).equalsIgnoreCase(storedHash)) {
                return false;
            }

            // One-time in-place upgrade: replace the MD5 hash file with a SHA file.
            Files.writeString(shaFile, hash(password), StandardCharsets.UTF_8);
            Files.delete(md5File);
            LOG.info("Upgraded the migrated legacy {} password to {}", accountName, shaFile);
            return true;
        }

        return false;
    }

    /** Salted BCrypt hash of the password, as the current scheme stores it. */
    public static String hash(final String password) {
        return BCRYPT.encode(password);
    }

    /** Hex SHA-256 of the plain UTF-8 password, as files written before the current scheme hold it. */
    public static String sha256Hex(final String password) {
        return HEX.formatHex(digest("SHA-256", password.getBytes(StandardCharsets.UTF_8)));
    }

    /** Hex MD5 of the legacy scheme, over the upper-cased password. */
    static String legacyMd5Hex(final String password) {
        return HEX.formatHex(digest("MD5", password.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(final String algorithm, final byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (final NoSuchAlgorithmException e) {
            // Every JRE ships MD5 and SHA-256; this cannot happen at runtime.
            throw new IllegalStateException(algorithm + " unavailable", e);
        }
    }
}
