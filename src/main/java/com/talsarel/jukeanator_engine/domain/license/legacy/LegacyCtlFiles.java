/*
 * Reads and writes the two license files of the license folder. JukeANator.CTL holds the 16-byte
 * license key as a serialized Java byte[], the layout of the legacy .CTL files; it is read back
 * without Java deserialization. ExtendCode.CTL holds the subscription record as the protocol's hex
 * ciphertext of its four fields, one per line.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import com.talsarel.jukeanator_engine.config.LegacyInstallMigrator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** The on-disk {@code .CTL} license files. */
public final class LegacyCtlFiles {

  private LegacyCtlFiles() {
  }

  /**
   * The license key held by a key file.
   *
   * @return empty when the file is missing, unreadable or not a key file
   */
  public static Optional<byte[]> readLicenseKey(final Path file) {
    try {
      // The legacy password files have the same layout: a serialized byte[] of 16 bytes.
      return Optional.of(LegacyInstallMigrator.readSerializedMd5Digest(Files.readAllBytes(file)));
    } catch (IOException e) {
      return Optional.empty();
    }
  }

  /** Writes a license key file, creating its folder when needed. */
  public static void writeLicenseKey(final Path file, final byte[] key) throws IOException {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
      objects.writeObject(key);
    }
    write(file, out.toByteArray());
  }

  /**
   * Reads a subscription record; the quarter text is returned as it is.
   *
   * @throws IOException when the file cannot be read or does not hold a record
   */
  public static ExtendCode readExtendCode(final Path file) throws IOException {
    final String[] fields;
    try {
      fields = LegacyCrypto.decryptHex(Files.readString(file, StandardCharsets.US_ASCII).trim())
          .split("\n", -1);
    } catch (IllegalStateException e) {
      throw new IOException(file.getFileName() + " is not a subscription file", e);
    }
    if (fields.length != 4) {
      throw new IOException(file.getFileName() + " is not a subscription file");
    }
    try {
      return new ExtendCode(fields[0], Integer.parseInt(fields[1]), fields[2], fields[3]);
    } catch (NumberFormatException e) {
      throw new IOException(file.getFileName() + " holds no hour count", e);
    }
  }

  /** Writes a subscription record, creating its folder when needed. */
  public static void writeExtendCode(final Path file, final ExtendCode code) throws IOException {
    final String plain = String.join("\n", code.expirationQuarter(),
        Integer.toString(code.hoursRemaining()), code.machineId(), code.customerEmail());
    write(file, LegacyCrypto.encryptHexStrict(plain).getBytes(StandardCharsets.US_ASCII));
  }

  private static void write(final Path file, final byte[] bytes) throws IOException {
    Files.createDirectories(file.toAbsolutePath().getParent());
    Files.write(file, bytes);
  }
}
