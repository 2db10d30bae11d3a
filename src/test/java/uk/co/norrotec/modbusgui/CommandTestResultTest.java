/*
 * Sends a Command3 read of two int16 registers to one slave behind a loopback SocketServer, using
 * a client and tester-edition Settings that are set up once for the class. It then compares the
 * command's expected result, built from the values given to sendRead, with its actual result by
 * equals. Nothing writes to the slave, so every test reads the same pair.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.StderrReporter;

/**
 * The tester's comparison of a command's actual result with its expected one, after sending it
 * to the project's ModbusSlave on loopback TCP. The slave holds the values 7 and -2 in registers
 * 100 and 101.
 */
public class CommandTestResultTest {
	private static final Numeric.Type int16 = Numeric.Type.int16;
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static SocketConnection connection;
	private static ModbusClient client;
	private static Settings settings;

	@BeforeClass
	public static void setUp() throws Exception {
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		Numeric.Value[] registers = { int16.createValue(7), int16.createValue(-2) };
		ModbusSlave slave = new ModbusSlave(
			new CommandRegisterModbusModel(new BigValueFlags(), int16, 100, registers), 1);
		executor.execute(new SocketServer("127.0.0.1", port,
			new ModbusService(slave, new TcpPacketType(), null, false, null), executor, null));
		connection = new SocketConnection("127.0.0.1", port);
		connection.open(null);
		client = new ModbusClient(connection, new TcpPacketType(), null, false, null);
		// A 1 s timeout, with one static connection shared by both tests and closed once in
		// tearDown.
		client.setTimeout(1000);
		settings = new Settings(Editions.product(Editions.TESTER), new StderrReporter());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		connection.close();
		executor.shutdownNow();
		executor.awaitTermination(5, TimeUnit.SECONDS);
	}

	/**
	 * Reads registers 100 and 101 of slave 1, giving first and second as the expected values, and
	 * returns the command after send has filled in its actual result.
	 */
	private static Command3 sendRead(long first, long second) throws Exception {
		Command3 command = new Command3("read", 1, 100, 2, int16, 10, true, null,
			new Numeric.Value[] { int16.createValue(first), int16.createValue(second) });
		command.send(client, settings);
		return command;
	}

	@Test
	public void readOfExpectedValuesPasses() throws Exception {
		// 7 and -2 match the slave's values, so the results are equal.
		Command3 command = sendRead(7, -2);
		assertTrue(command.getExpectedResult().equals(command.getActualResult()));
	}

	@Test
	public void readOfOtherValuesFails() throws Exception {
		// 3 against the slave's -2 makes the results unequal, even though the first value matches.
		Command3 command = sendRead(7, 3);
		assertFalse(command.getExpectedResult().equals(command.getActualResult()));
	}
}
