/*
 * The fixed replies of the legacy license protocol and its text encodings: URL encoding as the
 * protocol uses it, and the body text, whose UTF-8 bytes travel as ISO-8859-1 characters.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Reply constants and text encodings shared by the license server and its clients. */
public final class LegacyResponses {

  public static final String OK = "OK";
  /** Not hex, so it never decrypts. */
  public static final String ERROR = "ERROR";
  public static final String REVOKED = "REVOKED";
  public static final String INVALID_CUSTOMER_EMAIL = "invalidCustomerEmail";
  public static final String INVALID_CUSTOMER_NAME = "invalidCustomerName";

  private LegacyResponses() {
  }

  /** UTF-8 form encoding, one character at a time; {@code null} gives the empty string. */
  public static String urlEncode(final String text) {
    return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
  }

  /**
   * A reply text as the wire carries it: each UTF-8 byte becomes one character, so writing it as
   * ISO-8859-1 sends the UTF-8 bytes. {@code null} gives the empty string.
   */
  public static String encodeText(final String text) {
    return text == null ? ""
        : new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
  }

  /** Reverses {@link #encodeText} on a body read as ISO-8859-1; {@code null} gives "". */
  public static String decodeText(final String text) {
    return text == null ? ""
        : new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
  }
}
