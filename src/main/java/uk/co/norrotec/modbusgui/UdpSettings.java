/*
 * Holds the host and port for a UDP interface, starting at port 502, and writes and reads them as
 * XML children tagged host and port. The setters change fields without notifying anyone, and
 * listeners hear of changes only through fireValueChanged. UdpInterfacePanel.putValuesToModel
 * calls it after setting both values, and the XML loader calls it from cleanup.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.xml.Xml;

/**
 * Model the settings needed to configure a UDP interface
 */
public class UdpSettings
	implements Xml.Savable
{
	/** Smallest legal port number */
	private static final int MIN_PORT = 1;
	/** Largest legal port number */
	private static final int MAX_PORT = 65535;


	/** Host name or IP address */
	private String host;

	/** UDP port number */
	private int port;

	/** Value change listeners */
	private final ValueEventSource listeners;


	/**
	 * Construct a new settings object
	 *
	 * @param host Host name or address
	 */
	public UdpSettings
	(
		String host
	)
	{
		this.host = host;
		// New settings default to port 502, and the host is kept as given.
		port = 502;

		listeners = new ValueEventSource();
	}


	public String getTag()
	{
		return "udp";
	}


	public String getHost()
	{
		return host;
	}


	public void setHost(String host)
	{
		// Calls equals on the argument, so a null host throws NullPointerException; no listener is
		// told, so callers follow up with fireValueChanged.
		if (!host.equals(this.host))
		{
			this.host = host;
		}
	}


	public int getPort()
	{
		return port;
	}


	public void setPort(int port)
	{
		if (port != this.port)
		{
			this.port = port;
		}
	}


	public void addValueListener(ValueListener listener)
	{
		listeners.addListener(listener);
	}


	public void removeValueListener(ValueListener listener)
	{
		listeners.removeListener(listener);
	}


	public void fireValueChanged()
	{
		// Hands this settings object to the registered listeners as the changed value.
		listeners.fireValueChanged(this);
	}


	@Override
	public void save(Xml.Saver saver)
		throws IOException
	{
		saver.saveValue("host", host);
		saver.saveValue("port", port);
	}


	public Xml.Loader getXmlLoader()
	{
		return new XmlLoader();
	}


	private class XmlLoader
		extends Xml.AbstractLoader
	{
		@Override
		public Xml.Loader startChild(String tag)
		{
			if (tag.equals("host"))
			{
				return new Xml.StringLoader
				(
					new Xml.Receiver<String>()
					{
						@Override
						public void receive(String value)
						{
							host = value;
						}
					}
				);
			}

			if (tag.equals("port"))
			{
				// The loader is given the 1 to 65535 port range.
				return new Xml.IntegerLoader
				(
					MIN_PORT,
					MAX_PORT,
					new Xml.Receiver<Integer>()
					{
						@Override
						public void receive(Integer value)
						{
							port = value;
						}
					}
				);
			}

			// Any other child tag returns null.
			return null;
		}


		@Override
		public void cleanup()
		{
			// The receivers above assign fields directly, so a load reaches listeners only through
			// this call.
			fireValueChanged();
		}
	}
}
