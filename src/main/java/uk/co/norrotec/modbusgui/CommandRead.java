/*
 * Describes a high-level read of count values starting at a register address, and runs it through
 * a ModbusMaster built from the current settings. Each command keeps an expected result, fixed at
 * construction from an optional ModbusException, and an actual result that starts equal to it and
 * is replaced by each send. save writes the name, address, count and expected result as XML
 * children. The nested XmlLoader reads those same children back and hands a new command to a
 * receiver when the element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * CommandRead represents a Read command in the Modbus simulator/tester software. It holds the
 * address and the number of values to be read.
 */
public class CommandRead
implements Command<CommandResult> {
	public final static String	tag          = "cmd_read";
	public final static String	typeName     = "High-level Read";
	

	private final String	name;
	private final int	address;
	private final int	count;

	/**
	 * Not final: every send that completes, or fails with a ModbusException, overwrites it.
	 */
	private CommandResult	actualResult;
	private final CommandResult	expectedResult;


	/**
	 * Initialise a CommandRead with data
	 * 
	 * @param name
	 *                  name of command
	 * @param address
	 *                  start address
	 * @param count
	 *                  number of values to read
	 * @param exception
	 *                  expected result if not null, otherwise expect no error
	 */
	CommandRead(String name, int address, int count, ModbusException exception) {
		this.name = name;
		this.address = address;
		this.count = count;
		this.expectedResult = CommandResult.create(exception);
		// Until the command is sent, the actual result is the expected one.
		this.actualResult = this.expectedResult;
	}


	/**
	 * Returns the start address.
	 * 
	 * @return the start address
	 */
	public int getAddress() {
		return address;
	}


	/**
	 * Returns the number of values to read.
	 * 
	 * @return the count of values to read
	 */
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


	/**
	 * Determines whether the parameter refers to a CommandRead equivalent to this
	 * one.
	 * 
	 * @param other
	 *              the other object
	 * @return true if the parameter refers to a CommandRead equivalent to this one.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (other.getClass() != getClass()) {
			return false;
		}
		CommandRead rhs = (CommandRead) other;
		if (!rhs.name.equals(name)) {
			return false;
		}
		if (rhs.address != address) {
			return false;
		}
		if (rhs.count != count) {
			return false;
		}
		if (!rhs.expectedResult.equals(expectedResult)) {
			return false;
		}
		// Actual results also take part, so a command compares unequal to its old copy once a send
		// changes its outcome.
		if (!rhs.actualResult.equals(actualResult)) {
			return false;
		}
		return true;
	}


	@Override
	public int hashCode() {
		// Uses only name, address and count, a subset of what equals checks, so equal commands
		// share a hash; e.g. name hash 0, address 10, count 2 gives 29*(29*87+10)+2 = 73459.
		return 29 * (29 * (29 * 3 + name.hashCode()) + address) + count;
	}


	@Override
	public String toString() {
		return name;
	}

	
	/**
	 * Returns the name of this command as displayed to the user.
	 * 
	 * @return the name of this command
	 */
	public String getTypeName() {
		return typeName;
	}
	
	
	/**
	 * Returns this command's XML tag.
	 * 
	 * @return this command's XML tag
	 */
	@Override
	public String getTag() {
		return tag;
	}


	/**
	 * Executes this command using the supplied settings. After completion the actual
	 * result is set
	 * 
	 * @param client
	 *                 the client to send data over
	 * @param settings
	 *                 settings used to execute the command
	 * @throws InterruptedException
	 *                              if the thread has been interrupted
	 * @throws ValueException
	 *                              if there is something wrong with the settings
	 * @throws IOException
	 *                              if there is an I/O error
	 */
	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		// Only a ModbusException is turned into a result; IOException, InterruptedException and
		// ValueException propagate and leave actualResult unchanged.
		try {
			// Settings are read at send time, so changes made between sends apply to the next one.
			int slaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
			Registers registers = settings.getRegisters();
			GeneralSettings generalSettings = settings.getGeneral();
			int maxPdu = (Integer) generalSettings.getMaxPdu().getValue();
			boolean enforceLimits = (Boolean) generalSettings.getEnforceCountLimits().getValue();
			boolean strictChecking = (Boolean) generalSettings.getStrictChecking().getValue();
			boolean allowLong = (Boolean) generalSettings.getAllowLongMessages().getValue();

			ModbusMaster master = new ModbusMaster(registers, client, slaveId, maxPdu, enforceLimits,
					strictChecking, allowLong);
			master.read(address, count);
			// Reached only if read returns without throwing.
			actualResult = CommandResult.NO_ERROR;
		} catch (final ModbusException exception) {
			actualResult = CommandResult.create(exception);
		}
	}


	/**
	 * Writes out this command as XML through the supplied saver.
	 * 
	 * @param saver
	 *              the saver to write through
	 * @throws IOException
	 *                     if there is an I/O error
	 */
	@Override
	public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
		// Only the expected result is saved; the actual result is not written.
		saver.saveValue("result", expectedResult);
	}


	/**
	 * Returns an XML Loader for CommandRead. Loaded objects are passed to a
	 * Receiver.
	 * 
	 * @param receiver
	 *                 the object to pass imported CommandRead objects to.
	 * @return an XML loader, passing loaded CommandRead objects to the supplied Receiver
	 */
	public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver) {
		return new XmlLoader(receiver);

	}


	private static class XmlLoader
	extends Xml.AbstractLoader {
		private final Xml.Receiver<Command>	receiver;
		private String				name;
		private int					address;
		private int					count;
		private ModbusException		exception;


		XmlLoader(final Xml.Receiver<Command> receiver) {
			this.receiver = receiver;

			// These defaults apply to any child the XML omits, except name, which end requires.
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
					public void receive(String item)
					throws ValueException {
						if (item.equals("")) {
							throw new ValueException("Name missing");
						}
						name = item;
					}
				});
			}

			if (tag.equals("address")) {
				// Address accepts 0 to Integer.MAX_VALUE.
				return new Xml.IntegerLoader(0, Integer.MAX_VALUE, new Xml.Receiver<Integer>() {
					@Override
					public void receive(Integer item) {
						address = item;
					}
				});
			}

			if (tag.equals("count")) {
				// A loaded count must lie in 1..65535, the range the panel's field allows.
				return new Xml.IntegerLoader(1, 65535, new Xml.Receiver<Integer>() {
					@Override
					public void receive(Integer item) {
						count = item;
					}
				});
			}

			if (tag.equals("result")) {
				// The only child recognised inside result is exception; a result without one
				// leaves the exception null.
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(String tag) {
						if (tag.equals("exception")) {
							return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
								@Override
								public void receive(ModbusException id) {
									exception = id;
								}
							});
						}
						return null;
					}
				};
			}

			// Any other tag gets a null loader.
			return null;
		}


		@Override
		public void end(String value)
		throws ValueException {
			// The command element may hold child elements but no text of its own.
			if (!value.equals("")) {
				throw new ValueException("Value not allowed");
			}

			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}

			// A null exception takes the constructor's expect-no-error path.
			CommandRead command = new CommandRead(name, address, count, exception);

			receiver.receive(command);
		}
	}
}
