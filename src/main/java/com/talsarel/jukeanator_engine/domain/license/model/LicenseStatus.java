/*
 * An immutable snapshot of the license posture that separates the tier the customer holds from the
 * tier the engine actually runs at. It also carries subscription timing, registration and
 * server-check details. initial supplies the starting value before any check, and describe renders
 * the two tiers for display.
 */
package com.talsarel.jukeanator_engine.domain.license.model;

import com.talsarel.jukeanator_engine.domain.license.legacy.LicenseTier;

import java.time.Instant;

/**
 * The engine's current license posture: which tier is licensed vs. what it is effectively running
 * at, the subscription state, and any message/warning the UI should surface.
 *
 * @param licensedTier   the tier the customer is licensed for
 * @param effectiveTier  the tier the engine runs at
 * @param machineId      the registered machine identity, or {@code null}
 * @param licenseDirectory the license directory name, or {@code null}
 * @param commercialEnabled whether the commercial modes are active
 * @param subscriptionQuarter the subscription quarter text ({@code "2Q2027"}), or {@code null}
 * @param subscriptionHoursRemaining hours until subscription expiry, or {@code null} when unknown
 * @param subscriptionExpiresAt the subscription expiry instant, or {@code null}
 * @param messageCode    machine code of the current warning/error, or {@code null}
 * @param message        the warning/error text, or {@code null}
 * @param warning        {@code true} when {@code message} is a warning rather than an error
 * @param registrationNeeded whether customer/location registration is still needed
 * @param lastServerCheckAt last server check-in, or {@code null}
 * @param latestEngineVersion latest engine version advertised by the server, or {@code null}
 * @param engineDownloadUrl   download URL for {@code latestEngineVersion}, or {@code null}
 */
public record LicenseStatus(
        LicenseTier licensedTier,
        LicenseTier effectiveTier,
        String machineId,
        String licenseDirectory,
        boolean commercialEnabled,
        String subscriptionQuarter,
        Integer subscriptionHoursRemaining,
        Instant subscriptionExpiresAt,
        String messageCode,
        String message,
        boolean warning,
        boolean registrationNeeded,
        Instant lastServerCheckAt,
        String latestEngineVersion,
        String engineDownloadUrl) {

  /** An engine that has not yet been checked: the trial posture. */
  public static LicenseStatus initial() {
    // Both tiers start at D and every optional field is null or false, so isTrial is true and
    // describe shows a single name until a check replaces this value.
    return new LicenseStatus(
            LicenseTier.D, LicenseTier.D, null, null, false, null, null, null,
            null, null, false, false, null, null, null);
  }

  /** @return {@code true} when the licensed tier is the free/trial tier {@code D} */
  public boolean isTrial() {
    // Tests only the licensed tier; a customer licensed for a commercial tier but running at D is
    // not counted as trial.
    return this.licensedTier == LicenseTier.D;
  }

  /**
   * A human-readable one-liner describing the tier, noting the licensed tier when it differs.
   *
   * @return e.g. {@code "Commercial"}, or
   *     {@code "Free/Trial (licensed: Commercial)"}
   */
  public String describe() {
    // Enum constants are singletons, so == compares tiers exactly; the parenthesized licensed name
    // appears only when the two tiers differ.
    if (this.licensedTier == this.effectiveTier) {
      return this.effectiveTier.getDisplayName();
    }
    return this.effectiveTier.getDisplayName()
            + " (licensed: " + this.licensedTier.getDisplayName() + ")";
  }
}
