/*
 * Declares the reporting calls by severity; error, warning and info carry an id with the message,
 * while fatal and debug may also carry a Throwable.
 */
package uk.co.norrotec.util;

public interface Reporter
{
    public void fatal(String object);
    public void fatal(String object, Throwable throwable);
    public void error(String id, String object);
    public void warning(String id, String object);
    public void info(String id, String object);
    public void debug(String object);
    public void debug(String object, Throwable throwable);
    public void trace(String object);
    public void clear();
}
