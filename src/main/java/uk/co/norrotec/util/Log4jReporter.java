/*
 * Forwards Reporter messages to a log4j Logger at the matching level, first flattening each
 * multi-line message into one line; the component argument of error, warning and info is not
 * passed on, and clear does nothing.
 */
package uk.co.norrotec.util;

import org.apache.log4j.Logger;

public class Log4jReporter implements Reporter
{

    private final Logger logger;

    /**
     * Joins the message's lines with ": ", so "Open failed\nNo such file" becomes "Open failed: No
     * such file"; trailing newlines vanish because split drops trailing empty strings.
     */
    private String joinLines(final String msg)
    {
        final String[] lines = msg.split("\n");
        String result = "";
        for (int i = 0; i < lines.length; i++)
        {
            if (i != 0)
                result += ": ";
            result += lines[i];
        }
        return result;
    }

    public Log4jReporter(final Logger logger)
    {
        this.logger = logger;
    }

    public void fatal(final String msg)
    {
        logger.fatal(joinLines(msg));
    }

    public void fatal(final String msg, final Throwable cause)
    {
        logger.fatal(joinLines(msg), cause);
    }

    public void error(final String component, final String msg)
    {
        logger.error(joinLines(msg));
    }

    public void warning(final String component, final String msg)
    {
        logger.warn(joinLines(msg));
    }

    public void info(final String component, final String msg)
    {
        logger.info(joinLines(msg));
    }

    public void debug(final String msg)
    {
        logger.debug(joinLines(msg));
    }

    public void debug(final String msg, final Throwable cause)
    {
        logger.debug(joinLines(msg), cause);
    }

    public void trace(final String msg)
    {
        logger.trace(joinLines(msg));
    }

    public void clear()
    {
    }

}
