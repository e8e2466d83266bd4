package com.talsarel.jukeanator_engine.web.getapp;

import java.net.URI;
import java.util.Locale;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Redirects visitors to the app store matching their device.
 *
 * <p>Apple platforms use {@link MobileAppProperties#getIosStoreUrl()} when set. Android uses
 * {@link MobileAppProperties#getAndroidStoreUrl()} when set. All other clients, and devices whose store URL
 * is not set, fall back to {@link MobileAppProperties#getWebAppUrl()}.
 */
@RestController
public class GetAppController {
   private final MobileAppProperties properties;

   public GetAppController(MobileAppProperties properties) {
      this.properties = properties;
   }

   @GetMapping("/get-app")
   public ResponseEntity<Void> getApp(@RequestHeader(value = "User-Agent", required = false) String userAgent) {
      // A 302 that is never stored, with Vary on User-Agent, keeps one device's redirect from
      // being reused for another.
      return ResponseEntity.status(HttpStatus.FOUND)
         .location(URI.create(destinationFor(userAgent)))
         .cacheControl(CacheControl.noStore())
         .header("Vary", "User-Agent")
         .build();
   }

   String destinationFor(String userAgent) {
      // A missing header becomes an empty string, so every check below fails and the web app URL
      // is returned.
      final String agent = userAgent == null ? "" : userAgent.toLowerCase(Locale.ROOT);

      // An Apple device whose iOS URL is blank falls through to the Android check and then to the
      // web app URL.
      if (agent.contains("iphone") || agent.contains("ipad") || agent.contains("ipod")) {
         if (StringUtils.hasText(properties.getIosStoreUrl())) {
            return properties.getIosStoreUrl().trim();
         }
      }

      if (agent.contains("android")) {
         if (StringUtils.hasText(properties.getAndroidStoreUrl())) {
            return properties.getAndroidStoreUrl().trim();
         }

         // Android with no store URL gets the untrimmed web app URL.
         return properties.getWebAppUrl();
      }

      return properties.getWebAppUrl();
   }
}
