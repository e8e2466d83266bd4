/*
 * Builds each mail's subject and body by string concatenation and hands them to the one private
 * send. A receipt or verification goes to the single address given, the split summary to the fixed
 * ledger list taken at construction, and feedback to the recipients the caller passes. Values
 * print through their toString: a BigDecimal keeps its scale, so 12.50 shows as "Total: 12.50", an
 * Instant prints in ISO-8601 form in UTC, and a null field prints as "null".
 */
package com.talsarel.jukeanator_engine.domain.email.service;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.JukeboxSplitPeriodDto;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Objects;

import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;

/**
 * Sends each email as one plain-text message through the {@link JavaMailSender}; the mail server
 * is contacted only when a message is sent.
 */
public class EmailServiceImpl implements EmailService {
   private final JavaMailSender mailSender;
   private final String fromAddress;
   private final List<String> financialLedgerRecipients;

   public EmailServiceImpl(
         final JavaMailSender mailSender,
         final String fromAddress,
         final List<String> financialLedgerRecipients) {
      this.mailSender = Objects.requireNonNull(mailSender);
      this.fromAddress = fromAddress;
      // List.copyOf keeps later changes to the caller's list out of this service, and throws
      // NullPointerException when the list or any entry is null.
      this.financialLedgerRecipients = List.copyOf(financialLedgerRecipients);
   }

   @Override
   public void sendPurchaseReceiptEmail(
         final String emailAddress,
         final String firstName,
         final int purchaseId,
         final int jukeboxId,
         final BigDecimal totalAmount,
         final String songTitle,
         final String artistName,
         final Instant purchasedAt,
         final int totalVotes,
         final String jukeboxDisplayName) {
      // For purchase 42 the subject reads "Your jukebox purchase receipt #42"; List.of throws
      // NullPointerException when the address is null, before any mail is built.
      send(List.of(emailAddress), "Your jukebox purchase receipt #" + purchaseId,
         "Hi " + firstName + ",\n\n"
            + "Thank you for your purchase at " + jukeboxDisplayName + ".\n\n"
            + "Purchase: #" + purchaseId + "\n"
            + "Jukebox: " + jukeboxDisplayName + " (#" + jukeboxId + ")\n"
            + "Song: " + songTitle + " by " + artistName + "\n"
            + "Votes: " + totalVotes + "\n"
            + "Total: " + totalAmount + "\n"
            + "Date: " + purchasedAt + "\n");
   }

   @Override
   public void sendAccountVerificationEmail(
         final String emailAddress,
         final String firstName,
         final String verificationUrl,
         final Instant expiresAt) {
      send(List.of(emailAddress), "Verify your email address",
         "Hi " + firstName + ",\n\n"
            + "Please verify your email address by opening this link:\n"
            + verificationUrl + "\n\n"
            + "The link expires at " + expiresAt + ".\n");
   }

   @Override
   public void sendFinancialLedgerSplitSummaryEmail(final JukeboxSplitPeriodDto period) {
      // Each LocalDate prints as yyyy-MM-dd, both in the subject and in the body's Period line.
      send(financialLedgerRecipients, "Jukebox split summary: " + period.jukeboxDisplayName() + ", "
            + period.periodStart() + " to " + period.periodEnd(),
         "Split period: #" + period.persistentIdentity() + "\n"
            + "Jukebox: " + period.jukeboxDisplayName() + " (#" + period.locationId() + ")\n"
            + "Period: " + period.periodStart() + " to " + period.periodEnd() + "\n"
            + "Gross: " + period.grossAmount() + "\n"
            + "Location share: " + period.locationShare() + "\n"
            + "Operator share: " + period.operatorShare() + "\n");
   }

   @Override
   public void sendContactFeedbackEmail(
         final List<String> recipients,
         final String visitorEmail,
         final String comments) {
      // The visitor's address and comments go into the subject and body unchanged.
      send(recipients, "Contact feedback from " + visitorEmail,
         "From: " + visitorEmail + "\n\n" + comments + "\n");
   }

   private void send(final List<String> to, final String subject, final String text) {
      final SimpleMailMessage message = new SimpleMailMessage();
      message.setFrom(fromAddress);
      // The list is turned into the array SimpleMailMessage takes; every address becomes a To
      // recipient of the one message.
      message.setTo(to.toArray(String[]::new));
      message.setSubject(subject);
      message.setText(text);
      // A failure surfaces as Spring's unchecked MailException, which is not caught here and
      // reaches the caller.
      mailSender.send(message);
   }
}
