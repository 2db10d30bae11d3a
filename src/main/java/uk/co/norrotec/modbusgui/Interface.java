package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.util.Reporter;

/**
 * A communication interface that can be opened as a connection or used to
 * run a slave service.
 */
public interface Interface {
    Connection open(Reporter reporter) throws IOException;

    void close();

    /**
     * Runs the given service as a slave over this interface using the executor. Setup failures
     * throw IOException.
     */
    void startSlave(ExecutorService executor, Service service, Reporter reporter) throws IOException;
}
