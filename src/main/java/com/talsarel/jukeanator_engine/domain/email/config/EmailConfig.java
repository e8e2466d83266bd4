/*
 * Wires the email domain together: it builds the one EmailService from the mail sender and
 * EmailProperties, then four event listener beans that each hold that service. The listeners are
 * plain classes with no stereotype annotation, so registering them here as beans is what lets
 * Spring find their @EventListener methods.
 */
package com.talsarel.jukeanator_engine.domain.email.config;

import com.talsarel.jukeanator_engine.domain.email.listener.AccountVerificationEmailListener;
import com.talsarel.jukeanator_engine.domain.email.listener.ContactFeedbackEmailListener;
import com.talsarel.jukeanator_engine.domain.email.listener.FinancialLedgerSplitEmailListener;
import com.talsarel.jukeanator_engine.domain.email.listener.PurchaseReceiptEmailListener;
import com.talsarel.jukeanator_engine.domain.email.service.EmailService;
import com.talsarel.jukeanator_engine.domain.email.service.EmailServiceImpl;
import com.talsarel.jukeanator_engine.domain.financialledger.service.FinancialLedgerService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mail.javamail.JavaMailSender;

@Configuration
public class EmailConfig {

   @Bean
   public EmailService emailService(
         final JavaMailSender mailSender,
         final EmailProperties emailProperties) {
      // The sender address and the ledger recipient list are read from EmailProperties once, when
      // this bean is created, and passed to the implementation's constructor.
      return new EmailServiceImpl(
         mailSender,
         emailProperties.getFromAddress(),
         emailProperties.getFinancialLedgerRecipients());
   }

   @Bean
   public PurchaseReceiptEmailListener purchaseReceiptEmailListener(final EmailService emailService) {
      return new PurchaseReceiptEmailListener(emailService);
   }

   @Bean
   public AccountVerificationEmailListener accountVerificationEmailListener(final EmailService emailService) {
      return new AccountVerificationEmailListener(emailService);
   }

   @Bean
   public ContactFeedbackEmailListener contactFeedbackEmailListener(final EmailService emailService) {
      return new ContactFeedbackEmailListener(emailService);
   }

   /**
    * Only this listener also needs the ledger service, because its event carries just a period id
    * and the full period must be looked up before mailing.
    */
   @Bean
   public FinancialLedgerSplitEmailListener financialLedgerSplitEmailListener(
         final EmailService emailService,
         final FinancialLedgerService financialLedgerService) {
      return new FinancialLedgerSplitEmailListener(emailService, financialLedgerService);
   }
}
