package com.talsarel.jukeanator_engine.domain.common.exception;

/**
 * An exception that indicates that some entity being fetched from some repository cannot be found by the key.
 *
 */
public final class EntityDoesNotExistException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so callers must handle a missing key when they load.
	 */
	public EntityDoesNotExistException(
		final String	message
		)
	{
		super( message );
	}
}
