/*
 * Holds one serial-port configuration (port name, speed, data bits, stop bits, parity and RTS
 * mode), writes it out as XML values and reads it back through a nested loader. The setters only
 * store values. Listeners hear of a change only when fireValueChanged is called, which the loader
 * does once in cleanup after all child elements have been read. The tag arrays list the text
 * values handed to the loader for each field that has a fixed set of choices.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class SerialSettings implements Xml.Savable {

	private String portName;
	private int speed;
	private int databits;
	private int stopbits;
	private String parity;
	private String rts;
	/**
	 * Listeners registered here are notified only through fireValueChanged, never by the setters
	 * themselves.
	 */
	private final ValueEventSource listeners = new ValueEventSource ();

	/**
	 * Allowed speeds as text; the speed receiver parses the chosen tag, so "9600" becomes the int
	 * 9600.
	 */
	private static final String[] SPEED_TAGS = { "1200", "2400", "4800",
			"9600", "19200", "38400", "57600", "115200" };
	private static final String[] PARITY_TAGS = { "none", "odd", "even" };
	private static final String[] DATA_BITS_TAGS = { "7", "8" };
	private static final String[] STOP_BITS_TAGS = { "1", "2" };
	private static final String[] RTS_TAGS = { "high", "flow", "rs485" };

	public String getTag () {
		return "serial";
	}

	public SerialSettings () {
		// Defaults: empty port name (no port chosen), 19200 baud, even parity, 8 data bits, 1 stop
		// bit, RTS "high".
		portName = "";
		speed = 19200;
		parity = "even";
		databits = 8;
		stopbits = 1;
		rts = "high";
	}

	public String getPortName () {
		return portName;
	}

	public void setPortName (String port) {
		// port must not be null here, because equals is called on it.
		if (!port.equals (this.portName)) {
			this.portName = port;
		}
	}

	public int getSpeed () {
		return speed;
	}

	public void setSpeed (int speed) {
		if (speed != this.speed) {
			this.speed = speed;
		}
	}

	public int getDataBits () {
		return databits;
	}

	public void setDataBits (int databits) {
		if (databits != this.databits) {
			this.databits = databits;
		}
	}

	public int getStopBits () {
		return stopbits;
	}

	public void setStopBits (int stopbits) {
		if (stopbits != this.stopbits) {
			this.stopbits = stopbits;
		}
	}

	public String getParity () {
		return parity;
	}

	public void setParity (String parity) {
		if (parity != this.parity) {
			this.parity = parity;
		}
	}

	public String getRts () {
		return rts;
	}

	public void setRts (String rts) {
		if (rts != this.rts) {
			this.rts = rts;
		}
	}

	public void addValueListener (ValueListener listener) {
		listeners.addListener (listener);
	}

	public void removeValueListener (ValueListener listener) {
		listeners.removeListener (listener);
	}

	/**
	 * Call this after a group of setters so listeners get one notification for the whole change.
	 */
	public void fireValueChanged () {
		listeners.fireValueChanged (this);
	}

	@Override
	public void save (Xml.Saver s) throws IOException {
		// These element names must match the keywords in XmlLoader.startChild, or the values will
		// not be read back on reload.
		s.saveValue ("port", portName);
		s.saveValue ("speed", speed);
		s.saveValue ("parity", parity);
		s.saveValue ("databits", databits);
		s.saveValue ("stopbits", stopbits);
		s.saveValue ("rts", rts);
	}

	public Xml.Loader getXmlLoader (boolean onWarpLink, Reporter reporter) {
		return new XmlLoader (onWarpLink, reporter);
	}

	private class XmlLoader extends Xml.AbstractLoader {
		private final boolean onWarpLink;
		private final Reporter reporter;

		XmlLoader (boolean onWarpLink, Reporter reporter) {
			this.onWarpLink = onWarpLink;
			this.reporter = reporter;
		}

		@Override
		public Xml.Loader startChild (String keyword) {
			if (keyword.equals ("port"))
				return new Xml.StringLoader (new Xml.Receiver<String>() {
					@Override
					public void receive (String value) {
						portName = value;
					}
				});
			else if (keyword.equals ("speed"))
				return new Xml.StringLoader (SPEED_TAGS, new Xml.Receiver<String>() {
					@Override
					public void receive (String value) {
						// Every entry in SPEED_TAGS, which is passed to this loader, is a decimal
						// integer, so parseInt gives the baud rate.
						speed = Integer.parseInt (value);
					}
				});
			else if (keyword.equals ("parity"))
				return new Xml.StringLoader (PARITY_TAGS, new Xml.Receiver<String>() {
					@Override
					public void receive (String value) {
						parity = value;
					}
				});
			else if (keyword.equals ("databits"))
				return new Xml.StringLoader (DATA_BITS_TAGS,
						new Xml.Receiver<String>() {
							@Override
							public void receive (String value) {
								databits = Integer.parseInt (value);
							}
						});
			else if (keyword.equals ("stopbits"))
				return new Xml.StringLoader (STOP_BITS_TAGS,
						new Xml.Receiver<String>() {
							@Override
							public void receive (String value) {
								stopbits = Integer.parseInt (value);
							}
						});
			else if (keyword.equals ("rts"))
				return new Xml.StringLoader (RTS_TAGS, new Xml.Receiver<String>() {
					@Override
					public void receive (String value) {
						rts = value;
					}
				});
			else
				return null;
		}

		@Override
		public void cleanup () {
			fireValueChanged ();
		}
	}
}
