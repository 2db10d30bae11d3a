/*
 * Opens TCP connections with the host and port held in a TcpSettings, or runs a socket server for
 * slave mode. The settings are read at each call, so edits apply to the next open or start.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.SocketConnection;
import uk.co.norrotec.io.SocketServer;
import uk.co.norrotec.util.Reporter;

public class TcpInterface implements Interface {
	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535;

	private final TcpSettings tcpSettings;
	private Connection connection;

	public TcpInterface (TcpSettings tcpSettings) {
		this.tcpSettings = tcpSettings;
	}

	@Override
	public void close () {
		// Setting the field to null makes a second close do nothing.
		if (connection != null) {
			connection.close ();
			connection = null;
		}
	}

	@Override
	public Connection open (Reporter reporter) throws IOException {
		String hostName = tcpSettings.getHost ();
		int port = tcpSettings.getPort ();
		// Each open makes a new connection and replaces the one held, so close affects only the
		// latest one.
		connection = new SocketConnection (hostName, port);
		connection.open (reporter);
		return connection;
	}

	@Override
	public void startSlave (ExecutorService executor, Service service,
			Reporter reporter) throws IOException {
		// The server runs as a task on the executor and is also given that executor.
		executor.execute (new SocketServer (tcpSettings.getHost (),
				tcpSettings.getPort (), service, executor, reporter));
	}

}
