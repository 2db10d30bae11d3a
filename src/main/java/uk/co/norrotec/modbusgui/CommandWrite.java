package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * High-level write command. Writes a block of consecutive registers to the
 * slave.
 */
public class CommandWrite implements Command<CommandResult> {
	public static final String tag = "cmd_write";
	public static final String typeName = "High-level Write";
	private final String name;
	private final int address;
	private final int count;
	private CommandResult actualResult;
	private final CommandResult expectedResult;

	/**
	 * Create high-level write command.
	 * 
	 * @param name
	 *            name of command
	 * @param address
	 *            address of first register
	 * @param count
	 *            number of registers to be written to
	 * @param exception
	 *            expected outcome (null for no error)
	 */
	CommandWrite(String name, int address, int count, ModbusException exception) {
		this.name = name;
		this.address = address;
		this.count = count;
		// Actual starts equal to expected, so a command that has not yet been sent compares as
		// passing.
		expectedResult = CommandResult.create(exception);
		actualResult = expectedResult;
	}

	public int getAddress() {
		return address;
	}

	public int getCount() {
		return count;
	}

	@Override
	public CommandResult getActualResult() {
		return actualResult;
	}

	@Override
	public CommandResult getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (o.getClass() != getClass()) {
			return false;
		}
		CommandWrite oc = (CommandWrite) o;
		if (!oc.name.equals(name)) {
			return false;
		}
		if (oc.address != address) {
			return false;
		}
		if (oc.count != count) {
			return false;
		}
		// Both results are compared, but hashCode uses only name, address and count. Equal objects
		// therefore still share a hash.
		if (!oc.expectedResult.equals(expectedResult)) {
			return false;
		}
		if (!oc.actualResult.equals(actualResult)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + address;
		hash = 29 * hash + count;
		return hash;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Get user-readable type string.
	 * 
	 * @return type string
	 */
	@Override
	public String getTypeName() {
		return typeName;
	}

	/**
	 * Get command tag.
	 * 
	 * @return tag
	 */
	@Override
	public String getTag() {
		return tag;
	}

	/**
	 * Send command to slave, and store actual result.
	 * 
	 * @param client
	 *            Modbus client
	 * @param settings
	 *            settings
	 * @throws InterruptedException
	 *             if execution interrupted
	 * @throws IOException
	 *             on i/o error
	 * @throws ValueException
	 *             on value error
	 */
	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		try {
			int slaveId = (Integer) settings.getGeneral().getSlaveId()
					.getValue();
			Registers registers = settings.getRegisters();
			GeneralSettings general = settings.getGeneral();
			int maxPdu = (Integer) general.getMaxPdu().getValue();
			boolean enforce = (Boolean) general.getEnforceCountLimits()
					.getValue();
			boolean strict = (Boolean) general.getStrictChecking().getValue();
			boolean allow = (Boolean) general.getAllowLongMessages().getValue();
			ModbusMaster master = new ModbusMaster(registers, client, slaveId,
					maxPdu, enforce, strict, allow);
			// Both success and a Modbus exception are stored as the actual result. I/O and value
			// errors propagate to the caller and leave the previous result in place.
			master.write(address, count);
			actualResult = CommandResult.NO_ERROR;
		} catch (ModbusException ex) {
			actualResult = CommandResult.create(ex);
		}
	}

	/**
	 * Save command value using XML serializer.
	 * 
	 * @param saver
	 *            saver
	 * @throws IOException
	 *             if there is an i/o error
	 */
	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
		// Only the expected result is saved; after loading, the actual result is reset to the
		// expected one.
		saver.saveValue("result", expectedResult);
	}

	/**
	 * Get XML loader for loading command.
	 * 
	 * @param receiver
	 *            receiver for loaded command
	 * @return XML loader
	 */
	public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver) {
		return new XmlLoader(receiver);
	}

	/**
	 * XML loader for command.
	 */
	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;
		private String name;
		private int address;
		private int count;
		private ModbusException exception;

		/**
		 * Create loader.
		 * 
		 * @param receiver
		 *            receiver for loaded command
		 */
		XmlLoader(Xml.Receiver<Command> receiver) {
			this.receiver = receiver;
			// These defaults apply to any element absent from the XML, except name, which end()
			// requires.
			name = "";
			address = 0;
			count = 1;
			exception = null;
		}

		@Override
		public Xml.Loader startChild(String tag) {
			if (tag.equals("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						if (value.equals("")) {
							throw new ValueException("Name missing");
						}
						name = value;
					}
				});
			}
			else if (tag.equals("address")) {
				return new Xml.IntegerLoader(0, Integer.MAX_VALUE,
						new Xml.Receiver<Integer>() {
							@Override
							public void receive(Integer value) {
								address = value;
							}
						});
			}
			else if (tag.equals("count")) {
				// The loader accepts counts 1 to 65535, matching the panel's field of 1 to
				// 65535, so any saved command count can be loaded again.
				return new Xml.IntegerLoader(1, 65535, new Xml.Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						count = value;
					}
				});
			}
			else if (tag.equals("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String tag) {
						if (tag.equals("exception")) {
							return CommandResult
									.getExceptionLoader(new Xml.Receiver<ModbusException>() {
										@Override
										public void receive(ModbusException value) {
											// A result with no exception child leaves the
											// exception null, which means the expected outcome is
											// no error.
											XmlLoader.this.exception = value;
										}
									});
						}
						return null;
					}
				};
			}
			// Unknown child elements get no loader; what happens with them is up to the XML
			// framework.
			return null;
		}

		/**
		 * End element, and call receiver with loaded command.
		 * 
		 * @param text
		 *            element text (should be empty).
		 * @throws ValueException
		 *             if element text not empty or name missing
		 */
		@Override
		public void end(String text) throws ValueException {
			if (!text.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			CommandWrite value = new CommandWrite(name, address, count,
					exception);
			receiver.receive(value);
		}
	}
}
