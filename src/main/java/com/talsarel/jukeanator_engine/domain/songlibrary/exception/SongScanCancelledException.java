package com.talsarel.jukeanator_engine.domain.songlibrary.exception;

/**
 * This exception is thrown when a song scan is cancelled.
 *
 */
public class SongScanCancelledException extends SongLibraryServiceException
{
    /**
     * Keep this value unless the serialized form changes incompatibly.
     */
    private static final long serialVersionUID = 1L;

    public SongScanCancelledException
    (
        String message
    )
    {
        super(message);
    }
}
