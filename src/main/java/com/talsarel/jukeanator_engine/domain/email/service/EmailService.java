/*
 * Declares the four mails the email domain sends: a purchase receipt, an account verification
 * link, a ledger split period summary and a contact form message. Callers supply the content
 * values, and the implementation builds and sends each mail.
 */
package com.talsarel.jukeanator_engine.domain.email.service;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.JukeboxSplitPeriodDto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

public interface EmailService {
   void sendPurchaseReceiptEmail(
      String emailAddress,
      String firstName,
      int purchaseId,
      int jukeboxId,
      BigDecimal totalAmount,
      String songTitle,
      String artistName,
      Instant purchasedAt,
      int totalVotes,
      String jukeboxDisplayName);

   void sendAccountVerificationEmail(
      String emailAddress,
      String firstName,
      String verificationUrl,
      Instant expiresAt);

   /**
    * Takes the whole period DTO rather than an id, so callers must resolve the period first.
    */
   void sendFinancialLedgerSplitSummaryEmail(JukeboxSplitPeriodDto period);

   void sendContactFeedbackEmail(
      List<String> recipients,
      String visitorEmail,
      String comments);
}
