/*
 * Holds one Modbus function 11 "get comm event counter" request as a stored test step, with an
 * expected Result from XML and an actual Result filled in by send. send issues a raw request with
 * an empty payload, checks the response size and reads status and count from it, or records the
 * ModbusException with both values zero. save writes the parameters and expected result, and the
 * nested XmlLoader reads the same elements back and passes a new Command11 to its receiver at the
 * end of the element.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.StringLoader;

public class Command11 implements Command<Command11.Result> {

	public static final String		tag			= "cmd_11";

	public static final String		typeName	= "11 Get Comm Event Counter";

	private final String			name;
	private final int				slaveId;
	private final boolean			compareData;

	/**
	 * Starts as the same object as expectedResult; each send replaces it.
	 */
	private Result					actualResult;
	private final Result			expectedResult;

	Command11(
		String name,
		int slaveId,
		boolean compareData,
		ModbusException exception,
		int status,
		int count
	) {
		this.name = name;
		this.slaveId = slaveId;
		this.compareData = compareData;
		expectedResult = new Result(status, count, exception);
		actualResult = expectedResult;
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
		Command11 c = (Command11) o;
		if (!c.name.equals(name)) {
			return false;
		}
		if (c.slaveId != slaveId) {
			return false;
		}
		if (c.compareData != compareData) {
			return false;
		}
		// Both results are compared through Result.equals, which ignores status and count when
		// compareData is false.
		if (!c.expectedResult.equals(expectedResult)) {
			return false;
		}
		if (!c.actualResult.equals(actualResult)) {
			return false;
		}
		return true;
	}

	/**
	 * Leaves out both results, so commands that are equal under equals still hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 3;
		final int m = 29;
		hash = m * hash + name.hashCode();
		hash = m * hash + slaveId;
		hash = m * hash + (compareData ? 1 : 0);
		return hash;
	}

	@Override
	public String toString() {
		return name;
	}

	public int getSlaveId() {
		return slaveId;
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
		try {
			// Function code 11 with a transaction id taken from the connection and no request
			// data.
			ModbusRequest request
				= new ModbusRequest(slaveId, 11, conn.genTransId(), new byte[0]);
			ModbusResponse response = conn.handleRequest(request);
			// Strict checking demands exactly 4 response bytes; otherwise at least 4 are needed
			// and any extra bytes are ignored.
			boolean strict = settings.getGeneral().getStrictChecking().getValue();
			if (strict) {
				response.checkSize(4);
			}
			else {
				response.checkMinSize(4);
			}
			// Status is read at byte offset 0 and the event count at offset 2 of the response
			// data.
			actualResult = new Result(response.getInt(0), response.getInt(2), null);
		}
		catch (ModbusException ex) {
			// On a Modbus error both values are zero. Other exceptions propagate and leave
			// actualResult unchanged.
			actualResult = new Result(0, 0, ex);
		}
	}

	@Override
		public void save(Xml.Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("comparevalues", compareData);
		saver.startTag("result");
		saver.saveValue("status", expectedResult.status);
		saver.saveValue("count", expectedResult.count);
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

		private final int				status;
		private final int				count;
		private final ModbusException	exception;

		Result(int status, int count, ModbusException ex) {
			this.status = status;
			this.count = count;
			exception = ex;
		}

		public ModbusException getException() {
			return exception;
		}

		public int getStatus() {
			return status;
		}

		public int getCount() {
			return count;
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
			// An exception on the other side must equal this one's exception. With neither side
			// failing, compareData false makes any two results match; otherwise status and count
			// must both agree.
			if (r.exception != null) {
				return r.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			if (!compareData) {
				return true;
			}
			if (r.status != status) {
				return false;
			}
			if (r.count != count) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			// The hash is constant because equality may ignore status and count depending on
			// compareData.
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
		private boolean					compareData;
		private int						status;
		private int						count;
		private ModbusException			exception;

		/**
		 * Defaults when elements are absent: slave 1, data comparison on, status and count zero.
		 */
		XmlLoader(Receiver<Command> receiver) {
			this.receiver = receiver;
			name = "";
			slaveId = 1;
			compareData = true;
			status = 0;
			count = 0;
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
				// Accepts 0 to 255 here, while status and count below accept 0 to 65535.
				return new IntegerLoader(0, 255, new Receiver<Integer>() {
					@Override
					public void receive(Integer value) {
						slaveId = value;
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
						if (tag.equals("status")) {
							return new IntegerLoader(0, 65535, new Receiver<Integer>() {
								@Override
								public void receive(Integer value) {
									status = value;
								}
							});
						}
						if (tag.equals("count")) {
							return new IntegerLoader(0, 65535, new Receiver<Integer>() {
								@Override
								public void receive(Integer value) {
									count = value;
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
			// The element itself must hold no text, only child elements.
			if (!value.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			// A loaded exception zeroes status and count, matching the Result that send builds on
			// error.
			if (exception != null) {
				status = 0;
				count = 0;
			}
			Command11 c = new Command11(name, slaveId, compareData, exception, status, count);
			receiver.receive(c);
		}
	}
}
