/*
 * Forwards a submitted contact form by email: on each ContactFeedbackSubmittedEvent it passes the
 * event's recipient list, the visitor's address and their comments to EmailService.
 */
package com.talsarel.jukeanator_engine.domain.email.listener;

import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;
import com.talsarel.jukeanator_engine.domain.common.security.SystemPrincipal;
import com.talsarel.jukeanator_engine.domain.email.service.EmailService;
import com.talsarel.jukeanator_engine.domain.licenseserver.event.ContactFeedbackSubmittedEvent;

import java.util.Objects;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class ContactFeedbackEmailListener {
   private final EmailService emailService;

   public ContactFeedbackEmailListener(final EmailService emailService) {
      this.emailService = Objects.requireNonNull(emailService);
   }

   @Async
   @EventListener
   public void onContactFeedbackSubmitted(final ContactFeedbackSubmittedEvent event) {
      new SecurityContextPropagatingRunnable(
            () -> emailService.sendContactFeedbackEmail(
               event.recipients(),
               event.visitorEmail(),
               event.comments()),
         SystemPrincipal.SystemAuthenticationToken.INSTANCE)
            .run();
   }
}
