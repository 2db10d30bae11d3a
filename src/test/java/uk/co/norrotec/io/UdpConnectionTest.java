/*
 * Checks Modbus over UDP on loopback: a UdpServer serving slave 1 runs in the executor, a
 * UdpConnection is opened to it, and RegisterModel.assertReadWrite writes and reads holding
 * registers through a ModbusClient using TCP packet framing. Teardown closes the connection before
 * stopping the server thread.
 */
package uk.co.norrotec.io;

import java.net.DatagramSocket;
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

public class UdpConnectionTest {
    private final ExecutorService executor = Executors.newCachedThreadPool ();
    private UdpConnection         connection;

    @After
    public void tearDown () throws Exception
    {
        if  (connection != null)
            connection.close ();
        executor.shutdownNow ();
        executor.awaitTermination (5, TimeUnit.SECONDS);
    }

    @Test
    public void masterReadsAndWritesHoldingRegistersOverUdp () throws Exception
    {
        int port;
        // A DatagramSocket on port 0 finds a free UDP port; it is closed so that the UdpServer can
        // bind the same number.
        try (DatagramSocket probe = new DatagramSocket (0)) {
            port = probe.getLocalPort ();
        }
        RegisterModel slaveModel = new RegisterModel ();
        ModbusService service = new ModbusService (new ModbusSlave (slaveModel, 1),
                new TcpPacketType (), null, false, null);
        // Unlike SocketServer, UdpServer is not handed the executor.
        executor.execute (new UdpServer ("127.0.0.1", port, service, null));

        connection = new UdpConnection ("127.0.0.1", port);
        connection.open (null);
        RegisterModel.assertReadWrite (
                new ModbusClient (connection, new TcpPacketType (), null, false, null),
                slaveModel);
    }
}
