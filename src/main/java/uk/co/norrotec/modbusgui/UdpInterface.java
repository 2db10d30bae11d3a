package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.UdpConnection;
import uk.co.norrotec.io.UdpServer;
import uk.co.norrotec.util.Reporter;

/**
 * Manage the user-supplied parameters for a UDP connection
 */
public class UdpInterface
	implements Interface
{
	/** Smallest legal port number */
	private static final int MIN_PORT = 1;
	/** Largest legal port number */
	private static final int MAX_PORT = 65535;

	/** All the user-supplied settings needed for UDP modbus */
	private final UdpSettings udpSettings;

	/** The connection we open to do stuff over UDP modbus */
	private Connection connection;


	/**
	 * Construct a new interface and initialise with supplied data
	 *
	 * @param udpSettings All the settings needed for UDP modbus
	 */
	public UdpInterface(UdpSettings udpSettings)
	{
		// Settings are read again at each open() and startSlave(), so later edits take effect the
		// next time.
		this.udpSettings = udpSettings;
	}


	/**
	 * Close the connection
	 */
	@Override
	public void close()
	{
		// Nulling after close makes a second close() a no-op.
		if (connection != null)
		{
			connection.close();
			connection = null;
		}
	}


	/**
	 * Open a connection
	 *
	 * @param reporter Where to send diagnostic output
	 *
	 * @return a connection to do stuff with
	 *
	 * @throws IOException If the settings are not valid, or can't open a
	 * connection using them
	 */
	@Override
	public Connection open(Reporter reporter)
		throws IOException
	{
		String host = udpSettings.getHost();
		int port = udpSettings.getPort();
		// Stored before opening, so close() can still reach it if connection.open() throws.
		connection = new UdpConnection(host, port);
		connection.open(reporter);
		return connection;
	}


	/**
	 * Start slave
	 *
	 * @param executor ExecutorService to run slave thread
	 * @param service Service to be run
	 * @param reporter Where to send diagnostic output
	 *
	 * @throws IOException on socket problem
	 */
	@Override
	public void startSlave
	(
		ExecutorService executor,
		Service service,
		Reporter reporter
	)
		throws IOException
	{
		String host = udpSettings.getHost();
		int port = udpSettings.getPort();
		// The server runs on an executor thread and no reference is kept, so close() does not stop
		// it; this returns without waiting.
		executor.execute(new UdpServer(host, port, service, reporter));
	}
}
