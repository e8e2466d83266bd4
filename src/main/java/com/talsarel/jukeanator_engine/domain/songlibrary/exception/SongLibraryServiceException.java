package com.talsarel.jukeanator_engine.domain.songlibrary.exception;

/**
 * The base of the exceptions thrown by the song library service.
 */
public class SongLibraryServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SongLibraryServiceException
    (
        String message
    )
    {
        super(message);
    }
}
