package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml.AbstractLoader;
import uk.co.norrotec.xml.Xml.BooleanLoader;
import uk.co.norrotec.xml.Xml.ByteArrayLoader;
import uk.co.norrotec.xml.Xml.IntegerLoader;
import uk.co.norrotec.xml.Xml.Loader;
import uk.co.norrotec.xml.Xml.Receiver;
import uk.co.norrotec.xml.Xml.Saver;
import uk.co.norrotec.xml.Xml.StringLoader;

/**
 * Represents a custom Modbus command, where the user
 * explicitly specifies the function code.
 */
public class CommandCustom implements Command<CommandCustom.Result> {

	/**
	 * The tag names this command type in saved XML, and the type name is its display title;
	 * changing either affects saved files and the GUI.
	 */
	public static final String tag = "cmd_custom";
	public static final String typeName = "Custom Command";

	/**
	 * Holds the results of the command
	 */
	public class Result implements Command.Result {

		/** the bytes received from the slave */
		private final byte[] receiveData;

		/** the exception received from the slave */
		private final ModbusException exception;

		/**
		 * Neither argument is copied. After a ModbusException, send always passes an empty array.
		 */
		Result(byte[] receiveData, ModbusException exception) {
			this.receiveData = receiveData;
			this.exception = exception;
		}

		/**
		 * @return the exception
		 */
		public ModbusException getException() {
			return exception;
		}

		/**
		 * @return the data
		 */
		public byte[] getReceiveData() {
			return receiveData;
		}

		/**
		 * An exception on either side decides the result and the data is ignored. Without
		 * exceptions, the data is compared only when the command's compareData is true.
		 */
		@Override
		public boolean equals (Object o) {
			if (this == o) {
				return true;
			} else if (o == null) {
				return false;
			} else if (o.getClass() != this.getClass()) {
				return false;
			}

			Result other = (Result)o;

			// other has an exception: equal only if ours matches it
			if (other.exception != null) {
				// Equality here rests on ModbusException.equals. A null exception on this side
				// gives false.
				return other.exception.equals(exception);
			}

			// other doesn't have an exception but we do
			if (exception != null) {
				return false;
			}

			// With comparison off, two results without exceptions are equal whatever bytes came
			// back.
			if (!compareData) {
				return true;
			}

			return Arrays.equals(other.receiveData, receiveData);
		}

		/**
		 * A constant hash keeps equal results hashing alike, since equals may ignore the data or
		 * compare only exceptions.
		 */
		@Override
		public int hashCode () {
			return 0;
		}
	}

	/** the command name */
	private final String name;

	/** the slave identifier */
	private final int slaveId;

	/** the function code */
	private final int function;

	/** the data that will be sent */
	private final byte[] sendData;

	/** true if actual and expected results should be compared */
	private final boolean compareData;

	/** the results returned from the slave */
	private Result actualResult;

	/** the expected results */
	private final Result expectedResult;

	/**
	 * Initialises a new instance of the <code>CommandCustom</code> class.
	 * 
	 * @param name the name
	 * @param slaveId the slave identifier
	 * @param function the function code
	 * @param sendData the data sent
	 * @param compareData whether received data should be compared
	 * @param exception the exception received
	 * @param receiveData the data received
	 */
	CommandCustom(String name, int slaveId, int function, 
                        byte[] sendData, boolean compareData, 
			ModbusException exception, byte[] receiveData) {
		this.name = name;
		this.slaveId = slaveId;
		this.function = function;
		// Cloned so later changes to the caller's array do not alter the command. A null sendData
		// throws here, which is why the XML loader insists on senddata.
		this.sendData = sendData.clone();
		this.compareData = compareData;
		expectedResult = new Result(receiveData, exception);
		// Until the command is sent, the actual result is the expected one, so an unsent command
		// compares as matching.
		actualResult = expectedResult;
	}

	/**
	 * @return the slave identifier
	 */
	public int getSlaveId() {
		return slaveId;
	}

	/**
	 * @return the function code
	 */
	public int getFunction() {
		return function;
	}

	/**
	 * @return the data that will be sent
	 */
	public byte[] getSendData() {
		return sendData;
	}

	/**
	 * @return if expected and actual results should be compared
	 */
	public boolean getCompareData() {
		return compareData;
	}

	/**
	 * @return the actual results
	 */
	public Result getActualResult() {
		return actualResult;
	}

	/**
	 * @return the expected results
	 */
	public Result getExpectedResult() {
		return expectedResult;
	}

	@Override
	public boolean equals (Object o) {
		if (this == o) {
			return true;
		} else if (o == null) {
			return false;
		} else if (o.getClass() != this.getClass()) {
			return false;
		}

		CommandCustom other = (CommandCustom)o;
		if (!other.name.equals(name)) {
			return false;
		}
		if (other.getSlaveId() != getSlaveId()) {
			return false;
		}
		if (other.getFunction() != getFunction()) {
			return false;
		}
		if (!Arrays.equals(other.getSendData(), getSendData())) {
			return false;
		}
		if (other.getCompareData() != getCompareData()) {
			return false;
		}
		// Results are compared after the plain fields, and with this command's compareData, since
		// the two commands' flags are equal by now.
		if (!other.getExpectedResult().equals(getExpectedResult())) {
			return false;
		}
		if (!other.getActualResult().equals(getActualResult())) {
			return false;
		}

		return true;
	}

	/**
	 * Results are left out of the hash because they are mutable (actualResult) or may be ignored
	 * by equals; equal commands still hash alike.
	 */
	@Override
	public int hashCode () {
		int hash = 3;

		hash = 29 * hash + name.hashCode();
		hash = 29 * hash + slaveId;
		hash = 29 * hash + function;
		hash = 29 * hash + Arrays.hashCode(sendData);
		hash = 29 * hash + (compareData ? 1 : 0);

		return hash;
	}

	@Override
	public String toString () {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}
	
	public String getTag() {
		return tag;
	}
	
	/**
	 * Sends the command to the slave
	 * 
	 * @param client the Modbus master
	 * @param settings the user-defined settings
	 * 
	 * @throws InterruptedException if interrupted while waiting
	 * @throws IOException if an I/O error occurs
	 * @throws ValueException if a value is out of range
	 */
	@Override
	public void send(ModbusClient client, Settings settings)
			throws InterruptedException, IOException, ValueException {
		// Only a ModbusException is turned into a result. IOException and InterruptedException
		// propagate and leave the previous actual result in place.
		try {
			ModbusRequest request = new ModbusRequest(
                                slaveId, function,
			        client.genTransId(), sendData);			
			ModbusResponse response =
                                client.handleRequest(request);
			actualResult = new Result(response.getData(), null);
			return;
		} catch (ModbusException e) {
			// An exception result always carries an empty byte array, never null.
			actualResult = new Result(new byte[0], e);
		}
	}

	/**
	 * Only the expected result is saved. The actual result is rebuilt when the command is next
	 * sent.
	 */
	@Override
	public void save (Saver saver) throws IOException {
		saver.saveValue("name", name);
		saver.saveValue("slaveid", slaveId);
		saver.saveValue("function", function);
		saver.saveValue("senddata", sendData);
		saver.saveValue("comparevalues", compareData);

		saver.startTag("result");

		// The data is written even when an exception is saved too; the loader replaces it with an
		// empty array in that case.
		saver.saveValue("receivedata", expectedResult.receiveData);

		if (expectedResult.exception != null) {
			CommandResult.saveException(saver,
				expectedResult.exception);
		}

		saver.endTag("result");
	}

	/**
	 * Returns an XML loader that will create a <code>Command</code>.
	 * 
	 * @param receiver the receiver for the new command
	 * 
	 * @return an XML loader that will create a <code>Command</code>
	 */
	public static Loader getXmlLoader (Receiver<Command> receiver) {
		return new XmlLoader(receiver);
	}

	/**
	 * XML loader that creates a <code>Command</code>
	 */
	private static class XmlLoader extends AbstractLoader {

		private final Receiver<Command> receiver;
		private String name;
		private int slaveId;
		private int function;
		private byte[] sendData;
		private boolean compareData;
		private byte[] receiveData;
		private ModbusException exception;

		/**
		 * Defaults apply when a tag is absent: slave 1, function 0, comparison on. The name and
		 * senddata tags must be present, or end throws.
		 */
		XmlLoader (Receiver<Command> receiver) {
			this.receiver = receiver;
			name = "";
			slaveId = 1;
			function = 0;
			sendData = null;
			compareData = true;
			receiveData = null;
			exception = null;
		}

		@Override
		public Loader startChild (String tag) {
			if (tag.equals("name")) {
				return new StringLoader(
					new Receiver<String>() {

					@Override
					public void receive (String value)
					throws ValueException {
						// An explicitly empty name is rejected here as well as in end, so the
						// error names the tag.
						if (value.equals("")) {
							throw new ValueException(
								"Name missing");
						}
						name = value;
					}

				});
			}

			if (tag.equals("slaveid")) {
				// Slave ids are bounded to 0..255 and function codes to 0..255 by the loader.
				return new IntegerLoader(0, 255,
					new Receiver<Integer>() {

					@Override
					public void receive (Integer value) {
						slaveId = value;
					}

				});
			}

			if (tag.equals("function")) {
				return new IntegerLoader(0, 255,
					new Receiver<Integer>() {

					@Override
					public void receive (Integer value) {
						function = value;
					}

				});
			}

			if (tag.equals("senddata")) {
				return new ByteArrayLoader(
					new Receiver<byte []>() {

					@Override
					public void receive (byte [] value) {
						sendData = value;
					}

				});
			}

			if (tag.equals("comparevalues")) {
				return new BooleanLoader(
					new Receiver<Boolean>() {

					@Override
					public void receive (Boolean value)
					throws ValueException {
						compareData = value;
					}

				});
			}

			if (tag.equals("result")) {
				// The result element has only child elements; its receive data and exception are
				// kept in the enclosing loader's fields.
				return new AbstractLoader() {

					@Override
					public Loader startChild (String tag) {
						if (tag.equals("receivedata")) {
							return new ByteArrayLoader(
							    new
							    Receiver<byte []>() {
								@Override
								public void
								    receive (byte []
								    value) {
								receiveData =
								    value;
								}
							    });
						}

						if (tag.equals("exception")) {
							return CommandResult.getExceptionLoader(
							    new Receiver<ModbusException>() {
								@Override
								public void
								receive (ModbusException exception) {
								    // Qualified because the parameter hides the loader's own
								    // exception field.
								    XmlLoader.this.exception
									= exception;
								}
							    });
						}

						return null;
					}

				};
			}

			return null;
		}

		@Override
		public void end (String text) throws ValueException {
			// The command element holds only child elements, so stray text is an error.
			if (!text.equals("")) {
				throw new ValueException("Value not allowed");
			}

			if (name.equals("")) {
				throw new ValueException("<name> missing");
			}

			if (sendData == null) {
				throw new ValueException("<senddata> missing");
			}

			// A missing receivedata becomes an empty array. So does any data saved with an
			// exception, matching what send stores when an exception is caught.
			if (receiveData == null || exception != null) {
				receiveData = new byte [0];
			}

			CommandCustom cc = new CommandCustom(name, slaveId, function, sendData, compareData,
                                                exception, receiveData);
			receiver.receive(cc);
		}

	}

}
