/*
 * Holds the agreement's version, classpath location and commercial-section anchor as constants,
 * and loadHtml reads the whole HTML resource into a UTF-8 string on every call, with no caching.
 */
package com.talsarel.jukeanator_engine.domain.license.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The JukeANATOR Software License Agreement, loaded from the engine classpath.
 */
public final class LicenseAgreement {

  /** Version of the agreement text in {@link #RESOURCE}. */
  public static final String VERSION = "1.0";

  /** Classpath resource holding the agreement as an HTML document. */
  public static final String RESOURCE = "/legal/license-agreement.html";

  /** Fragment anchor of the commercial-license section inside the agreement document. */
  public static final String COMMERCIAL_ANCHOR = "commercial";

  /**
   * Private so the class cannot be instantiated.
   */
  private LicenseAgreement() {
    // static holder
  }

  /**
   * Loads the agreement HTML.
   *
   * @throws IllegalStateException if the resource is missing from the classpath
   * @throws java.io.UncheckedIOException if the resource cannot be read
   */
  public static String loadHtml() {
    // The leading slash makes the path absolute from the classpath root rather than relative to
    // this class's package.
    try (final InputStream in = LicenseAgreement.class.getResourceAsStream(RESOURCE)) {
      if (in == null) {
        // Thrown inside the try but not an IOException, so it propagates as is rather than being
        // wrapped in an UncheckedIOException.
        throw new IllegalStateException("License agreement resource not found: " + RESOURCE);
      }
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    } catch (final IOException e) {
      throw new UncheckedIOException("Could not read the license agreement", e);
    }
  }
}
