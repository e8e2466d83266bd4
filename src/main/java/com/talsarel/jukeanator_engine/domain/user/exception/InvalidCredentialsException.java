/*
 * Checked exception for rejected credentials; catching it also catches its subclass
 * AccountNotVerifiedException.
 */
package com.talsarel.jukeanator_engine.domain.user.exception;

public class InvalidCredentialsException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidCredentialsException(String message) {
		super(message);
	}
}
