/*
 * Unchecked exception signalling that a registration used an email address already taken.
 */
package com.talsarel.jukeanator_engine.domain.user.exception;

public class EmailAlreadyRegisteredException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public EmailAlreadyRegisteredException(String message) {
		super(message);
	}
}
