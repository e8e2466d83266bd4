package com.talsarel.jukeanator_engine.domain.common.repository;

import com.talsarel.jukeanator_engine.domain.common.exception.EntityDoesNotExistException;

/**
 * All repositories that load/store aggregate roots should implement this interface.
 */
public interface AggregateRootRepository<T> {

	/**
	 * Loads an aggregate root.
	 * 
	 * @param rootKey					The key of the aggregate root to fetch.
	 * 
	 * @return							The root aggregate.
	 * 
	 * @throws EntityDoesNotExistException
	 */
	T loadAggregateRoot(
		final String		rootKey
		) throws EntityDoesNotExistException;
	
	/**
	 * Loads an aggregate root.
	 * 
	 * @param rootId					The ID of the aggregate root to fetch
	 * 
	 * @return							The root aggregate.
	 * 
	 * @throws EntityDoesNotExistException
	 */
	T loadAggregateRoot(
		final int		rootId
		) throws EntityDoesNotExistException;
	
	/**
	 * Stores an aggregate root. If one does not exist for the ID return by the aggregate root, 
	 * one will be created. This method may be used to update an existing aggregate root.
	 * 
	 * @param rootEntity				The aggregate root to persist. 
	 */
	void storeAggregateRoot(
		final T			rootEntity
		);

}
