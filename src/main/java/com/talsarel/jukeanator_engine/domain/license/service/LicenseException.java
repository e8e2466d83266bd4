package com.talsarel.jukeanator_engine.domain.license.service;

/**
 * Unchecked; raised when a license action is refused. The message is shown to the operator.
 */
public class LicenseException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public LicenseException(String message) {
    super(message);
  }

  public LicenseException(String message, Throwable cause) {
    super(message, cause);
  }
}
