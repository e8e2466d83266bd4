package com.talsarel.jukeanator_engine.domain.license.config;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration for the kiosk's license client: the {@code license} section of the external
 * application.yml. Mutable, because the license service records the operator's registration
 * details and agreement acceptance here as well as in the file.
 */
@ConfigurationProperties(prefix = "license")
public class LicenseProperties {
  /** The registered customer's email. */
  private String customerEmail;
  /** The registered customer's name. */
  private String customerName;
  /** The name of the location this kiosk is installed at. */
  private String locationName;
  /** Email used to provision this machine automatically while it runs as trial. */
  private String autoProvisionEmail;
  /** Passcode used to provision this machine automatically while it runs as trial. */
  private String autoProvisionPasscode;
  /** Version of the license agreement the operator accepted. */
  private String agreementAcceptedVersion;
  /** When the license agreement was accepted. */
  private String agreementAcceptedAt;
  /** Version of the agreement whose commercial section the operator accepted. */
  private String commercialAgreementAcceptedVersion;
  /** When the commercial section was accepted. */
  private String commercialAgreementAcceptedAt;
  /** Folder of the license files; unset searches the data dir, then the working directory. */
  private String directory;
  /** Time zone of the subscription dates and the revalidation hour; unset uses the JVM default. */
  private String timeZone;
  /** Testing and demos: run at the trial tier whatever the license. */
  private boolean demoteToTrial;
  /** Testing and demos: run at most at the Lite tier. */
  private boolean demoteToLite;
  /** Testing and demos: run at most at the Professional (non-commercial) tier. */
  private boolean demoteToProfessional;
  /** Connect timeout of the license server calls. */
  private Duration connectTimeout = Duration.ofSeconds(10);
  /** Read timeout of the license server calls. */
  private Duration readTimeout = Duration.ofSeconds(30);
  /** Interval between heartbeats (at least five minutes). */
  private Duration heartbeatInterval = Duration.ofHours(1);
  /** Hour of the day (0-23) of the daily subscription and version checks. */
  private int revalidationHour = 3;

  public String getCustomerEmail() {
    return customerEmail;
  }

  public void setCustomerEmail(String customerEmail) {
    this.customerEmail = customerEmail;
  }

  public String getCustomerName() {
    return customerName;
  }

  public void setCustomerName(String customerName) {
    this.customerName = customerName;
  }

  public String getLocationName() {
    return locationName;
  }

  public void setLocationName(String locationName) {
    this.locationName = locationName;
  }

  public String getAutoProvisionEmail() {
    return autoProvisionEmail;
  }

  public void setAutoProvisionEmail(String autoProvisionEmail) {
    this.autoProvisionEmail = autoProvisionEmail;
  }

  public String getAutoProvisionPasscode() {
    return autoProvisionPasscode;
  }

  public void setAutoProvisionPasscode(String autoProvisionPasscode) {
    this.autoProvisionPasscode = autoProvisionPasscode;
  }

  public String getAgreementAcceptedVersion() {
    return agreementAcceptedVersion;
  }

  public void setAgreementAcceptedVersion(String agreementAcceptedVersion) {
    this.agreementAcceptedVersion = agreementAcceptedVersion;
  }

  public String getAgreementAcceptedAt() {
    return agreementAcceptedAt;
  }

  public void setAgreementAcceptedAt(String agreementAcceptedAt) {
    this.agreementAcceptedAt = agreementAcceptedAt;
  }

  public String getCommercialAgreementAcceptedVersion() {
    return commercialAgreementAcceptedVersion;
  }

  public void setCommercialAgreementAcceptedVersion(String commercialAgreementAcceptedVersion) {
    this.commercialAgreementAcceptedVersion = commercialAgreementAcceptedVersion;
  }

  public String getCommercialAgreementAcceptedAt() {
    return commercialAgreementAcceptedAt;
  }

  public void setCommercialAgreementAcceptedAt(String commercialAgreementAcceptedAt) {
    this.commercialAgreementAcceptedAt = commercialAgreementAcceptedAt;
  }

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public boolean isDemoteToTrial() {
    return demoteToTrial;
  }

  public void setDemoteToTrial(boolean demoteToTrial) {
    this.demoteToTrial = demoteToTrial;
  }

  public boolean isDemoteToLite() {
    return demoteToLite;
  }

  public void setDemoteToLite(boolean demoteToLite) {
    this.demoteToLite = demoteToLite;
  }

  public boolean isDemoteToProfessional() {
    return demoteToProfessional;
  }

  public void setDemoteToProfessional(boolean demoteToProfessional) {
    this.demoteToProfessional = demoteToProfessional;
  }

  public Duration getConnectTimeout() {
    return connectTimeout;
  }

  public void setConnectTimeout(Duration connectTimeout) {
    this.connectTimeout = connectTimeout;
  }

  public Duration getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(Duration readTimeout) {
    this.readTimeout = readTimeout;
  }

  public Duration getHeartbeatInterval() {
    return heartbeatInterval;
  }

  public void setHeartbeatInterval(Duration heartbeatInterval) {
    this.heartbeatInterval = heartbeatInterval;
  }

  public int getRevalidationHour() {
    return revalidationHour;
  }

  public void setRevalidationHour(int revalidationHour) {
    this.revalidationHour = revalidationHour;
  }
}
