package com.talsarel.jukeanator_engine.domain.location.service;

/**
 * Sends commands from the master to the machine of a location.
 */
public interface SlaveCommandGateway {

  /**
   * Delivers {@code command} with its payload to the location's machine.
   *
   * @throws com.talsarel.jukeanator_engine.domain.location.exception.LocationOfflineException
   *         when the location cannot be reached
   */
  void sendCommand(Integer locationId, String command, Object payload);
}
