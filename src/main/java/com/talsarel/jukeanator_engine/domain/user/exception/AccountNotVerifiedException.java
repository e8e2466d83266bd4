package com.talsarel.jukeanator_engine.domain.user.exception;

/** Thrown when an account exists but has not been verified yet. */
public class AccountNotVerifiedException extends InvalidCredentialsException {
	/**
	 * Extends the checked credentials exception, so callers catching that also catch this.
	 */
	private static final long serialVersionUID = 1L;

	public AccountNotVerifiedException(String message) {
		super(message);
	}
}
