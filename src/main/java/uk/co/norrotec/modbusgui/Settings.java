/*
 * Owns every settings group of the application and builds only the groups the product supports.
 * Testers get no address, register or column-visibility settings, and the master interface and
 * device-id groups exist only with slave mode. save writes the small groups inside a "settings"
 * element, then writes registers and commands as siblings after it; the loader reads the same
 * two-level layout. Getters return null for groups that were not built, so callers must check for
 * null.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.util.Reporter;
import uk.co.norrotec.xml.Xml;

public class Settings implements Xml.Savable {
	private final InterfaceSettings slaveInterface;
	private final InterfaceSettings masterInterface;
	private final AddressSettings address;
	private final BigValueSettings bigValue;
	private final GeneralSettings general;
	private final Registers registers;
	private final DeviceIdSettings deviceId;
	private final CommandList commands;
	private final BooleanSettings columnVisibleSettings;

	public Settings (Product product, Reporter reporter) {
		if (product.isTester ()) {
			registers = null;
			address = null;
		} else {
			// Address is built before registers because the Registers constructor receives it.
			address = new AddressSettings ();
			registers = new Registers (address);
		}
		commands = new CommandList ();
		if (product.hasSlaveMode ())
			masterInterface = new InterfaceSettings (product, reporter, true);
		else
			masterInterface = null;
		general = new GeneralSettings (product);

		bigValue = new BigValueSettings ();
		slaveInterface = new InterfaceSettings (product, reporter, false);

		if (product.hasSlaveMode ())
			deviceId = new DeviceIdSettings (product);
		else
			deviceId = null;
		if (product.isTester ())
			columnVisibleSettings = null;
		else
			columnVisibleSettings = new BooleanSettings ();
	}

	public Registers getRegisters () {
		return registers;
	}

	public CommandList getCommands () {
		return commands;
	}

	public GeneralSettings getGeneral () {
		return general;
	}

	public BigValueSettings getBigValue () {
		return bigValue;
	}

	public AddressSettings getAddress () {
		return address;
	}

	public InterfaceSettings getSlaveInterface () {
		return slaveInterface;
	}

	public InterfaceSettings getMasterInterface () {
		return masterInterface;
	}

	public DeviceIdSettings getDeviceId () {
		return deviceId;
	}

	public BooleanSettings getColumnVisible () {
		return columnVisibleSettings;
	}

	@Override
	public void save (Xml.Saver s) throws IOException {
		// Optional groups are written only when they exist, so a file saved by one product variant
		// leaves out elements that another variant would read.
		s.startTag ("settings");
		s.saveValue ("general", general);
		s.saveValue ("bigvalues", bigValue);
		if (address != null)
			s.saveValue ("address", address);
		s.saveValue ("slaveinterface", slaveInterface);
		if (masterInterface != null)
			s.saveValue ("masterinterface", masterInterface);
		if (columnVisibleSettings != null)
			s.saveValue ("columns", columnVisibleSettings);
		if (deviceId != null)
			s.saveValue ("deviceid", deviceId);
		// The settings element is closed before registers and commands, so those two are top-level
		// siblings rather than its children.
		s.endTag ("settings");
		if (registers != null)
			s.saveValue ("registers", registers);
		s.saveValue ("commands", commands);
	}

	public Xml.Loader getXmlLoader (Reporter reporter) {
		return new XmlLoader (reporter);
	}

	private class XmlLoader extends Xml.AbstractLoader {
		private final Reporter reporter;

		XmlLoader (Reporter reporter) {
			this.reporter = reporter;
		}

		@Override
		public Xml.Loader startChild (String keyword) {
			// The inner loader handles the children of "settings". Each null check means an
			// element for a group that was not built gets a null loader, the same as an unknown
			// element.
			if (keyword.equals ("settings"))
				return new Xml.AbstractLoader () {

					@Override
					public Xml.Loader startChild (String keyword) {
						// "master" is accepted as another name for the general group.
						if (keyword.equals ("general")
								|| keyword.equals ("master"))
							return general.getXmlLoader ();
						else if (keyword.equals ("bigvalues"))
							return bigValue.getXmlLoader ();
						else if (address != null
								&& keyword.equals ("address"))
							return address.getXmlLoader ();
						else if (keyword.equals ("slaveinterface"))
							return slaveInterface.getXmlLoader (reporter);
						else if (masterInterface != null
								&& keyword.equals ("masterinterface"))
							return masterInterface.getXmlLoader (reporter);
						else if (columnVisibleSettings != null
								&& keyword.equals ("columns"))
							return columnVisibleSettings.getXmlLoader ();
						else if (deviceId != null
								&& keyword.equals ("deviceid"))
							return deviceId.getXmlLoader ();
						else
							return null;
					}
				};
			else if (registers != null && keyword.equals ("registers"))
				return registers.getXmlLoader ();
			else if (keyword.equals ("commands"))
				return commands.getXmlLoader ();
			else
				return null;
		}
	}
}
