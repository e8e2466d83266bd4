package com.talsarel.jukeanator_engine.domain.financialledger.service;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.JukeboxSplitPeriodDto;

import java.util.List;

/**
 * Read access to the financial ledger.
 */
public interface FinancialLedgerService {

	/**
	 * @return every stored jukebox split period, ordered by id
	 */
	List<JukeboxSplitPeriodDto> getAllPeriods();
}
