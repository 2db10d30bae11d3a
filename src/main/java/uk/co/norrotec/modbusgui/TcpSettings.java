/*
 * Holds a TCP host and port, writes them as XML values and reads them back through a nested
 * loader. The setters store values silently; fireValueChanged must be called to notify listeners,
 * and the loader does this once in cleanup.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.xml.Xml;

public class TcpSettings implements Xml.Savable {
	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535;

	private String host;
	private int port;

	private final ValueEventSource listeners;

	public TcpSettings (String host) {
		this.host = host;
		// Default port is 502, the standard Modbus TCP port.
		port = 502;

		listeners = new ValueEventSource ();
	}

	public String getTag () {
		return "tcp";
	}

	public String getHost () {
		return host;
	}

	public void setHost (String host) {
		// host must not be null, because equals is called on it.
		if (!host.equals (this.host))
			this.host = host;
	}

	public int getPort () {
		return port;
	}

	public void setPort (int port) {
		if (port != this.port) {
			this.port = port;
		}
	}

	public void addValueListener (ValueListener listener) {
		listeners.addListener (listener);
	}

	public void removeValueListener (ValueListener listener) {
		listeners.removeListener (listener);
	}

	public void fireValueChanged () {
		listeners.fireValueChanged (this);
	}

	@Override
	public void save (Xml.Saver s) throws IOException {
		s.saveValue ("host", host);
		s.saveValue ("port", port);
	}

	public Xml.Loader getXmlLoader () {
		return new XmlLoader ();
	}

	private class XmlLoader extends Xml.AbstractLoader {
		@Override
		public Xml.Loader startChild (String keyword) {
			// The host is accepted as any string. The port goes through an integer loader bounded
			// to MIN_PORT..MAX_PORT, the same range as the panel's port field.
			if (keyword.equals ("host"))
				return new Xml.StringLoader (new Xml.Receiver<String>() {

					@Override
					public void receive (String value) {
						host = value;
					}
				});
			else if (keyword.equals ("port"))
				return new Xml.IntegerLoader (MIN_PORT, MAX_PORT,
						new Xml.Receiver<Integer>() {

							@Override
							public void receive (Integer value) {
								port = value;
							}
						});
			else
				return null;
		}

		@Override
		public void cleanup () {
			// Sends one notification after both values have been loaded.
			fireValueChanged ();
		}
	}
}
