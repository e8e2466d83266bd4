/*
 * Unchecked exception carrying only a message, so callers need not declare it; QueueFullException
 * extends it.
 */
package com.talsarel.jukeanator_engine.domain.songqueue.exception;

public class SongNotEligibleException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SongNotEligibleException(String message) {
        super(message);
    }
}
