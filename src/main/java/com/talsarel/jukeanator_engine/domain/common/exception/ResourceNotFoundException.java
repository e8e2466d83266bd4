package com.talsarel.jukeanator_engine.domain.common.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * An exception that indicates that a resource asked for by its id does not exist; a web request
 * that ends in it is answered 404.
 *
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public final class ResourceNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so services can throw it straight through their controllers.
	 */
	public ResourceNotFoundException(
		final String	message
		)
	{
		super( message );
	}
}
