package uk.co.norrotec.io;

import java.io.IOException;

import uk.co.norrotec.util.Reporter;

/**
 * A byte link to another party: a socket, a datagram socket or a serial port. Callers that need a
 * send and its reply, or a whole message, to stay together lock on the connection object.
 */
public interface Connection {
    /**
     * Opens the connection, reporting where it goes as an info line.
     */
    public void open (
            Reporter          reporter) throws IOException;

    public boolean isOpen ();

    /**
     * Reads some bytes, waiting up to the timeout for the first of them. It returns at least one
     * byte, or throws HInterruptedIOException ("I120") on a timeout, HEOFException ("I100") when
     * the connection is closed, or InterruptedException when the thread is interrupted. Blocking
     * false lets a connection that buffers whole packets answer from its buffer alone.
     */
    public int read (
            byte[]            buffer,
            int               offset,
            int               length,
            int               timeout,
            boolean           blocking) throws IOException, InterruptedException;

    public void write (
            byte[]            buffer,
            int               offset,
            int               length) throws IOException;

    /**
     * Waits until written data has gone out.
     */
    public void drain ();

    /**
     * Pushes out any data held back by the connection.
     */
    public void flush ();

    /**
     * Throws away input that has arrived but not been read.
     *
     * @return the bytes thrown away, or null if there were none
     */
    public byte[] discardInput ();

    public void close ();
}
