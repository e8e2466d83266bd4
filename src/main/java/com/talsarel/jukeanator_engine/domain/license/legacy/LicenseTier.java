/*
 * The license tiers of the legacy protocol. Each tier has a display name, a rank, a wire code (the
 * number the engine sends as licenseType) and, except the trial tier D, the admin letter stored
 * for a customer. The server maps letters and wire codes to tiers; the kiosk matches a key file
 * against the tiers in MATCH_ORDER.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import java.util.List;
import java.util.Optional;

/**
 * A JukeANATOR license tier: D (free/trial), L (Lite), NC (Professional, not commercial) and the
 * commercial tiers C, CD and CR. Ranks run D &lt; L &lt; NC &lt; C = CD = CR.
 */
public enum LicenseTier {

  /** Free/trial: no key, no letter. */
  D(null, 0, 0, "Free/Trial"),
  /** Lite. */
  L("L", 1, 1, "Lite"),
  /** Professional (not commercial). */
  NC("P", 2, 2, "Professional"),
  /** Commercial, perpetual. */
  C("C", 3, 3, "Commercial"),
  /** Commercial, annual subscription. */
  CD("A", 4, 3, "Commercial (annual subscription)"),
  /** Commercial, rental subscription. */
  CR("R", 5, 3, "Commercial (rental subscription)");

  /** The tiers a license key can be issued for, in the order a key is matched against them. */
  public static final List<LicenseTier> MATCH_ORDER = List.of(C, CD, CR, NC, L);

  private final String letter;
  private final int wireCode;
  private final int rank;
  private final String displayName;

  LicenseTier(final String letter, final int wireCode, final int rank, final String displayName) {
    this.letter = letter;
    this.wireCode = wireCode;
    this.rank = rank;
    this.displayName = displayName;
  }

  /** The admin letter stored for a customer (R, A, C, P, L); {@code null} for D. */
  public String getLetter() {
    return this.letter;
  }

  /** The number the engine sends as its licenseType. */
  public int getWireCode() {
    return this.wireCode;
  }

  public String getDisplayName() {
    return this.displayName;
  }

  /** Whether the tier runs on paid quarters checked against the license server. */
  public boolean isSubscription() {
    return this == CD || this == CR;
  }

  /** Whether the tier grants the commercial modes. */
  public boolean isCommercial() {
    return this.rank == C.rank;
  }

  /** Whether this tier ranks strictly above {@code other}. */
  public boolean isAbove(final LicenseTier other) {
    return this.rank > other.rank;
  }

  /** The tier for an admin letter; empty for {@code null} or an unknown letter. */
  public static Optional<LicenseTier> fromLetter(final String letter) {
    if (letter == null) {
      return Optional.empty();
    }
    for (LicenseTier tier : values()) {
      if (letter.equals(tier.letter)) {
        return Optional.of(tier);
      }
    }
    return Optional.empty();
  }

  /** The tier a key is generated for; an unknown letter gets Lite, never the trial tier. */
  public static LicenseTier fromLetterForKeyGeneration(final String letter) {
    return fromLetter(letter).orElse(L);
  }

  /**
   * The licenseType of a request as a letter: an old jukebox sends the letter itself, the engine
   * its wire code, which becomes the tier's letter ({@code null} for D or an unknown code).
   */
  public static String normalizeWireLicenseType(final String value) {
    if (value == null) {
      return null;
    }
    final String text = value.trim();
    if (!text.isEmpty() && text.chars().allMatch(Character::isDigit)) {
      for (LicenseTier tier : values()) {
        if (text.equals(Integer.toString(tier.wireCode))) {
          return tier.letter;
        }
      }
      return null;
    }
    return text;
  }
}
