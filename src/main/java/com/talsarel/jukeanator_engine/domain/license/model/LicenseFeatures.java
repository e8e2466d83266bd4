/*
 * Maps each license tier to one of four fixed, shared feature sets and to a display name, with
 * null treated as the trial tier in both lookups. Callers read caps from the Integer components,
 * where null means no cap. The booleans gate the web interface, admin password, bill acceptor and
 * card reader.
 */
package com.talsarel.jukeanator_engine.domain.license.model;

import com.talsarel.jukeanator_engine.domain.license.legacy.LicenseTier;

/**
 * The feature set a tier grants, as plain flags and caps.
 *
 * <p>{@code null} in a {@code max*} field means unlimited.
 *
 * @param maxAlbums        album limit, or {@code null} for unlimited
 * @param maxSongs         song limit, or {@code null} for unlimited
 * @param maxPlaysPerRun   per-run play limit, or {@code null} for unlimited
 * @param maxQueueSize     queue-size limit, or {@code null} for unlimited
 * @param webInterface     whether the web interface is available
 * @param adminPassword    whether the admin password is available
 * @param billAcceptor     whether the bill acceptor is available
 * @param cardReader       whether the card reader is available
 */
public record LicenseFeatures(
        Integer maxAlbums,
        Integer maxSongs,
        Integer maxPlaysPerRun,
        Integer maxQueueSize,
        boolean webInterface,
        boolean adminPassword,
        boolean billAcceptor,
        boolean cardReader) {

  /** Free / trial: 5,000 songs in 500 albums, 200 plays per run, a 200-slot queue. */
  public static final LicenseFeatures FREE_TRIAL =
          new LicenseFeatures(500, 5_000, 200, 200, false, false, false, false);

  /** Lite (tier L): unlimited music but a 2,000-slot queue. */
  public static final LicenseFeatures LITE =
          new LicenseFeatures(null, null, null, 2_000, false, false, false, false);

  /** Professional (tier NC): unlimited, with the web interface. */
  public static final LicenseFeatures PROFESSIONAL =
          new LicenseFeatures(null, null, null, null, true, false, false, false);

  /** Commercial (tiers C, CD, CR): everything unlimited, all hardware features. */
  public static final LicenseFeatures UNLIMITED =
          new LicenseFeatures(null, null, null, null, true, true, true, true);

  /** The feature set a given tier grants; a {@code null} tier is the trial set. */
  public static LicenseFeatures forTier(final LicenseTier tier) {
    // A missing tier is handled before the switch, which would otherwise throw a
    // NullPointerException on null.
    if (tier == null) {
      return FREE_TRIAL;
    }
    // The switch expression has no default, so it must cover every LicenseTier constant; a new
    // tier needs a case here and in marketingName or the code no longer compiles. D shares the
    // trial set with the null case.
    return switch (tier) {
      case L -> LITE;
      case D -> FREE_TRIAL;
      case NC -> PROFESSIONAL;
      case C, CD, CR -> UNLIMITED;
    };
  }

  /**
   * The marketing name shown in the software for a tier: L is "Lite", NC is "Professional", C and
   * the variants CD/CR are "Commercial", and D is "Free/Trial". A {@code null} tier reports
   * "Free/Trial".
   */
  public static String marketingName(final LicenseTier tier) {
    // Kept in step with forTier: both map D and null to the trial posture.
    if (tier == null) {
      return "Free/Trial";
    }
    return switch (tier) {
      case L -> "Lite";
      case D -> "Free/Trial";
      case NC -> "Professional";
      case C, CD, CR -> "Commercial";
    };
  }
}
