package uk.co.norrotec.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

public class SocketConnection implements Connection {
    private final String host;
    private final int    port;

    private volatile Socket  socket;
    private InputStream      input;
    private OutputStream     output;
    private final Object     lock                    = new Object ();

    /**
     * Wraps a socket accepted by a server; it is open already, so open must not be called.
     */
    public SocketConnection (
            Socket            socket) throws IOException
    {
        host = null;
        port = 0;
        this.socket = socket;
        input = socket.getInputStream ();
        output = socket.getOutputStream ();
    }

    public SocketConnection (
            String            host,
            int               port)
    {
        this.host = host;
        this.port = port;
        socket = null;
    }

    @Override
    public void open (
            Reporter reporter) throws IOException
    {
        if  (host == null)
            throw new IllegalStateException ("Host/port not specified");
        synchronized (lock)
          {
            // Reopening replaces any existing socket.
            if  (socket != null)
                socket.close ();
            socket = null;
            Socket newSocket;
            try {
                newSocket = new Socket (host, port);
              } catch (UnknownHostException exception) {
                throw new HIOException ("I115", "Unknown host: " + host);
              } catch (IOException exception) {
                // For example "Connection refused" when nothing listens on the port.
                throw new IOException ("Can't connect to host " + host + " port " + port
                        + ": " + Exceptions.getMessage (exception), exception);
              }
            // Requests are small and each is written in one call, so they go out at once.
            newSocket.setTcpNoDelay (true);
            input = newSocket.getInputStream ();
            output = newSocket.getOutputStream ();
            socket = newSocket;
          }
        if  (reporter != null)
            reporter.info (null,
                    "Connected to host " + host + " port " + port);
    }

    @Override
    public boolean isOpen ()
    {
        return socket != null;
    }

    /**
     * Blocking makes no difference here: a stream has no packets to keep apart, so every read
     * waits up to the timeout.
     */
    @Override
    public int read (
            byte[]            buffer,
            int               offset,
            int               length,
            int               timeout,
            boolean           blocking) throws IOException, InterruptedException
    {
        Event.checkIsNotEventDispatchThread ();
        if  (length == 0)
            return 0;

        while (true)
          {
            if  (Thread.interrupted ())
                throw new InterruptedException ();
            synchronized (lock)
              {
                if  (socket == null)
                    throw new HEOFException ("I100", "Connection closed");
                // Wait in short slices so that interrupts are noticed. A zero timeout would mean
                // wait for ever to the socket, so the slice is at least 1 ms.
                int interval        = timeout > 200 ? 200 : timeout > 0 ? timeout : 1;
                socket.setSoTimeout (interval);
                try {
                    int done        = input.read (buffer, offset, length);
                    // The other end has closed the connection.
                    if  (done < 0)
                        throw new HEOFException ("I100", "Connection closed");
                    return done;
                  } catch (SocketTimeoutException e) {
                    timeout        -= interval;
                    if  (timeout <= 0)
                        throw new HInterruptedIOException ("I120", "Timed out");
                  }
              }
            // Runs outside the lock, so writers and close get a chance between receive slices.
            Thread.yield ();
          }
    }

    @Override
    public void write (byte[] buffer, int offset, int length)
            throws IOException
    {
        Event.checkIsNotEventDispatchThread ();
        synchronized (lock)
          {
            if  (socket == null)
                throw new HEOFException ("I100", "Connection closed");
            output.write (buffer, offset, length);
          }
    }

    @Override
    public void drain ()
    {}

    @Override
    public void flush ()
    {}

    @Override
    public byte[] discardInput ()
    {
        Event.checkIsNotEventDispatchThread ();
        // Runs without the lock, so it does not wait for a read that is in progress. Only what has
        // already arrived is taken, so the read below does not block.
        if  (socket == null)
            return null;
        try {
            int pending = input.available ();
            if  (pending <= 0)
                return null;
            byte[] buffer = new byte [pending];
            int done = input.read (buffer, 0, pending);
            if  (done <= 0)
                return null;
            return Arrays.copyOf (buffer, done);
          } catch (IOException exception) {
            // A broken connection shows up on the next read or write.
            return null;
          }
    }

    @Override
    public void close ()
    {
        Event.checkIsNotEventDispatchThread ();
        synchronized (lock)
          {
            if  (socket != null)
              {
                try {
                    // Close is best effort; failures are ignored and the connection is marked
                    // closed anyway.
                    socket.close ();
                  } catch (Exception exception) {
                  }
                socket = null;
              }
          }
    }
}
