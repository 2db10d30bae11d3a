/*
 * Each test builds a slave-edition front end and, on the event thread, fills its register list
 * with three writable registers added in address order, so that index and address coincide for 0
 * to 2. startAndConnect sets the mode and the master-side TCP endpoint, starts the backend, waits
 * until it reports running and opens the client connection. tearDown closes that connection, stops
 * the backend and waits for it, stops the executor and disposes the window.
 */
package uk.co.norrotec.modbusgui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusService;
import uk.co.norrotec.modbus.ModbusSlave;
import uk.co.norrotec.modbus.RegisterModel;
import uk.co.norrotec.modbus.TcpPacketType;

/**
 * Slave and monitor modes of the slave edition, with the front end built as the registration
 * check's callback builds it. The register table holds 16-bit registers at addresses 0 to 2, and
 * a master talks to it through the project's own client over loopback TCP.
 */
public class SlaveModeTest {
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private FrontendR frontend;
	private Settings settings;
	private Registers registers;
	private SocketConnection connection;

	private static int freePort() throws Exception {
		// Port 0 lets the operating system pick a free port. The probe socket is closed on return
		// so that the backend or the device server can bind it.
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@Before
	public void setUp() throws Exception {
		frontend = Editions.frontend(Editions.SLAVE);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				try {
					settings = (Settings) Editions.field(frontend, "settings");
					registers = settings.getRegisters();
					for (int address = 0; address < 3; address++) {
						Register register = new Register(address);
						register.setWritable(true);
						registers.addRegister(register);
					}
					registers.registersChanged();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@After
	public void tearDown() throws Exception {
		// connection stays null if a test failed before connecting.
		if (connection != null)
			connection.close();
		awaitState(false);
		// shutdownNow interrupts the device server task, if one was started, and the wait gives it
		// up to five seconds to end.
		executor.shutdownNow();
		executor.awaitTermination(5, TimeUnit.SECONDS);
		frontend.getMainFrame().dispose();
	}

	/** Runs or stops the backend and waits until it gets there. */
	private void awaitState(final boolean running) throws Exception {
		final CountDownLatch latch = new CountDownLatch(1);
		final Backend backend = (Backend) Editions.field(frontend, "backend");
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The listener is registered in the same event-thread task that starts or stops
				// the backend, and before doing so, so the state change cannot slip past it.
				frontend.addBackendStateListener(new BackendState.Listener() {
					public void stateChanged(BackendState state) {
						if (running ? state.isRunning : state.isStopped)
							latch.countDown();
					}
				});
				if (running)
					backend.start();
				else
					backend.stop();
			}
		});
		assertTrue(latch.await(10, TimeUnit.SECONDS));
	}

	/** Chooses the mode and a free port for masters, runs the backend and connects to it. */
	private ModbusClient startAndConnect(final Backend.Mode mode) throws Exception {
		final int port = freePort();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// The mode and port are set on the event thread before awaitState starts the
				// backend.
				settings.getGeneral().getMode().setValue(mode);
				TcpSettings tcp = settings.getMasterInterface().getTcpSettings();
				tcp.setHost("127.0.0.1");
				tcp.setPort(port);
			}
		});
		awaitState(true);
		connection = new SocketConnection("127.0.0.1", port);
		connection.open(null);
		ModbusClient client = new ModbusClient(connection, new TcpPacketType(), null, false, null);
		client.setTimeout(2000);
		return client;
	}

	@Test
	public void slaveServesReadAndWrite() throws Exception {
		// Register 0 holds 1234 for the master to read. The master's own model holds 5678 at index
		// 1 for it to write to address 1.
		registers.setValue(0, 1234L);
		RegisterModel masterModel = new RegisterModel();
		masterModel.values[1] = 5678;
		ModbusMaster master = new ModbusMaster(masterModel, startAndConnect(Backend.Mode.slave), 1);

		master.read(0, 1);
		master.write(1, 1);

		assertEquals(1234, masterModel.values[0]);
		assertEquals(5678, registers.getLongValue(1));
	}

	@Test
	public void monitorRelaysReadAndCopiesReply() throws Exception {
		final int devicePort = freePort();
		RegisterModel deviceModel = new RegisterModel();
		deviceModel.values[0] = 11;
		deviceModel.values[1] = 22;
		// A device serving 11 and 22 at addresses 0 and 1 runs on the executor. The backend's
		// slave-interface TCP settings point at it, so in monitor mode the master's read passes
		// through the backend to this device.
		executor.execute(new SocketServer("127.0.0.1", devicePort, new ModbusService(
				new ModbusSlave(deviceModel, 1), new TcpPacketType(), null, false, null),
				executor, null));
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				TcpSettings tcp = settings.getSlaveInterface().getTcpSettings();
				tcp.setHost("127.0.0.1");
				tcp.setPort(devicePort);
			}
		});
		RegisterModel masterModel = new RegisterModel();
		ModbusMaster master =
				new ModbusMaster(masterModel, startAndConnect(Backend.Mode.monitor), 1);

		master.read(0, 2);

		assertEquals(11, masterModel.values[0]);
		assertEquals(22, masterModel.values[1]);
		// The relayed reply is also copied into the front end's own registers 0 and 1.
		assertEquals(11, registers.getLongValue(0));
		assertEquals(22, registers.getLongValue(1));
	}
}
