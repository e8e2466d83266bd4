package com.talsarel.jukeanator_engine.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The {@code app} settings: the mode this instance runs in ({@code master} is the license
 * server, anything else a location kiosk), its data dir and the master instance it talks to.
 */
@ConfigurationProperties(prefix = "app")
public class AppProperties {

   private String mode;

   private String dataDir;

   /** The base URL of the master instance (license server and downloads); unset when there is none. */
   private String masterInstanceUrl;

   public String getMode() {
      return mode;
   }

   public void setMode(final String mode) {
      this.mode = mode;
   }

   public String getDataDir() {
      return dataDir;
   }

   public void setDataDir(final String dataDir) {
      this.dataDir = dataDir;
   }

   public String getMasterInstanceUrl() {
      return masterInstanceUrl;
   }

   public void setMasterInstanceUrl(final String masterInstanceUrl) {
      this.masterInstanceUrl = masterInstanceUrl;
   }
}
