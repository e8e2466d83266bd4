/*
 * Holds the settings bound from properties under the email prefix: whether account verification is
 * required, the sender address, who receives ledger split summaries, the base URL for verification
 * links and how long verification tokens last. Fields start at their defaults, and each setter
 * replaces the value.
 */
package com.talsarel.jukeanator_engine.domain.email.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Validated
@ConfigurationProperties(prefix = "email")
public class EmailProperties {
   private boolean verificationRequired = true;
   private String fromAddress = "jukebox-admin@mail.example";
   private List<String> financialLedgerRecipients = new ArrayList<>(List.of("jukebox-admin@mail.example"));
   /**
    * Has no default, so it stays null unless configured.
    */
   private String verificationBaseUrl;
   private Duration verificationTokenTtl = Duration.ofHours(24);

   public boolean isVerificationRequired() {
      return verificationRequired;
   }

   public void setVerificationRequired(final boolean verificationRequired) {
      this.verificationRequired = verificationRequired;
   }

   public String getFromAddress() {
      return fromAddress;
   }

   public void setFromAddress(final String fromAddress) {
      this.fromAddress = fromAddress;
   }

   /**
    * Returns the stored list itself rather than a copy.
    */
   public List<String> getFinancialLedgerRecipients() {
      return financialLedgerRecipients;
   }

   /**
    * Cleans the bound list by dropping null or blank entries and trimming the rest, so [" a@x ",
    * "", null] becomes ["a@x"]. A null argument yields an empty list, which replaces the default
    * recipient instead of keeping it.
    */
   public void setFinancialLedgerRecipients(final List<String> financialLedgerRecipients) {
      final List<String> cleaned = new ArrayList<>();
      if(financialLedgerRecipients != null) {
         for(String recipient : financialLedgerRecipients) {
            if(recipient != null && !recipient.isBlank()) {
               cleaned.add(recipient.trim());
            }
         }
      }
      this.financialLedgerRecipients = cleaned;
   }

   public String getVerificationBaseUrl() {
      return verificationBaseUrl;
   }

   public void setVerificationBaseUrl(final String verificationBaseUrl) {
      this.verificationBaseUrl = verificationBaseUrl;
   }

   public Duration getVerificationTokenTtl() {
      return verificationTokenTtl;
   }

   public void setVerificationTokenTtl(final Duration verificationTokenTtl) {
      this.verificationTokenTtl = verificationTokenTtl;
   }
}
