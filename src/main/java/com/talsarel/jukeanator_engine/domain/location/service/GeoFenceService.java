package com.talsarel.jukeanator_engine.domain.location.service;

import com.talsarel.jukeanator_engine.domain.location.dto.GeoFenceStatusDto;
import com.talsarel.jukeanator_engine.domain.location.model.GeoPosition;

/**
 * Location geo-fence checks.
 */
public interface GeoFenceService {

  /**
   * Does the geo-fence get enforced for {@code locationId} right now?
   */
  boolean isEnforced(Integer locationId);

  /**
   * Returns the geo-fence status for the location.
   */
  GeoFenceStatusDto getStatus(Integer locationId);

  /**
   * Verifies that the submitted position lies within the location's geo-fence.
   *
   * @param locationId        the location the request is made at
   * @param submittedPosition the position reported by the caller
   */
  void verifyWithinFence(Integer locationId, GeoPosition submittedPosition);
}
