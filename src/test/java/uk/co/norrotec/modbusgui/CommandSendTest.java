/*
 * Sends each command type through one ModbusClient to a ModbusMultiSlave behind a loopback
 * SocketServer; these are set up once for the class and shared by all tests through static fields.
 * Each test calls send with master-edition Settings, then checks the command's actual result and,
 * for writes, the static arrays behind the slave models directly. Because those arrays outlive
 * each test, reads and writes use separate addresses, so test order cannot change a result.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusMultiSlave;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.TcpPacketType;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.StderrReporter;

/**
 * Each new command sent through a ModbusClient to the project's ModbusSlave on loopback TCP.
 * Slave 1 holds registers 100 to 103, slave 2 coils 10 and 11, slave 3 a device identification
 * and slave 4 none.
 */
public class CommandSendTest {
	private static final Numeric.Type int16 = Numeric.Type.int16;
	/**
	 * Registers 100 to 103 of slave 1, in that order: command4 reads the first two, command6
	 * writes the third and command22 masks the fourth.
	 */
	private static final Numeric.Value[] registers = {
		int16.createValue(7), int16.createValue(-2), int16.createValue(0),
		int16.createValue(0x12f0) };
	/**
	 * Coils 10 and 11 of slave 2, one byte each and zero at the start.
	 */
	private static final byte[] coils = new byte[2];
	/**
	 * Filled in setUp and compared whole with what command 43 reads back.
	 */
	private static final DeviceId deviceId = new DeviceId();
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
		BigValueFlags flags = new BigValueFlags();
		ModbusMultiSlave slaves = new ModbusMultiSlave();
		slaves.add(new ModbusSlave(new CommandRegisterModbusModel(flags, int16, 100, registers), 1));
		slaves.add(new ModbusSlave(new CommandDiscreteModbusModel(10, coils), 2));
		// Slave 3 holds one zero register at address 0 beside the identification objects 0 to 2.
		ModbusSlave identified =
			new ModbusSlave(new CommandRegisterModbusModel(flags, int16, 0, int16.createZeroArray(1)), 3);
		deviceId.put(0, "Vendor");
		deviceId.put(1, "Product");
		deviceId.put(2, "1.0");
		identified.setDeviceId(deviceId);
		// Too small for all three objects, so the device splits its answer over several replies.
		identified.setMaxPdu(20);
		slaves.add(identified);
		// Slave 4 gets no identification; the last test expects error code 1 from it.
		slaves.add(new ModbusSlave(
			new CommandRegisterModbusModel(flags, int16, 0, int16.createZeroArray(1)), 4));
		executor.execute(new SocketServer("127.0.0.1", port,
			new ModbusService(slaves, new TcpPacketType(), null, false, null), executor, null));

		connection = new SocketConnection("127.0.0.1", port);
		connection.open(null);
		client = new ModbusClient(connection, new TcpPacketType(), null, false, null);
		client.setTimeout(1000);
		settings = new Settings(Editions.product(Editions.MASTER), new StderrReporter());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		connection.close();
		executor.shutdownNow();
		executor.awaitTermination(5, TimeUnit.SECONDS);
	}

	@Test
	public void command4ReadsInputRegisters() throws Exception {
		// An expected result of two zeros is given, but only the actual data is checked, and it
		// must be 7 and -2.
		Command4 command = new Command4(null, 1, 100, 2, int16, 10, true, null, int16.createZeroArray(2));
		command.send(client, settings);
		assertNull(command.getActualResult().getException());
		assertArrayEquals(new Numeric.Value[] { registers[0], registers[1] },
			command.getActualResult().getData());
	}

	@Test
	public void command5WritesCoil() throws Exception {
		// Coil 11 is index 1 of coils, because slave 2's model starts at 10.
		Command5 command = new Command5(null, 2, 11, true, null);
		command.send(client, settings);
		assertNull(command.getActualResult().getException());
		assertEquals(1, coils[1]);
	}

	@Test
	public void command6WritesRegister() throws Exception {
		// Register 102 is index 2 of registers.
		Command6 command = new Command6(null, 1, 102, int16, 10, int16.createValue(1234), null);
		command.send(client, settings);
		assertNull(command.getActualResult().getException());
		assertEquals(1234, registers[2].getLongValue());
	}

	@Test
	public void command22MasksRegister() throws Exception {
		// Worked example: 0x12f0 & 0xf0f0 = 0x10f0 and 0x0005 & ~0xf0f0 = 0x0005, so the register
		// becomes 0x10f5.
		Command22 command = new Command22(null, 1, 103, 0xf0f0, 0x0005, 16, null);
		command.send(client, settings);
		assertNull(command.getActualResult().getException());
		assertEquals((0x12f0 & 0xf0f0) | (0x0005 & ~0xf0f0), registers[3].getLongValue());
	}

	@Test
	public void command43ReadsAllObjectsOverSeveralReplies() throws Exception {
		// The separate replies forced by slave 3's PDU limit of 20 must end up as one DeviceId
		// equal to deviceId.
		Command43 command = new Command43(null, 3, 1, 0, true, null, new DeviceId());
		command.send(client, settings);
		assertNull(command.getActualResult().getException());
		assertEquals(deviceId, command.getActualResult().getDeviceId());
	}

	@Test
	public void command43ExceptionLeavesEmptyDeviceId() throws Exception {
		Command43 command = new Command43(null, 4, 1, 0, true, null, new DeviceId());
		command.send(client, settings);
		assertEquals(1, command.getActualResult().getException().getErrorCode());
		assertTrue(command.getActualResult().getException().isResponse());
		// After an error reply the actual result holds an empty DeviceId, neither null nor partly
		// filled.
		assertEquals(new DeviceId(), command.getActualResult().getDeviceId());
	}
}
