package com.talsarel.jukeanator_engine.domain.licenseserver.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/** Configuration for the master-mode license server. */
@Validated
@ConfigurationProperties(prefix = "license-server")
public class LicenseServerProperties {
  /** Time zone in which the server's dates are computed. */
  private String timeZone = "America/Detroit";
  /** Directory containing the legacy {@code temp/MP3Jukeboxx.jar} file. */
  private String downloadsDir = "";
  /**
   * Path of the legacy jar reported by {@code getjukeanatorbuilddate}.
   * Defaults to {@code <downloadsDir>/temp/MP3Jukeboxx.jar}.
   */
  private String legacyJarPath = "";
  /** Latest engine version advertised for engine auto-update (empty = none). */
  private String latestEngineVersion = "";
  /** URL of the latest engine download. */
  private String engineDownloadUrl = "";
  /** Feedback e-mail recipients. */
  private List<String> feedbackRecipients = new ArrayList<>(List.of("feedback@jukebox.example"));

  public String getTimeZone() {
    return timeZone;
  }

  public void setTimeZone(String timeZone) {
    this.timeZone = timeZone;
  }

  public String getDownloadsDir() {
    return downloadsDir;
  }

  public void setDownloadsDir(String downloadsDir) {
    this.downloadsDir = downloadsDir;
  }

  public String getLegacyJarPath() {
    return legacyJarPath;
  }

  public void setLegacyJarPath(String legacyJarPath) {
    this.legacyJarPath = legacyJarPath;
  }

  public String getLatestEngineVersion() {
    return latestEngineVersion;
  }

  public void setLatestEngineVersion(String latestEngineVersion) {
    this.latestEngineVersion = latestEngineVersion;
  }

  public String getEngineDownloadUrl() {
    return engineDownloadUrl;
  }

  public void setEngineDownloadUrl(String engineDownloadUrl) {
    this.engineDownloadUrl = engineDownloadUrl;
  }

  public List<String> getFeedbackRecipients() {
    return feedbackRecipients;
  }

  public void setFeedbackRecipients(List<String> feedbackRecipients) {
    this.feedbackRecipients = feedbackRecipients;
  }
}
