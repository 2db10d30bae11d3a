/*
 * Checked exception carrying a message and an optional help id; getHelpId returns null when the
 * one-argument constructor was used.
 */
package uk.co.norrotec.util;

@SuppressWarnings("serial")
public class ValueException extends Exception implements Helpful
{
    private final String helpId;

    public ValueException (String message)
    {
        super (message);
        helpId = null;
    }

    public ValueException (String helpId, String message)
    {
        super (message);
        this.helpId = helpId;
    }

    public String getHelpId ()
    {
        return helpId;
    }
}
