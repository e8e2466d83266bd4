/*
 * Stand-in for commanding the location machines: the link from the master to its locations is
 * not part of this program. It logs each command and delivers nothing.
 */
package com.talsarel.jukeanator_engine.domain.location.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "app.mode", havingValue = "master")
public class LoggingSlaveCommandGateway implements SlaveCommandGateway {

  private static final Logger log = LoggerFactory.getLogger(LoggingSlaveCommandGateway.class);

  @Override
  public void sendCommand(Integer locationId, String command, Object payload) {
    log.info("Not delivered (no link to the locations): command {} for locationId {}: {}", command, locationId, payload);
  }
}
