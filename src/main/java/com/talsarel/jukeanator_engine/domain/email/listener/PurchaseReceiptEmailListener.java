/*
 * Listens for each MobilePurchaseRecordedEvent and passes the recorded transaction's fields to
 * EmailService.sendPurchaseReceiptEmail. The call runs as the system principal, through
 * SecurityContextPropagatingRunnable, on the task executor enabled by @EnableAsync.
 */
package com.talsarel.jukeanator_engine.domain.email.listener;

import com.talsarel.jukeanator_engine.domain.common.security.SecurityContextPropagatingRunnable;
import com.talsarel.jukeanator_engine.domain.common.security.SystemPrincipal;
import com.talsarel.jukeanator_engine.domain.email.service.EmailService;
import com.talsarel.jukeanator_engine.domain.financialledger.dto.LocalMobileTransactionDto;
import com.talsarel.jukeanator_engine.domain.financialledger.event.MobilePurchaseRecordedEvent;

import java.util.Objects;

import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * Mails the purchaser a receipt off the publishing thread once a mobile purchase is recorded.
 */
public class PurchaseReceiptEmailListener {
   private final EmailService emailService;

   public PurchaseReceiptEmailListener(final EmailService emailService) {
      // Rejecting null here fails at construction, not at the first purchase.
      this.emailService = Objects.requireNonNull(emailService);
   }

   /**
    * Because the void method runs asynchronously, an exception from the mail send is not thrown
    * back to the code that published the event.
    */
   @Async
   @EventListener
   public void onMobilePurchaseRecorded(final MobilePurchaseRecordedEvent event) {
      // The id and location id are Integer but the mail method takes int, so a null in either
      // throws NullPointerException on unboxing.
      final LocalMobileTransactionDto purchase = event.transaction();
      // The purchase's id and location id are the receipt's purchase and jukebox numbers.
      new SecurityContextPropagatingRunnable(
            () -> emailService.sendPurchaseReceiptEmail(
               purchase.emailAddress(),
               purchase.firstName(),
               purchase.persistentIdentity(),
               purchase.locationId(),
               purchase.totalAmount(),
               purchase.songTitle(),
               purchase.artistName(),
               purchase.purchasedAt(),
               purchase.totalVotes(),
               purchase.jukeboxDisplayName()),
         SystemPrincipal.SystemAuthenticationToken.INSTANCE)
            .run();
   }
}
