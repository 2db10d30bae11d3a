package uk.co.norrotec.io;

import java.io.EOFException;

import uk.co.norrotec.util.Helpful;

/**
 * A closed connection or end of data, with a help id.
 */
@SuppressWarnings ("serial")
public class HEOFException extends EOFException implements Helpful {
    private final String helpId;

    public HEOFException (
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
