/*
 * Wraps a DatagramSocket as a Connection that exchanges whole datagrams. The socket is either one
 * handed in already bound (server side) or one that open creates and connects to a host and port.
 * read receives a datagram into a fixed 2000-byte buffer and hands it out in pieces; recvOffset
 * and recvLength track the unread part. Socket and buffer state change only under one lock, and
 * socket is volatile so isOpen can read it without that lock. A port-unreachable error closes the
 * socket, after which read and write throw the closed-connection error.
 */
package uk.co.norrotec.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Reporter;

public class UdpConnection implements Connection {
    private final String host;
    private final int    port;
    /**
     * DatagramSocket.receive truncates a datagram longer than this to the buffer length, dropping
     * the excess bytes.
     */
    private static final int    BUFSIZE = 2000;

    private volatile DatagramSocket socket;
    private final byte[]     recvBuf;
    private int              recvOffset;
    private int              recvLength;
    /**
     * Destination for write: the peer of a connected socket or, for an unconnected one, the sender
     * of the last datagram received.
     */
    private SocketAddress    remoteAddress;
    private final Object     lock                    = new Object ();

    public UdpConnection (
            DatagramSocket socket)
    {
        host = null;
        port = 0;
        this.socket = socket;
        // Checked after the assignment, so a closed socket makes the constructor throw before the
        // buffer is allocated.
        if  (socket.isClosed ())
            throw new IllegalArgumentException ("Socket is closed");
        recvBuf = new byte [BUFSIZE];
        recvOffset = 0;
        recvLength = 0;
        // For a socket not connected to a peer this gives null, so write fails with "Not
        // connected" until the first datagram arrives.
        remoteAddress = socket.getRemoteSocketAddress ();
    }

    public UdpConnection (
            String            host,
            int               port)
    {
        this.host = host;
        this.port = port;
        socket = null;
        recvBuf = new byte [BUFSIZE];
    }

    @Override
    public void open (
            Reporter reporter) throws IOException
    {
        if  (host == null)
            throw new IllegalStateException ("Host/port not specified");
        synchronized (lock)
          {
            // Calling open again discards the old socket and any buffered bytes with it.
            if  (socket != null)
                socket.close ();
            try {
                socket = new DatagramSocket ();
                socket.connect (InetAddress.getByName (host), port);
            } catch  (UnknownHostException exception) {
                // Closing and nulling the new socket leaves isOpen false after a failed host
                // lookup.
                socket.close ();
                socket = null;
                throw new HIOException ("I115", "Unknown host: " + host);
            }
            recvOffset = 0;
            recvLength = 0;
            remoteAddress = socket.getRemoteSocketAddress ();
          }
        if  (reporter != null)
            reporter.info (null,
                    "Will send requests to host " + host + " port " + port);
    }

    @Override
    public boolean isOpen ()
    {
        return socket != null;
    }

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

        // In blocking mode every call receives a new datagram, replacing any bytes left over from
        // the previous one.
        if  (blocking)
            while (true)
              {
                if  (Thread.interrupted ())
                    throw new InterruptedException ();
                synchronized (lock)
                  {
                    if  (socket == null)
                        throw new HEOFException ("I100", "Connection closed");
                    // Wait in short slices so that interrupts are noticed.
                    int interval        = timeout > 200 ? 200 : timeout;
                    socket.setSoTimeout (interval);
                    boolean done        = false;
                    try {
                        DatagramPacket packet =
                                new DatagramPacket (recvBuf, BUFSIZE);
                        socket.receive (packet);
                        // Only an unconnected socket retargets write, so a server replies to
                        // whoever sent last.
                        if  (! socket.isConnected ())
                            remoteAddress = packet.getSocketAddress ();
                        recvOffset = packet.getOffset ();
                        recvLength = packet.getLength ();
                        // An empty datagram is skipped and the loop waits again without using up
                        // any timeout.
                        if  (recvLength > 0)
                            // Out of the while loop.
                            done        = true;
                      } catch (SocketTimeoutException e) {
                        timeout        -= interval;
                        if  (timeout <= 0)
                            throw new HInterruptedIOException ("I120",
                                    "Timed out");
                      } catch (PortUnreachableException e) {
                        socket.close ();
                        socket = null;
                        throw new HIOException ("I124", "UDP port unreachable");
                      }
                    if  (done)
                        break;
                  }
                // Yielding outside the lock lets write, close or discardInput get in between
                // receive slices.
                Thread.yield ();
              }

        synchronized (lock)
          {
            // A non-blocking read with nothing buffered reports a timeout instead of waiting.
            if  (recvLength == 0)
                throw new HInterruptedIOException ("I120", "Timed out");

            // With 10 bytes buffered and length 4, this copies 4 and leaves 6 for the next
            // non-blocking read or discardInput.
            if  (length > recvLength)
                length = recvLength;
            System.arraycopy (recvBuf, recvOffset, buffer, offset, length);
            recvOffset += length;
            recvLength -= length;
            return length;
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
            if  (remoteAddress == null)
                throw new IllegalStateException ("Not connected");
            DatagramPacket packet = new DatagramPacket
                    (buffer, offset, length, remoteAddress);
            try {
                socket.send (packet);
              } catch (PortUnreachableException e) {
                socket.close ();
                socket = null;
                throw new HIOException ("I124", "UDP port unreachable");
              }
          }
    }

    /**
     * Both drain and flush do nothing, because each write sends its datagram at once.
     */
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
        // Runs under the lock, so it waits for a receive slice that is in progress.
        synchronized (lock)
          {
            if  (socket == null)
                return null;
            // Returns only the unread part of the current datagram, then marks it consumed.
            if  (recvLength > 0)
              {
                byte[] buffer = new byte [recvLength];
                System.arraycopy (recvBuf, recvOffset, buffer, 0, recvLength);
                recvOffset += recvLength;
                recvLength = 0;
                return buffer;
              }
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
                    // Errors from closing are ignored so that the socket is still nulled.
                    socket.close ();
                  } catch (Exception exception) {
                  }
                socket = null;
              }
          }
    }
}
