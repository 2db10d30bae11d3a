/*
 * Holds one Modbus "read coils" request as a stored test step: its parameters, an expected Result
 * loaded from XML, and an actual Result that send replaces after talking to a slave. The
 * constructor sets the actual result to the expected one. send wraps a fresh count-byte array in a
 * model, runs readCoils through a ModbusMaster configured from the general settings, and stores
 * either the array or the caught ModbusException as the new actual result. save writes the
 * parameters and expected result under element names that the nested XmlLoader reads back, and the
 * loader hands a new Command1 to its receiver when the element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BitArrayLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command1 implements Command<Command1.Result> {

	public static final String	tag				= "cmd_1";

	public static final String	typeName		= "1 Read Coils";

	private final String		name;
	private final int			slaveId;
	private final int			address;
	private final int			count;
	private final boolean		compareData;

	/**
	 * The only mutable field: it starts as the same object as expectedResult and is replaced by
	 * each send.
	 */
	private Result				actualResult;
	private final Result		expectedResult;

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
		Command1 c = (Command1) o;
		if (!c.name.equals(name)) {
			return false;
		}
		if (c.slaveId != slaveId) {
			return false;
		}
		if (c.address != address) {
			return false;
		}
		if (c.count != count) {
			return false;
		}
		if (c.compareData != compareData) {
			return false;
		}
		// Results are compared through Result.equals, so when compareData is false the data bytes
		// play no part here.
		if (!c.expectedResult.equals(expectedResult)) {
			return false;
		}
		if (!c.actualResult.equals(actualResult)) {
			return false;
		}
		return true;
	}

	/**
	 * Only the parameter fields feed the hash and both results are left out; objects that are
	 * equal under equals share these parameters, so they still get equal hashes.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		final int m = 29;
		hash = m * hash + name.hashCode();
		hash = m * hash + slaveId;
		hash = m * hash + address;
		hash = m * hash + count;
		hash = m * hash + (compareData ? 1 : 0);
		return hash;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Both results start as one shared object. Result clones data, so later changes to the
	 * caller's array do not reach it.
	 */
	Command1(
		String name,
		int slaveId,
		int address,
		int count,
		boolean compareData,
		ModbusException exception,
		byte[] data
	) {
		this.name = name;
		this.slaveId = slaveId;
		this.address = address;
		this.count = count;
		this.compareData = compareData;
		expectedResult = new Result(data, exception);
		actualResult = expectedResult;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public int getAddress() {
		return address;
	}

	public int getCount() {
		return count;
	}

	public boolean getCompareData() {
		return compareData;
	}

	public Result getActualResult() {
		return actualResult;
	}

	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
		public String getTypeName() {
		return typeName;
	}

	@Override
		public String getTag() {
		return tag;
	}

	@Override
	public void send(
		ModbusClient conn,
		Settings settings
	)
		throws InterruptedException,
			IOException,
			ValueException {
		// One byte per requested coil, so a count of 10 gives a 10-byte array; the model is handed
		// this same array.
		byte[] data = new byte[count];
		try {
			CommandDiscreteModbusModel model = new CommandDiscreteModbusModel(address, data);
			// Settings are read again on every send, so changes apply to the next call.
			GeneralSettings gSet = settings.getGeneral();
			int maxPdu = gSet.getMaxPdu().getValue();
			boolean enforceCountLimits = gSet.getEnforceCountLimits().getValue();
			boolean strict = gSet.getStrictChecking().getValue();
			boolean longMsg = gSet.getAllowLongMessages().getValue();
			ModbusMaster master = new ModbusMaster(
				model,
				conn,
				slaveId,
				maxPdu,
				enforceCountLimits,
				strict,
				longMsg
			);
			master.readCoils(address, count);
			// Result clones the array, so the stored bytes are fixed at this point.
			actualResult = new Result(data, null);
		}
		catch (ModbusException ex) {
			// On a Modbus error the array is kept alongside the exception. IOException,
			// InterruptedException and ValueException propagate and leave actualResult unchanged.
			actualResult = new Result(data, ex);
		}
	}

	@Override
		public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("address", address);
		saver.saveValue("count", count);
		saver.saveValue("comparevalues", compareData);
		saver.startTag("result");
		saver.saveBitArrayValue("data", expectedResult.data);
		ModbusException ex = expectedResult.exception;
		if (ex != null) {
			CommandResult.saveException(saver, ex);
		}
		saver.endTag("result");
	}

	/**
	 * Inner class, so equals reads compareData from the owning command.
	 */
	public class Result implements uk.co.norrotec.modbusgui.Command.Result {

		private final byte[]	data;
		private final ModbusException	exception;

		Result(byte[] data, ModbusException ex) {
			this.data = data.clone();
			exception = ex;
		}

		public ModbusException getException() {
			return exception;
		}

		public byte[] getData() {
			// Returns a copy so callers cannot change the stored bytes.
			return data.clone();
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
			Result r = (Result) o;
			// If the other result carries an exception, the two match only when this one holds an
			// equal exception. With no exceptions and compareData false, any two arrays match;
			// otherwise the bytes must be identical.
			if (r.exception != null) {
				return r.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (!compareData) {
				return true;
			}
			if (!Arrays.equals(r.data, data)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// The hash is constant because whether data counts toward equality depends on
			// compareData, and a constant keeps equal results hashing alike.
			int hash = 0;
			return hash;
		}
	}

	public static Xml.Loader getXmlLoader(final Receiver<Command> receiver) {
		return new XmlLoader(receiver);
	}

	private static class XmlLoader extends AbstractLoader {

		private final Receiver<Command>	receiver;
		private String					name;
		private int						slaveId;
		private int						address;
		private int						count;
		private boolean					compareData;
		private byte[]					data;
		private ModbusException			exception;

		/**
		 * Defaults used when an element is absent: slave 1, address 0, one coil, data comparison
		 * on.
		 */
		XmlLoader(Receiver<Command> receiver) {
			this.receiver = receiver;
			name = "";
			slaveId = 1;
			address = 0;
			count = 1;
			compareData = true;
			data = null;
			exception = null;
		}

		@Override
		public Xml.Loader startChild(String tag) {
			if (tag.equals("name")) {
				return new StringLoader(new Receiver<String>() {
					@Override
					public void receive(String value) throws ValueException {
						if (value.equals("")) {
							throw new ValueException("Name missing");
						}
						name = value;
					}
				});
			}
			if (tag.equals("slaveid")) {
				return new IntegerLoader(1, 255, new Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						slaveId = value;
					}
				});
			}
			if (tag.equals("address")) {
				return new IntegerLoader(0, 65535, new Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						address = value;
					}
				});
			}
			if (tag.equals("count")) {
				// Accepts 1 to 2040 coils; the data length below is checked against the same 2040
				// limit but not against count.
				return new IntegerLoader(1, 2040, new Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						count = value;
					}
				});
			}
			if (tag.equals("comparevalues")) {
				return new BooleanLoader(new Receiver<Boolean>() {
					@Override
					public void receive(Boolean value) throws ValueException {
						compareData = value;
					}
				});
			}
			if (tag.equals("result")) {
				return new AbstractLoader() {
					@Override
					public Loader startChild(String tag) {
						if (tag.equals("data")) {
							return new BitArrayLoader(new Receiver<byte[]>() {
								@Override
								public void receive(byte[] value) throws ValueException {
									if (value.length == 0) {
										throw new ValueException("Values missing");
									}
									if (value.length > 2040) {
										throw new ValueException("Too many values (> 2040)");
									}
									data = value;
								}
							});
						}
						if (tag.equals("exception")) {
							return CommandResult.getExceptionLoader(
								new Receiver<ModbusException>() {
									@Override
									public void receive(ModbusException value) {
										exception = value;
									}
								}
							);
						}
						return null;
					}
				};
			}
			return null;
		}

		@Override
		public void end(String value) throws ValueException {
			if (!value.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			// Without loaded data, or when an exception was loaded, data becomes count zero bytes
			// (count 8 gives 8 zeros), so Result never receives null to clone.
			if ((data == null) || (exception != null)) {
				data = new byte[count];
			}
			Command1 c = new Command1(
				name,
				slaveId,
				address,
				count,
				compareData,
				exception,
				data
			);
			receiver.receive(c);
		}
	}
}
