package com.talsarel.jukeanator_engine.domain.songqueue.exception;

/**
 * Exception thrown when a song or album cannot be added to the queue because
 * it would exceed the maximum queue size limit.
 */
public class QueueFullException extends SongNotEligibleException {
    /**
     * Subclass of SongNotEligibleException, so handlers catching that type also catch a full
     * queue.
     */
    private static final long serialVersionUID = 1L;

    public QueueFullException(String message) {
        super(message);
    }
}
