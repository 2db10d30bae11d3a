/*
 * Opens the serial port named in the settings, applies speed, data bits, stop bits, parity and RTS
 * mode, and hands the connection to the caller or to a service task. The constructor refuses to
 * build the object when serial support is missing. A settings listener reapplies the parameters to
 * the open connection whenever the settings change. open stores the connection in a field that
 * close clears and the listener reads.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HIOException;
import uk.co.norrotec.io.SerialConnection;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.io.ServiceTask;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * Opens, closes and provides access to a serial interface.
 */
public class SerialInterface implements Interface {
	/**
	 * Product for which this object operates.
	 */
	private final Product product;

	/**
	 * Settings for the port.
	 */
	private final SerialSettings serialSettings;

	/**
	 * The connection to the serial port, or {@code null} if not open.
	 */
	private SerialConnection connection;

	/**
	 * Constructs a {@code SerialInterface} object with all the given parameters.
	 * @param product The product for which this object operates.
	 * @param reporter Handler of error conditions.
	 * @param serialSettings The settings for the port.
	 * @throws ClassNotFoundException If no support for serial connections.
	 */
	public SerialInterface(final Product product,
						   final Reporter reporter,
						   final SerialSettings serialSettings)
			throws ClassNotFoundException {
		// Without serial support the object is never built, and the caller gets
		// ClassNotFoundException.
		if (!SerialConnection.isAvailable()) {
			throw new ClassNotFoundException();
		}
		this.product = product;
		this.serialSettings = serialSettings;
		connection = null;
		serialSettings.addValueListener(new ValueListener() {
			public void valueChanged(final ValueEvent event) {
				// The field is read once into a local, so a close that nulls it between the test
				// and the calls cannot cause a NullPointerException here.
				SerialConnection cn = connection;
				if (cn != null) {
					try {
						cn.setSerialPortParams
								(serialSettings.getSpeed(),
										serialSettings.getDataBits(),
										serialSettings.getStopBits(),
										serialSettings.getParity());
						cn.setRtsControl(serialSettings.getRts());
					} catch (HIOException ex) {
						// Failures are reported rather than thrown, since the listener has no
						// caller to receive an exception.
						reporter.error(ex.getHelpId(), Exceptions.getMessage(ex));
					}
				}
			}
		});
	}

	/**
	 * Returns an array of names of available serial ports. If
	 * {@code SerialConnection} is not available, it returns {@code null}.
	 * @return The available port names, or
	 *  {@code null} if serial connections are not available.
	 */
	public static String[] getPortNames() {
		if (!SerialConnection.isAvailable()) {
			return null;
		}
		return SerialConnection.getPortNames();
	}

	public void close() {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}


	public Connection open(final Reporter reporter) throws IOException {
		String portName = serialSettings.getPortName();
		// An empty port name is rejected before anything is opened.
		if (portName.equals("")) {
			throw new HIOException("I119", "No serial port specified");
		}
		// The field is set before opening, so the close call in the catch block below can find the
		// connection.
		connection = new SerialConnection(portName);
		connection.open(reporter);
		try {
			connection.setSerialPortParams(serialSettings.getSpeed(),
					serialSettings.getDataBits(),
					serialSettings.getStopBits(),
					serialSettings.getParity());
			connection.setRtsControl(serialSettings.getRts());
		} catch (final IOException e) {
			// If applying the parameters fails, the port is closed and the field cleared before
			// rethrowing, so no half-configured connection stays open.
			close();
			throw e;
		}
		return connection;
	}

	public void startSlave(final ExecutorService executor,
						   final Service ioService,
						   final Reporter reporter) throws IOException {
		// Takes the same path as open, then runs the service task on the connection now held in
		// the field.
		open(reporter);
		executor.execute(new ServiceTask(connection, ioService, reporter));
	}
}
