package com.talsarel.jukeanator_engine.domain.license.service;

import java.util.List;

/** Source of per-machine identifiers used to bind a license. */
public interface MachineIdentityProvider {

  /** Candidate identifiers for this machine. */
  List<String> candidateIds();

  /** The identifier sent to the license server when provisioning. */
  String provisioningId();
}
