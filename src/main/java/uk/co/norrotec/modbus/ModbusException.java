package uk.co.norrotec.modbus;

import java.util.Objects;

import uk.co.norrotec.util.Helpful;

/** A local or response Exception from Modbus.
 * 
 */
public class ModbusException extends Exception implements Helpful {
	/** No error. */
	public static final ModbusException NO_ERROR =
		new ModbusException(Modbus.ERROR_NONE, null, null, false);
	
	private final int error;
	private final String explanation; // may be null
	private final boolean isResponse;
	private final String helpId; // may be null
	
	public ModbusException(int error, String helpId, String explanation,
			boolean isResponse) {
		this.error = error;
		// A null helpId is replaced by the default for the code. As a result, getHelpId returns
		// null only for ERROR_NONE.
		this.helpId = helpId == null ? Modbus.getHelpId(error) : helpId;
		this.explanation = explanation;
		this.isResponse = isResponse;
	}
	
	public ModbusException(int error, String helpId, String explanation) {
		this(error, helpId, explanation, false);
	}
	
	public ModbusException(int error) {
		this(error, null, null, false);
	}
	
	public ModbusException(ModbusResponse response) throws ModbusException {
		// The error code is the first data byte of the response, and the exception is marked as
		// coming from a response. Reading that byte may itself throw ModbusException.
		this(response.getByte(0), null, null, true);
	}
	
	/** Returns the explanation string.
	 * @return	The explanation string, or <tt>null</tt> if none was set.
	 */
	public String getExplanation() {
		return explanation;
	}
	
	/** Returns the exception message.
	 * @return	The exception message.
	 */
	@Override
	public String getMessage() {
		String message = "";
		if (isResponse)
			message += "Error response: ";
		// For example, a response carrying exception 2 with an explanation gives "Error response:
		// Illegal data address" followed by a newline and the explanation.
		message += Modbus.getErrorMessage(error);
		if (explanation != null)
			message += "\n" + explanation;
		return message;
	}
	
	/** Returns the error code.
	 * @return	The error code.
	 */
	public int getErrorCode() {
		return error;
	}
	
	/** Whether the exception is from a response.
	 * @return	<tt>true</tt> if the exception was reported in a response
	 *     message; <tt>false</tt> if it was generated locally.
	 */
	public boolean isResponse() {
		return isResponse;
	}
	
	/** Returns the help ID.
	 * @return	The help ID, or <tt>null</tt> if the error code has none.
	 */
	@Override
	public String getHelpId() {
		return helpId;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (other == null)
			return false;
		if (other.getClass() != getClass())
			return false;
		// The explanation is not compared, so two exceptions that differ only in explanation are
		// equal.
		ModbusException typed = (ModbusException)other;
		if (typed.error != error)
			return false;
		if (typed.isResponse != isResponse)
			return false;
		if (!Objects.equals(typed.helpId, helpId))
			return false;
		return true;
	}
	
	@Override
	public int hashCode() {
		// Only the error code is hashed. Objects that are equal always share it, which keeps this
		// consistent with equals.
		return error;
	}
}
