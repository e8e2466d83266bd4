/*
 * Unchecked exception holding only a message, so callers need not declare or catch it.
 */
package com.talsarel.jukeanator_engine.domain.common.security;

public class InvalidPrincipalException  extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidPrincipalException(
		final String	message
		)
	{
		super( message );
	}
}
