/*
 * Emails a summary when a jukebox split period is finalized. The event carries only a period id,
 * so the listener fetches every period from FinancialLedgerService, picks the matching one and
 * hands that DTO to EmailService. If none matches, it logs a warning instead.
 */
package com.talsarel.jukeanator_engine.domain.email.listener;

import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;
import com.talsarel.jukeanator_engine.domain.common.security.SystemPrincipal;
import com.talsarel.jukeanator_engine.domain.email.service.EmailService;
import com.talsarel.jukeanator_engine.domain.financialledger.event.JukeboxSplitFinalizedEvent;
import com.talsarel.jukeanator_engine.domain.financialledger.service.FinancialLedgerService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class FinancialLedgerSplitEmailListener {
   private static final Logger log = LoggerFactory.getLogger(FinancialLedgerSplitEmailListener.class);
   private final EmailService emailService;
   private final FinancialLedgerService financialLedgerService;

   public FinancialLedgerSplitEmailListener(
         final EmailService emailService,
         final FinancialLedgerService financialLedgerService) {
      this.emailService = Objects.requireNonNull(emailService);
      this.financialLedgerService = Objects.requireNonNull(financialLedgerService);
   }

   @Async
   @EventListener
   public void onJukeboxSplitFinalized(final JukeboxSplitFinalizedEvent event) {
      // Matching is a linear scan with Objects.equals, so a null id matches only a null identity.
      // With periods 3 and 7 and event id 7, the second is mailed; with event id 9, nothing is
      // sent and only the warning is logged. If ids repeat, findFirst takes the earliest in list
      // order.
      new SecurityContextPropagatingRunnable(
            () -> financialLedgerService.getAllPeriods().stream()
               .filter(period -> Objects.equals(period.persistentIdentity(), event.periodId()))
               .findFirst()
               .ifPresentOrElse(
                  emailService::sendFinancialLedgerSplitSummaryEmail,
                  () -> log.warn("Finalized split period {} not found; no summary email sent",
                     event.periodId())),
         SystemPrincipal.SystemAuthenticationToken.INSTANCE)
            .run();
   }
}
