package uk.co.norrotec.io;

import java.io.IOException;

/**
 * Answers the requests that arrive on a connection, until interrupted or the connection fails.
 */
public interface Service {
    public void serve (
            Connection        connection) throws InterruptedException, IOException;
}
