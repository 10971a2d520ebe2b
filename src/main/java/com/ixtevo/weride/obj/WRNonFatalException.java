package com.ixtevo.weride.obj;

/**
 * WeRide Exception for errors that are not critical.
 */
public class WRNonFatalException extends Exception
{
    // ----------------------------------------------------------------------------
    //region Constructors
    // ----------------------------------------------------------------------------
    /**
     * Constructor
     */
    public WRNonFatalException(final String exceptionMessage)
    {
        super(exceptionMessage);
    }
    //endregion
}
