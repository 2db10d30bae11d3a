/*
 * Sends arbitrary bytes over the client's connection and keeps whatever bytes come back within the
 * reply timeout as the command's actual result, to be compared with an expected result. The
 * expected result is fixed at construction, while send replaces the actual one on each call.
 * Interrupted or recoverable I/O failures are not rethrown; they become a result holding empty
 * data and a ModbusException. save writes the name, send data, compare flag and expected result,
 * and the nested XmlLoader reads those same tags back, building the command only when its element
 * ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HInterruptedIOException;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.Tracer;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

//
// Send Raw Data.
//
public class CommandRaw implements Command<CommandRaw.Result> {
	public static final String tag = "cmd_raw";
	public static final String typeName = "Send Raw Data";
	/**
	 * Size of the read buffer that send allocates, so a single reply stored in a result never
	 * holds more than this many bytes.
	 */
	public static final int MAX_BYTES = 65541;
	private final String name;
	private final byte[] sendData;
	private final boolean compareData;
	/**
	 * Not final: it starts as the expected result and is replaced by each call to send.
	 */
	private CommandRaw.Result actualResult;
	private final CommandRaw.Result expectedResult;

	/**
	 * An inner, non-static class, so equals can read the compareData flag of the command that owns
	 * this result.
	 */
	public class Result implements Command.Result {
		private final byte[] receiveData;
		private final ModbusException exception;

		Result(final byte[] receiveData, final ModbusException exception) {
			this.receiveData = receiveData;
			this.exception  = exception;
		}

		public ModbusException getException() { return exception; }

		public byte[] getReceiveData() { return receiveData; }

		@Override
		public boolean equals(final Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			Result res = (Result) obj;
			// When the other result carries an exception, only the exceptions are compared and the
			// data is ignored; if only this one carries an exception, the results differ.
			if (res.exception != null) {
				return res.exception.equals(exception);
			}
			if (exception != null) {
				return false;
			}
			// With compareData false, two results without exceptions are equal even if their data
			// differ, e.g. replies of 4 and 8 bytes.
			if (compareData) {
				if (!Arrays.equals(res.receiveData, receiveData)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// Constant, so that it is consistent with equals
			// whether or not the data is compared.
			//
			return 0;
		}
	}

	CommandRaw(final String name, final byte[] sendData,
			final boolean compareData, final ModbusException exception,
			final byte[] receiveData) {
		this.name = name;
		// Cloned, so later changes to the caller's array do not alter this command.
		this.sendData = sendData.clone();
		this.compareData = compareData;
		expectedResult = new Result(receiveData, exception);
		// Until the first send, the actual and expected results are the same object, so they
		// compare equal.
		actualResult = expectedResult;
	}

	public byte[] getSendData() { return sendData; }

	public boolean getCompareData() { return compareData; }

	@Override
	public Result getActualResult() { return actualResult; }

	@Override
	public Result getExpectedResult() { return expectedResult; }

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj.getClass() != getClass()) {
			return false;
		}
		CommandRaw cmd = (CommandRaw) obj;
		if (!cmd.name.equals(name)) {
			return false;
		}
		if (!Arrays.equals(cmd.sendData, sendData)) {
			return false;
		}
		if (cmd.compareData != compareData) {
			return false;
		}
		// Both results are compared with Result.equals, so the compareData flag also affects
		// command equality.
		if (!cmd.expectedResult.equals(expectedResult)) {
			return false;
		}
		if (!cmd.actualResult.equals(actualResult)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Results are left out of the hash; commands that are equal share name, send data and
		// flag, so they still hash alike.
		int result = 3;
		result = 29 * result + name.hashCode();
		result = 29 * result + Arrays.hashCode(sendData);
		result = 29 * result + (compareData ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return name;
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
	public void send(final ModbusClient client, final Settings settings)
			throws InterruptedException, IOException, ValueException {
		try {
			Connection connection = client.getConnection();
			Tracer tracer = client.getTracer();

			connection.write(sendData, 0, sendData.length);
			if (tracer != null) {
				tracer.traceRaw(">", sendData, 0, sendData.length);
			}
			int replyTimeout = settings.getGeneral().getReplyTimeout().
				getValue();
			byte[] data = new byte[MAX_BYTES];
			int len = connection.read(data, 0, MAX_BYTES, replyTimeout, true);
			if (tracer != null) {
				tracer.traceRaw("<", data, 0, len);
			}
			// The reply is copied into an array of exactly len bytes, e.g. a 6-byte reply gives a
			// 6-byte array, so Arrays.equals in Result compares just the bytes received.
			byte[] bytes = new byte[len];
			for (int i = 0; i < len; ++i) {
				bytes[i] = data[i];
			}
			actualResult = new Result(bytes, null);
		}
		catch (HInterruptedIOException e) {
			// Failures become a result with empty data and an exception carrying the fixed code
			// and the help id taken from the caught exception.
			actualResult = new Result(new byte[] {},
				new ModbusException(
					11,
					e.getHelpId(),
					e.getMessage()));
		}
		catch (RecoverableIOException e) {
			actualResult = new Result(new byte[] {},
				new ModbusException(
					11,
					e.getHelpId(),
					e.getMessage()));
		}
		catch (InterruptedIOException e) {
			// Any other InterruptedIOException gets a fixed help id, because it has no help id of
			// its own; other IOExceptions propagate to the caller.
			actualResult = new Result(new byte[] {},
				new ModbusException(
					11,
					"MI120",
					e.getMessage()));
		}
	}

	@Override
	public void save(final Xml.Saver saver)
			throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("senddata", sendData);
		saver.saveValue("comparevalues", compareData);

		// Only the expected result is saved; the actual result from the last send is not written.
		saver.startTag("result");
		saver.saveValue("receivedata", expectedResult.receiveData);
		if (expectedResult.exception != null) {
			CommandResult.saveException(saver, expectedResult.exception);
		}
		saver.endTag("result");
	}

	public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver) {
		return new XmlLoader(receiver);
	}

	private static class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;

		private String name;
		private byte[] sendData;
		private boolean compareData;
		private byte[] receiveData;
		private ModbusException exception;

		XmlLoader(final Xml.Receiver<Command> receiver) {
			this.receiver = receiver;
			this.name = "";
			this.sendData = null;
			// Defaults for absent tags: compare data is on, and the empty name is rejected in end
			// unless a name tag sets one.
			this.compareData = true;
			this.receiveData = null;
			this.exception = null;
		}

		@Override
		public Xml.Loader startChild(final String tag) {
			if (tag.equals("name")) {
				return new Xml.StringLoader(new Xml.Receiver<String>() {
					@Override
					public void receive(final String value) throws ValueException {
						// An empty name element fails at once instead of waiting for end.
						if (value.equals("")) {
							throw new ValueException("Name missing");
						}
						name = value;
					}
				});
			}
			else if (tag.equals("senddata")) {
				return new Xml.ByteArrayLoader(new Xml.Receiver<byte[]>() {
					@Override
					public void receive(final byte[] value) {
						sendData = value;
					}
				});
			}
			else if (tag.equals("comparevalues")) {
				return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
					@Override
					public void receive(final Boolean value) throws ValueException {
						compareData = value;
					}
				});
			}
			else if (tag.equals("result")) {
				return new Xml.AbstractLoader() {
					@Override
					public Xml.Loader startChild(final String tag2) {
						if (tag2.equals("receivedata")) {
							return new Xml.ByteArrayLoader(new Xml.Receiver<byte[]>() {
								@Override
								public void receive(final byte[] value) {
									receiveData = value;
								}
							});
						}
						else if (tag2.equals("exception")) {
							return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
								@Override
								public void receive(final ModbusException value) {
									exception = value;
								}
							});
						}
						return null;
					}
				};
			}
			else {
				return null;
			}
		}

		@Override
		public void end(final String value) throws ValueException {
			// The element itself must hold no text, and both name and send data are required.
			if (!value.equals("")) {
				throw new ValueException("Value not allowed");
			}
			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}
			if (sendData == null) {
				throw new ValueException("<senddata> missing");
			}
			// If we have an exception then we cannot
			// expect to receive data.
			if (receiveData == null || exception != null) {
				// A missing receive data tag becomes an empty array, and a saved exception forces
				// empty data even if receive data was present.
				receiveData = new byte[] {};
			}

			CommandRaw cmd = new CommandRaw(name, sendData, compareData,
					exception, receiveData);
			// CommandList's loader passes a receiver that replaces an existing command of the same
			// name or else appends this one.
			receiver.receive(cmd);
		}
	}
}
