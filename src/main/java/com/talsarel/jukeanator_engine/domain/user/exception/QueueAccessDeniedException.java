/*
 * Unchecked exception signalling that a user was denied access to a queue.
 */
package com.talsarel.jukeanator_engine.domain.user.exception;

public class QueueAccessDeniedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public QueueAccessDeniedException(String message) {
		super(message);
	}
}
