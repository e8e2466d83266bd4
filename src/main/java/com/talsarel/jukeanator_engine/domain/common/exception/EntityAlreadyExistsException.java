package com.talsarel.jukeanator_engine.domain.common.exception;

/**
 * An exception that indicates that an entity being stored in some repository has a key that already exists
 * for that repository, in otherwords an entity with the key already exists.
 *
 */
public final class EntityAlreadyExistsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers that store entities must handle a duplicate key.
	 */
	public EntityAlreadyExistsException(
		final String	message
		)
	{
		super( message );
	}
}
