/*
 * Pairs an I/O error message with a help id, which ServiceTask hands to the reporter's error line
 * when a service fails.
 */
package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.util.Helpful;

/**
 * An I/O error with a help id.
 */
@SuppressWarnings ("serial")
public class HIOException extends IOException implements Helpful {
    // Null when the error has no help entry, as for a port that can't be opened.
    private final String helpId;

    public HIOException (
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
