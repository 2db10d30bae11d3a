/*
 * Checks how ModbusClient reports failures: setUp serves slave 1 over loopback TCP and connects a
 * client with a 200 ms timeout, and each test sends a one-register read from readRequest. Each
 * test expects a ModbusException, and its isResponse flag tells an error reply from the slave
 * apart from no reply at all.
 */
package uk.co.norrotec.modbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.io.SocketServer;

public class ModbusClientTest {
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private SocketConnection connection;
	private ModbusClient client;

	@Before
	public void setUp() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		ModbusSlave slave = new ModbusSlave(new RegisterModel(), 1);
		executor.execute(new SocketServer("127.0.0.1", port,
				new ModbusService(slave, new TcpPacketType(), null, false, null),
				executor, null));
		connection = new SocketConnection("127.0.0.1", port);
		connection.open(null);
		client = new ModbusClient(connection, new TcpPacketType(), null, false, null);
		// The timing check in the first test depends on this 200 ms value.
		client.setTimeout(200);
	}

	@After
	public void tearDown() throws Exception {
		connection.close();
		executor.shutdownNow();
		executor.awaitTermination(5, TimeUnit.SECONDS);
	}

	/**
	 * Function 3, read holding registers, with the start address and a count of 1 as its data.
	 */
	private static ModbusRequest readRequest(int slaveId, int address) {
		MessageBuilder builder = new MessageBuilder();
		builder.addInt(address);
		builder.addInt(1);
		return new ModbusRequest(slaveId, 3, 1, builder.getData());
	}

	@Test
	public void unansweredRequestFailsWithCode11AfterRetries() throws Exception {
		// The slave drops requests for another slave ID without a reply.
		client.setRetries(2);
		long start = System.nanoTime();
		try {
			// Address 0 would be valid, so the slave ID of 2 is the only reason the request goes
			// unanswered.
			client.handleRequest(readRequest(2, 0));
			fail("no exception");
		} catch (ModbusException e) {
			assertEquals(Modbus.ERROR_TARGET_FAILED_TO_RESPOND, e.getErrorCode());
			assertFalse(e.isResponse());
		}
		// One try and two retries, each waiting the 200 ms timeout.
		assertTrue(System.nanoTime() - start >= 600_000_000L);
	}

	@Test
	public void errorReplyIsResponseException() throws Exception {
		try {
			// Address 100 lies outside RegisterModel's range of 0 to 9, so slave 1 answers with an
			// illegal data address error.
			client.handleRequest(readRequest(1, 100));
			fail("no exception");
		} catch (ModbusException e) {
			assertEquals(Modbus.ERROR_ILLEGAL_DATA_ADDRESS, e.getErrorCode());
			assertTrue(e.isResponse());
		}
	}
}
