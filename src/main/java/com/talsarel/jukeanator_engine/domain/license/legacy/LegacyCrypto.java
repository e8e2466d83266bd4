/*
 * The encodings of the legacy license protocol: the 16-byte license key a tier and machine id
 * give, the hex ciphertext of the subscription reply, and the SHA-1 hex used for passcodes. The
 * server and the kiosk both use this class, so what one side makes the other reads.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** License key, reply ciphertext and passcode hash of the legacy protocol. */
public final class LegacyCrypto {

  /** The protocol's fixed AES-128 key. */
  private static final byte[] PROTOCOL_KEY =
      "JukeANatorLicKey".getBytes(StandardCharsets.US_ASCII);

  private LegacyCrypto() {
  }

  /**
   * The license key of a tier on a machine: one AES block made from the MD5 of the tier and the
   * machine id, so it is always 16 bytes and differs per tier and per machine.
   */
  public static byte[] licenseKeyBytes(final LicenseTier tier, final String machineId) {
    try {
      final byte[] block = MessageDigest.getInstance("MD5")
          .digest((tier.name() + ":" + machineId).getBytes(StandardCharsets.UTF_8));
      return cipher(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding").doFinal(block);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("License key could not be made", e);
    }
  }

  /** Encrypts UTF-8 text to lower-case hex; any failure is an {@link IllegalStateException}. */
  public static String encryptHexStrict(final String plain) {
    try {
      return HexFormat.of().formatHex(cipher(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding")
          .doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Text could not be encrypted", e);
    }
  }

  /**
   * Decrypts hex made by {@link #encryptHexStrict}. Text that is not hex ciphertext (ERROR, odd
   * length, bad padding) is an {@link IllegalStateException}.
   */
  public static String decryptHex(final String hex) {
    try {
      final byte[] bytes = HexFormat.of().parseHex(hex);
      return new String(cipher(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding").doFinal(bytes),
          StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new IllegalStateException("Not a legacy ciphertext: " + hex, e);
    }
  }

  /** Lower-case hex SHA-1 of the UTF-8 text. */
  public static String sha1Hex(final String text) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
          .digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("SHA-1 is not available", e);
    }
  }

  private static Cipher cipher(final int mode, final String transformation)
      throws GeneralSecurityException {
    final Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(mode, new SecretKeySpec(PROTOCOL_KEY, "AES"));
    return cipher;
  }
}
