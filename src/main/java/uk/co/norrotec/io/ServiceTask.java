package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * Runs a service on one connection until it is interrupted or the connection fails, then closes
 * the connection.
 */
public class ServiceTask implements Runnable {
    private final Connection connection;
    private final Service    service;
    private final Reporter   reporter;

    public ServiceTask (
            Connection        connection,
            Service           service,
            Reporter          reporter)
    {
        this.connection = connection;
        this.service = service;
        this.reporter = reporter;
    }

    @Override
    public void run ()
    {
        Event.checkIsNotEventDispatchThread ();
        try {
            service.serve (connection);
        } catch (InterruptedException e) {
          } catch (HEOFException e) {
            // The other end went away, which is how a master ends a TCP session.
            if  (reporter != null)
                reporter.info (e.getHelpId (), Exceptions.getMessage (e));
          } catch (HIOException e) {
            if  (reporter != null)
                reporter.error (e.getHelpId (), Exceptions.getMessage (e));
          } catch (IOException e) {
            if  (reporter != null)
                reporter.error (null, Exceptions.getMessage (e));
          } finally {
            connection.close ();
          }
    }
}
