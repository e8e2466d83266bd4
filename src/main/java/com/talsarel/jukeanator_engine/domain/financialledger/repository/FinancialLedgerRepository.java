package com.talsarel.jukeanator_engine.domain.financialledger.repository;

import com.talsarel.jukeanator_engine.domain.common.repository.AggregateRootRepository;
import com.talsarel.jukeanator_engine.domain.financialledger.model.FinancialLedgerRootEntity;

public interface FinancialLedgerRepository extends AggregateRootRepository<FinancialLedgerRootEntity> {

		/**
		 * @return the next persistent identity for a financial ledger root entity
		 */
		Integer nextPersistentIdentity();


		/**
		 * Removes every ledger record; nothing in this interface limits it to one location or
		 * ledger, so callers must expect a full wipe.
		 */
		void deleteAllLedgerData();


}
