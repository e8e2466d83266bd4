package com.talsarel.jukeanator_engine.web.getapp;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where {@code /get-app} sends a visitor: the store page of the iOS and the Android app, and the web
 * app for every other device. A blank store URL sends that device to the web app too.
 */
@ConfigurationProperties(prefix = "mobile-app")
public class MobileAppProperties {

   private String iosStoreUrl;

   private String androidStoreUrl;

   private String webAppUrl = "/";

   public String getIosStoreUrl() {
      return iosStoreUrl;
   }

   public void setIosStoreUrl(final String iosStoreUrl) {
      this.iosStoreUrl = iosStoreUrl;
   }

   public String getAndroidStoreUrl() {
      return androidStoreUrl;
   }

   public void setAndroidStoreUrl(final String androidStoreUrl) {
      this.androidStoreUrl = androidStoreUrl;
   }

   public String getWebAppUrl() {
      return webAppUrl;
   }

   public void setWebAppUrl(final String webAppUrl) {
      this.webAppUrl = webAppUrl;
   }
}
