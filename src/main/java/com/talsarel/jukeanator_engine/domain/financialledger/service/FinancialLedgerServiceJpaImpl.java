/*
 * Runs one JPQL query inside a programmatic transaction and turns each loaded entity into a DTO.
 * An empty table gives an empty list.
 */
package com.talsarel.jukeanator_engine.domain.financialledger.service;

import com.talsarel.jukeanator_engine.domain.financialledger.dto.JukeboxSplitPeriodDto;
import com.talsarel.jukeanator_engine.domain.financialledger.model.JukeboxSplitPeriodEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.List;
import java.util.Objects;

import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Reads the split periods stored in the program's database.
 */
@Service
public final class FinancialLedgerServiceJpaImpl implements FinancialLedgerService {

	private final EntityManager em;
	private final TransactionTemplate tx;

	public FinancialLedgerServiceJpaImpl(EntityManagerFactory entityManagerFactory,
			PlatformTransactionManager transactionManager) {
		// Both checks fail at construction instead of at the first query.
		Objects.requireNonNull(entityManagerFactory, "entityManagerFactory cannot be null");
		Objects.requireNonNull(transactionManager, "transactionManager cannot be null");
		// The shared proxy can be kept in a field; each call goes to the EntityManager bound to
		// the current transaction.
		this.em = SharedEntityManagerCreator.createSharedEntityManager(entityManagerFactory);
		this.tx = new TransactionTemplate(transactionManager);
	}

	@Override
	public List<JukeboxSplitPeriodDto> getAllPeriods() {
		// toList drains the result stream inside the callback, before the transaction ends and the
		// stream closes; tx.execute returns that list.
		return tx.execute(status -> em.createQuery(
						"select p from JukeboxSplitPeriodEntity p order by p.persistentIdentity",
						JukeboxSplitPeriodEntity.class)
				.getResultStream()
				.map(JukeboxSplitPeriodEntity::toDto)
				.toList());
	}
}
