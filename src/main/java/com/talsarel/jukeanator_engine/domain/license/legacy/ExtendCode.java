package com.talsarel.jukeanator_engine.domain.license.legacy;

/**
 * The subscription record of {@code ExtendCode.CTL}: the paid quarter the subscription runs to,
 * the hours left on it, and the machine and customer it belongs to.
 *
 * @param expirationQuarter the quarter text ({@code "2Q2027"}); not validated here
 * @param hoursRemaining    subscription hours left
 * @param machineId         the machine id the record belongs to
 * @param customerEmail     the customer email the record belongs to (may be empty)
 */
public record ExtendCode(String expirationQuarter, int hoursRemaining, String machineId,
                         String customerEmail) {

  /** The same record with another hour count. */
  public ExtendCode withHoursRemaining(final int hours) {
    return new ExtendCode(this.expirationQuarter, hours, this.machineId, this.customerEmail);
  }
}
