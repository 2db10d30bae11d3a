/*
 * Reports an uncaught exception as fatal, naming the thread, then ends the JVM with status 1.
 */
package uk.co.norrotec.util;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private Reporter reporter;

    public UncaughtExceptionHandler (Reporter reporter)
    {
        this.reporter = reporter;
    }

    @Override public void uncaughtException (Thread thread, Throwable throwable)
    {
        // Without a reporter, the message and stack trace go to standard error; either way,
        // System.exit follows.
        if (reporter != null) {
            reporter.fatal ("Uncaught exception in thread '" + thread.getName ()
                + "'", throwable);
        } else {
            System.err.println ("Uncaught exception in thread '"
                + thread.getName () + "'");
            throwable.printStackTrace ();
        }
        System.exit (1);
    }
}
