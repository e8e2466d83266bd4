/*
 * Sends the account verification email when a VerificationEmailRequestedEvent is published,
 * passing the event's address, first name, link and expiry to EmailService.
 */
package com.talsarel.jukeanator_engine.domain.email.listener;

import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;
import com.talsarel.jukeanator_engine.domain.common.security.SystemPrincipal;
import com.talsarel.jukeanator_engine.domain.email.service.EmailService;
import com.talsarel.jukeanator_engine.domain.user.event.VerificationEmailRequestedEvent;

import java.util.Objects;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class AccountVerificationEmailListener {
   private final EmailService emailService;

   public AccountVerificationEmailListener(final EmailService emailService) {
      this.emailService = Objects.requireNonNull(emailService);
   }

   @Async
   @EventListener
   public void onVerificationEmailRequested(final VerificationEmailRequestedEvent event) {
      new SecurityContextPropagatingRunnable(
            () -> emailService.sendAccountVerificationEmail(
               event.emailAddress(),
               event.firstName(),
               event.verificationUrl(),
               event.expiresAt()),
         SystemPrincipal.SystemAuthenticationToken.INSTANCE)
            .run();
   }
}
