/*
 * Binds a UDP socket to a port, optionally on one interface, and wraps it in a UdpConnection. When
 * run, it hands that connection to the Service until the service returns or fails. Bind and
 * host-lookup failures become HIOException with help ids at construction, so a bad port or
 * interface is reported before any thread runs.
 */
package uk.co.norrotec.io;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

public class UdpServer implements Runnable {
    private final int            port;
    private final Service        service;
    private final DatagramSocket socket;
    private final Reporter       reporter;
    private final Connection     connection;

    public UdpServer (
            String            iface,
            int               port,
            Service           service,
            Reporter          reporter) throws IOException
    {
        this.reporter = reporter;
        // Null and an empty string both mean listening on all interfaces.
        if  (iface == null)
            iface = "";
        try {
            if  (! iface.equals (""))
                this.socket = new DatagramSocket
                        (port, InetAddress.getByName (iface));
            else
                this.socket = new DatagramSocket (port);
            this.port = port;
            this.service = service;
            // The socket is not connected to a peer, so replies go to the sender of the most
            // recent datagram.
            this.connection = new UdpConnection (this.socket);
          } catch (BindException exception) {
            if  (iface.equals (""))
                throw new HIOException
                        ("I113", "Can't listen on port " + port);
            throw new HIOException ("I114",
                    "Can't listen on interface '" + iface + "' port " + port);
          } catch (UnknownHostException exception) {
            throw new HIOException ("I115", "Unknown host: " + iface);
          }
    }

    /**
     * Runs the service on the connection, reporting any I/O error and
     * closing the connection when done.
     */
    @Override
    public void run ()
    {
        Event.checkIsNotEventDispatchThread ();
        try {
            service.serve (connection);
        } catch (InterruptedException e) {
          } catch (HIOException e) {
            if  (reporter != null)
                reporter.error (e.getHelpId (), Exceptions.getMessage (e));
          } catch (IOException e) {
            if  (reporter != null)
                reporter.error (null, Exceptions.getMessage (e));
          } finally {
            // After this the port is released and the connection cannot be reopened, because it
            // has no host.
            connection.close ();
          }
    }
}
