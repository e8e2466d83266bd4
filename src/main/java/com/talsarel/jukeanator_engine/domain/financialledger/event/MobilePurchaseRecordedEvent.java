package com.talsarel.jukeanator_engine.domain.financialledger.event;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.LocalMobileTransactionDto;

/** Fired once a mobile purchase has been recorded. */
public record MobilePurchaseRecordedEvent(LocalMobileTransactionDto transaction) {
}
