package com.talsarel.jukeanator_engine.domain.user.exception;

/** Thrown when a supplied password is incorrect. */
public class IncorrectPasswordException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, unlike InvalidCredentialsException, so it needs no throws clause.
	 */
	public IncorrectPasswordException(String message) {
		super(message);
	}
}
