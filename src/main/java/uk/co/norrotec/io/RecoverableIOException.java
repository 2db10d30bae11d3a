package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.util.Helpful;

/**
 * Bad data that was read and dropped; the connection is still usable and the next read may
 * succeed. It is not an InterruptedIOException, so callers that catch timeouts first do not take it
 * for one.
 */
@SuppressWarnings ("serial")
public class RecoverableIOException extends IOException implements Helpful {
    private final String helpId;

    public RecoverableIOException (
            String            helpId,
            String            message)
    {
        super (message);
        this.helpId = helpId;
    }

    @Override
    public String getHelpId ()
    {
        return helpId;
    }
}
