/*
 * Prints each report as one timestamped line on standard error, tagged by severity; the id
 * argument is never printed and clear does nothing.
 */
package uk.co.norrotec.util;

public class StderrReporter implements Reporter
{
    private void print (String type, String text)
    {
        long timestamp;

        timestamp = System.currentTimeMillis ();
        // The long millisecond count feeds all three time conversions, so a warning prints a line
        // such as 14:03:07: Warning: text in local time.
        System.err.println (String.format
            ("%1$tH:%1$tM:%1$tS: %2$s: %3$s", timestamp, type, text));
    }
    
    @Override public void fatal (String message)
    {
        print ("Fatal", message);
    }

    @Override public void fatal (String message, Throwable throwable)
    {
        print ("Fatal", message);
        // printStackTrace writes the stack trace to standard error after the line is printed.
        throwable.printStackTrace ();
    }

    @Override public void error (String id, String message)
    {
        print ("Error", message);
    }

    @Override public void warning (String id, String message)
    {
        print ("Warning", message);
    }

    @Override public void info (String id, String message)
    {
        print ("Info", message);
    }

    @Override public void debug (String message)
    {
        print ("Debug", message);
    }
        
    @Override public void debug (String message, Throwable throwable)
    {
        print ("Debug", message);
        throwable.printStackTrace ();
    }

    @Override public void trace (String message)
    {
        print ("Trace", message);
    }
    
    @Override public void clear ()
    {
    }
}
