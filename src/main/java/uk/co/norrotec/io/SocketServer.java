package uk.co.norrotec.io;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * Serves a service over TCP. Each accepted connection gets its own ServiceTask on the executor,
 * so several masters can be served at once.
 */
public class SocketServer implements Runnable {
    private final int             port;
    private final Service         service;
    private final ServerSocket    serverSocket;
    private final ExecutorService executor;
    private final Reporter        reporter;

    public SocketServer (
            String            iface,
            int               port,
            Service           service,
            ExecutorService   executor,
            Reporter          reporter) throws IOException
    {
        this.reporter = reporter;
        // Null and the empty string both mean listen on all interfaces.
        if  (iface == null)
            iface = "";
        try {
            if  (! iface.equals (""))
                this.serverSocket = new ServerSocket
                        (port, 0, InetAddress.getByName (iface));
            else
                this.serverSocket = new ServerSocket (port);
            this.port = port;
            this.service = service;
            this.executor = executor;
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
     * Accepts connections until interrupted, then frees the port so that a later server can bind
     * it again. Connections already accepted run on until their own tasks are interrupted.
     */
    @Override
    public void run ()
    {
        Event.checkIsNotEventDispatchThread ();
        try {
            // Wait in short slices so that interrupts are noticed.
            serverSocket.setSoTimeout (200);
            while (! Thread.currentThread ().isInterrupted ())
              {
                Socket socket;
                try {
                    socket = serverSocket.accept ();
                  } catch (SocketTimeoutException e) {
                    continue;
                  }
                Connection connection = new SocketConnection (socket);
                if  (reporter != null)
                    reporter.info (null, "Connection from "
                            + socket.getInetAddress ().getHostAddress () + " to port " + port);
                try {
                    executor.execute (new ServiceTask (connection, service, reporter));
                  } catch (RejectedExecutionException e) {
                    // The executor is shutting down, so this server is being stopped too.
                    connection.close ();
                    break;
                  }
              }
          } catch (IOException e) {
            if  (reporter != null)
                reporter.error (null, Exceptions.getMessage (e));
          } finally {
            try {
                serverSocket.close ();
              } catch (IOException e) {
              }
          }
    }
}
