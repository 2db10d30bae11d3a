/*
 * Checks Modbus TCP end to end on loopback: a SocketServer serving slave 1 runs in the executor, a
 * SocketConnection connects to it, and RegisterModel.assertReadWrite writes and reads holding
 * registers through a ModbusClient with the same TCP framing. Teardown closes the client's
 * connection before stopping the server's threads.
 */
package uk.co.norrotec.io;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.RegisterModel;
import uk.co.norrotec.modbus.TcpPacketType;

public class SocketConnectionTest {
    private final ExecutorService executor = Executors.newCachedThreadPool ();
    private SocketConnection      connection;

    @After
    public void tearDown () throws Exception
    {
        if  (connection != null)
            connection.close ();
        executor.shutdownNow ();
        executor.awaitTermination (5, TimeUnit.SECONDS);
    }

    @Test
    public void masterReadsAndWritesHoldingRegistersOverTcp () throws Exception
    {
        int port;
        // Binding port 0 lets the system pick a free port; the probe is closed at once so that the
        // SocketServer can bind that port.
        try (ServerSocket probe = new ServerSocket (0)) {
            port = probe.getLocalPort ();
        }
        RegisterModel slaveModel = new RegisterModel ();
        ModbusService service = new ModbusService (new ModbusSlave (slaveModel, 1),
                new TcpPacketType (), null, false, null);
        executor.execute (new SocketServer ("127.0.0.1", port, service, executor, null));

        connection = new SocketConnection ("127.0.0.1", port);
        connection.open (null);
        RegisterModel.assertReadWrite (
                new ModbusClient (connection, new TcpPacketType (), null, false, null),
                slaveModel);
    }
}
