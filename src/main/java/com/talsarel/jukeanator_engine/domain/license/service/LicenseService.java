package com.talsarel.jukeanator_engine.domain.license.service;

import com.talsarel.jukeanator_engine.domain.common.aop.PublicServiceMethod;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseFeatures;
import com.talsarel.jukeanator_engine.domain.license.model.LicenseStatus;

import java.nio.file.Path;

/**
 * The application-facing, subscription-aware view of the license: the subscription state, the
 * effective feature tier, and the customer/location registration details.
 */
public interface LicenseService {

  /** @return the current license posture */
  @PublicServiceMethod
  LicenseStatus getStatus();

  /** @return whether the commercial features are enabled */
  @PublicServiceMethod
  boolean isCommercialEnabled();

  /** @return the feature set the current license grants */
  @PublicServiceMethod
  LicenseFeatures getFeatures();

  /** @return whether commercial mode is enabled */
  @PublicServiceMethod
  boolean isCommercialModeEnabled();

  /** @return the stored customer email, or {@code null} */
  @PublicServiceMethod
  String getCustomerEmail();

  /** @return the stored customer name, or {@code null} */
  @PublicServiceMethod
  String getCustomerName();

  /** @return the stored location name, or {@code null} */
  @PublicServiceMethod
  String getLocationName();

  /**
   * Re-reads the customer name from the server.
   *
   * @return the customer's name, or {@code null}
   */
  String refreshCustomerName();

  /**
   * Re-reads the local licenses and updates the effective tier, without a server round-trip.
   *
   * @return the resulting posture
   */
  LicenseStatus refreshLocal();

  /**
   * Validates the subscription, against the server when one is configured.
   *
   * @return the resulting posture
   */
  LicenseStatus validateSubscription();

  /**
   * Provisions this machine from the license server with the customer's email and passcode.
   *
   * @param customerEmail the registered customer email
   * @param passcode      the customer's passcode
   * @param locationName  optional location name (may be {@code null})
   * @return the resulting posture
   */
  LicenseStatus provision(String customerEmail, String passcode, String locationName);

  /**
   * Imports a legacy {@code JukeANator.CTL} license file.
   *
   * @param licenseFile the {@code JukeANator.CTL} file to import
   * @return the resulting posture
   */
  LicenseStatus importLicenseFile(Path licenseFile);

  /**
   * Updates the customer and location details.
   *
   * @param customerEmail the customer email
   * @param customerName  the customer name
   * @param locationName  the location name
   * @return the resulting posture
   */
  LicenseStatus updateRegistrationDetails(String customerEmail, String customerName, String locationName);

  /** @return {@code true} if the license agreement has been accepted */
  @PublicServiceMethod
  boolean isAgreementAccepted();

  /** @return {@code true} if the commercial license agreement has been accepted */
  @PublicServiceMethod
  boolean isCommercialAgreementAccepted();

  /** Records acceptance of the license agreement, and of its commercial section when asked. */
  void acceptAgreement(boolean includingCommercialSection);

  /** Provisions the machine automatically when configured to; run by {@link LicenseScheduler}. */
  void autoProvisionIfConfigured();

  /** The hourly tick, called by {@link LicenseScheduler}. */
  void hourlyTick();

  /** Sends a heartbeat to the server; called by {@link LicenseScheduler}. */
  void sendHeartbeat();

  /** Checks the server for the latest engine version; called by {@link LicenseScheduler}. */
  void checkEngineVersion();
}
