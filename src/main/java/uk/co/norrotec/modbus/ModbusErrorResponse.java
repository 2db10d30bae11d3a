package uk.co.norrotec.modbus;

/** A Modbus Error Response.
 * 
 */
public class ModbusErrorResponse extends ModbusResponse {
	private final String helpId;
	private final String errorString;
	private final int errorCode;
	
	private ModbusErrorResponse(int transactionId, int function,
			int slaveId, int errorCode, String helpId, String errorString) {
		// Setting bit 7 marks the function code as an error. For example, 3 becomes 0x83 (131).
		// The single data byte keeps only the low 8 bits of errorCode.
		super(transactionId, function | 0x80, slaveId,
				new byte[] { (byte)errorCode });
		this.errorCode = errorCode;
		this.helpId = helpId;
		this.errorString = errorString;
	}
	
	/** Creates an error response.
	 * @param transactionId	The transaction ID.
	 * @param function	The original function code.
	 * @param slaveId	The device ID.
	 * @param errorCode	The error code (without the error bit).
	 * @see Modbus#ERROR_NONE
	 * @see Modbus#ERROR_ILLEGAL_FUNCTION
	 * @see Modbus#ERROR_ILLEGAL_DATA_ADDRESS
	 * @see Modbus#ERROR_ILLEGAL_DATA_VALUE
	 * @see Modbus#ERROR_SERVER_FAILURE
	 * @see Modbus#ERROR_ACKNOWLEDGE
	 * @see Modbus#ERROR_SERVER_BUSY
	 * @see Modbus#ERROR_MEMORY_PARITY
	 * @see Modbus#ERROR_PATH_UNAVAILABLE
	 */
	public ModbusErrorResponse(int transactionId, int function, int slaveId,
			int errorCode) {
		// The help ID comes from the error code alone, and no error string is set.
		this(transactionId, function, slaveId, errorCode,
				Modbus.getHelpId(errorCode), null);
	}
	
	/** Creates an error response for a {@link ModbusException}.
	 * @param transactionId	The transaction ID.
	 * @param function	The original function code.
	 * @param slaveId	The device ID.
	 * @param e	The {@link ModbusException} to use.
	 */
	public ModbusErrorResponse(int transactionId, int function, int slaveId,
			ModbusException e) {
		// The help ID is taken from the exception as it stands. ModbusException has already
		// replaced a null ID with the default for its code.
		this(transactionId, function, slaveId,
				e.getErrorCode(), e.getHelpId(), e.getExplanation());
	}
	
	/** Returns the error code.
	 * @return The error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/** Returns the error string.
	 * @return The error string, or <tt>null</tt> if none set.
	 */
	public String getErrorString() {
		return errorString;
	}
	
	@Override
	public void checkSize(boolean verifyDataLength) throws ModbusException {
		// An error response always holds exactly one data byte, the exception code.
		// verifyDataLength does not change this check.
		checkSize(1);
	}
	
	@Override
	void traceExplanation(Tracer tracer) {
		if (tracer == null || !tracer.isTraceEnabled())
			return;
		StringBuilder explanation = new StringBuilder();
		explanation.append("Error response: ");
		explanation.append(Modbus.getErrorMessage(errorCode));
		if (errorString != null) {
			explanation.append(" - ");
			explanation.append(errorString);
		}
		traceExplanation(tracer, helpId, explanation.toString());
	}
	
	@Override
	void traceSend(Tracer tracer) {
		trace(tracer, ">", helpId);
	}
	
	@Override
	void traceReceive(Tracer tracer) {
		trace(tracer, "<", helpId);
	}
}
