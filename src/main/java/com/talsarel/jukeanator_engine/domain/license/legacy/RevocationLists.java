/*
 * The static revocation lists of the legacy protocol: machine ids and customer emails whose
 * licenses are withdrawn whatever the database says. The server refuses them and the kiosk
 * demotes itself when its own id or email is listed.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import java.util.Locale;
import java.util.Set;

/** Machine ids and customer emails revoked for good. */
public final class RevocationLists {

  /** Revoked machine ids, matched exactly. */
  private static final Set<String> REVOKED_MACHINES = Set.of();

  /** Revoked customer emails, in lower case. */
  private static final Set<String> REVOKED_EMAILS = Set.of();

  private RevocationLists() {
  }

  public static boolean isRevokedMachine(final String machineId) {
    return machineId != null && REVOKED_MACHINES.contains(machineId.trim());
  }

  /** Emails match ignoring case. */
  public static boolean isRevokedEmail(final String email) {
    return email != null && REVOKED_EMAILS.contains(email.trim().toLowerCase(Locale.ROOT));
  }
}
