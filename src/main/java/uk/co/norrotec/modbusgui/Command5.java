/*
 * Models a test command that writes one coil on a MODBUS slave (function 5) and compares the
 * outcome with an expected result. send builds a one-coil model from the value, hands it with the
 * current general settings to a ModbusMaster, and stores NO_ERROR or the caught ModbusException as
 * the actual result. save writes name, slave id, address, data and expected result as XML values,
 * and the nested loader reads the same element names back into its fields, building the command
 * only when end is called.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Command that switches one coil on or off. It holds both the expected result (loaded or given)
 * and the actual result of the last send.
 */
public class Command5 implements Command<CommandResult>
{
	public static final String tag = "cmd_5";
	public static final String typeName = "5 Write Single Coil";

	private final String name;
	private final int slaveId;
	private final int address;
	private final boolean value;
	/**
	 * The only mutable field; each send that returns or ends in a ModbusException replaces it.
	 */
	private CommandResult actualResult;
	private final CommandResult expectedResult;

	/**
	 * @param name Command name (for display)
	 * @param slaveId MODBUS slave id
	 * @param address Coil address
	 * @param value True to switch the coil on, false to switch it off
	 * @param exception Expected exception, or null
	 */
	Command5 (String name, int slaveId, int address, boolean value, ModbusException exception)
	{
		this.name = name;
		this.slaveId = slaveId;
		this.address = address;
		this.value = value;
		expectedResult = CommandResult.create (exception);
		// Before any send, getActualResult returns the same object as getExpectedResult.
		actualResult = expectedResult;
	}

	public int getSlaveId ()
	{
		return slaveId;
	}

	public int getAddress ()
	{
		return address;
	}

	public boolean getValue ()
	{
		return value;
	}

	@Override
	public CommandResult getActualResult ()
	{
		return actualResult;
	}

	@Override
	public CommandResult getExpectedResult ()
	{
		return expectedResult;
	}

	@Override
	public boolean equals (Object ob)
	{
		if (this == ob)
			return true;

		if (ob == null)
			return false;

		if (ob.getClass () != getClass ())
			return false;

		Command5 that = (Command5) ob;

		if (!that.name.equals (this.name))
			return false;

		if (that.slaveId != this.slaveId)
			return false;

		if (that.address != this.address)
			return false;

		if (that.value != this.value)
			return false;

		// Both results take part in equality, so two commands that are equal after loading can
		// become unequal once one of them has been sent.
		if (!that.expectedResult.equals (this.expectedResult))
			return false;

		if (!that.actualResult.equals (this.actualResult))
			return false;

		return true;
	}

	@Override
	public int hashCode ()
	{
		// Neither result is hashed, so the hash stays fixed when send replaces actualResult, and
		// equal commands still share a hash.
		int hash = 3;
		hash = (hash * 29) + name.hashCode ();
		hash = (hash * 29) + slaveId;
		hash = (hash * 29) + address;
		hash = (hash * 29) + (value ? 1 : 0);
		return hash;
	}

	@Override
	public String toString ()
	{
		return name;
	}

	@Override
	public String getTypeName ()
	{
		return typeName;
	}

	@Override
	public String getTag ()
	{
		return tag;
	}

	@Override
	public void send (ModbusClient client, Settings settings)
		throws InterruptedException, IOException, ValueException
	{
		// Only ModbusException becomes a result; InterruptedException, IOException and
		// ValueException propagate and leave the previous actual result in place.
		try
		{
			// The model holds the single coil at address, as 1 for on and 0 for off.
			CommandDiscreteModbusModel model =
				new CommandDiscreteModbusModel (address, new byte [] {(byte) (value ? 1 : 0)});
			// Settings are read on every send, so a change to them applies from the next send
			// onward.
			GeneralSettings general = settings.getGeneral ();
			int maxPdu = general.getMaxPdu ().getValue ();
			boolean enforceQuantityLimits =
				general.getEnforceCountLimits ().getValue ();
			boolean strictChecking = general.getStrictChecking ().getValue ();
			boolean allowLongMessages = general.getAllowLongMessages ()
				.getValue ();
			ModbusMaster master = new ModbusMaster (model, client, slaveId,
				maxPdu, enforceQuantityLimits, strictChecking, allowLongMessages);
			master.writeCoil (address);
			// Reached only when writeCoil returns without a ModbusException.
			actualResult = CommandResult.NO_ERROR;
		}
		catch (ModbusException ex)
		{
			actualResult = CommandResult.create (ex);
		}
	}

	@Override
	public void save (Xml.Saver saver) throws IOException
	{
		saver.saveValue ("name", name);
		saver.saveValue ("slaveid", slaveId);
		saver.saveValue ("address", address);
		saver.saveValue ("data", value);
		// Only the expected result is saved; the actual result of a send is not stored.
		saver.saveValue ("result", expectedResult);
	}

	public static Xml.Loader getXmlLoader (Xml.Receiver<Command> receiver)
	{
		return new XmlLoader (receiver);
	}

	private static class XmlLoader
		extends Xml.AbstractLoader
	{
		private final Xml.Receiver<Command> receiver;

		private String name;
		private int slaveId;
		private int address;
		private boolean value;
		private ModbusException exception;

		XmlLoader (Xml.Receiver<Command> receiver)
		{
			this.receiver = receiver;
			// An empty name means no name element has been received yet.
			name = "";
			// Defaults used when the XML omits an element: slave id 1, address 0 and the coil
			// off. The name has no default, and end rejects the command if it is missing.
			slaveId = 1;
			address = 0;
			value = false;
			exception = null;
		}

		@Override
		public Xml.Loader startChild (String tag)
		{
			// Each child element gets its own loader whose receiver writes into this loader's
			// fields, so elements may come in any order and a repeated element overwrites the
			// earlier value.
			if (tag.equals ("name"))
				return new Xml.StringLoader (new Xml.Receiver<String> ()
				{
					@Override
					public void receive (String value) throws ValueException
					{
						// An empty name element is rejected here, and end rejects a command that
						// has no name element at all.
						if (value.equals (""))
							throw new ValueException ("Name missing");

						name = value;
					}
				});

			else if (tag.equals ("slaveid"))
				return new Xml.IntegerLoader (0, 255,
					new Xml.Receiver<Integer> ()
				{
					@Override
					public void receive (Integer value)
					{
						slaveId = value;
					}
				});

			else if (tag.equals ("address"))
				return new Xml.IntegerLoader (0, 65535,
					new Xml.Receiver<Integer> ()
				{
					@Override
					public void receive (Integer value)
					{
						address = value;
					}
				});

			else if (tag.equals ("data"))
				return new Xml.BooleanLoader (new Xml.Receiver<Boolean> ()
				{
					@Override
					public void receive (Boolean newValue)
					{
						value = newValue;
					}
				});

			else if (tag.equals ("result"))
				return new Xml.AbstractLoader ()
				{
					@Override
					public Xml.Loader startChild (String tag)
					{
						// Inside the result element only an exception child is read; any other
						// child gets null.
						if (tag.equals ("exception"))
						{
							return CommandResult.getExceptionLoader (new Xml.Receiver<ModbusException> ()
							{
								@Override
								public void receive (ModbusException value)
								{
									exception = value;
								}
							});
						}
						return null;

					}
				};

			else
				return null;
		}

		@Override
		public void end (String value) throws ValueException
		{
			// The command element may hold child elements but no text of its own.
			if (!value.equals (""))
				throw new ValueException ("Value not allowed");

			if (name.equals (""))
				throw new ValueException ("<name> missing");

			// exception is still null here when the XML has no result or no exception inside it.
			Command5 command = new Command5 (name, slaveId, address,
				this.value, exception);
			receiver.receive (command);
		}
	}

}
