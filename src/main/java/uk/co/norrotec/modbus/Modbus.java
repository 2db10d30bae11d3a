package uk.co.norrotec.modbus;

/** Modbus protocol constants and local errors.
 * 
 */
public class Modbus {
	/** Maximum size of a Modbus Protocol Data Unit (function code + data).
	 * <p>This value is <tt>{@value}</tt>. */
	public static final int MAX_PDU_SIZE = 253;
	
	/** Maximum PDU size to use in "implicit message length" packet formats.
	 * <p>Currently <tt>65534</tt>. */
	public static final int MAX_IMP_PDU_SIZE = 65534;
	
	/** Minimum PDU size. */
	public static final int MIN_PDU_SIZE = 20;
	
	/** The "Read Coils" function code. */
	public static final int FUNC_READ_COILS = 1;
	
	/** The "Read Discrete Inputs" function code. */
	public static final int FUNC_READ_DISCRETE_INPUTS = 2;
	
	/** The "Read Holding Registers" function code. */
	public static final int FUNC_READ_HOLDING_REGISTERS = 3;
	
	/** The "Read Input Registers" function code. */
	public static final int FUNC_READ_INPUT_REGISTERS = 4;
	
	/** The "Write Single Coil" function code. */
	public static final int FUNC_WRITE_SINGLE_COIL = 5;
	
	/** The "Write Single Register" function code. */
	public static final int FUNC_WRITE_SINGLE_REGISTER = 6;
	
	/** The "Read Exception Status" function code. */
	public static final int FUNC_READ_EXCEPTION_STATUS = 7;
	
	/** The "Diagnostics" function code. */
	public static final int FUNC_DIAGNOSTICS = 8;
	
	/** The "Get Comm Event Counter" function code. */
	public static final int FUNC_GET_COMM_EVENT_COUNTER = 11;
	
	/** The "Get Comm Event Log" function code. */
	public static final int FUNC_GET_COMM_EVENT_LOG = 12;
	
	/** The "Write Multiple Coils" function code. */
	public static final int FUNC_WRITE_MULTIPLE_COILS = 15;
	
	/** The "Write Multiple Registers" function code. */
	public static final int FUNC_WRITE_MULTIPLE_REGISTERS = 16;
	
	/** The "Report Slave ID" function code. */
	public static final int FUNC_REPORT_SLAVE_ID = 17;
	
	/** The "Read File Record" function code. */
	public static final int FUNC_READ_FILE_RECORD = 20;
	
	/** The "Write File Record" function code. */
	public static final int FUNC_WRITE_FILE_RECORD = 21;
	
	/** The "Mask Write Register" function code. */
	public static final int FUNC_MASK_WRITE_REGISTER = 22;
	
	/** The "Read/Write Multiple Registers" function code. */
	public static final int FUNC_READ_WRITE_MULTIPLE_REGISTERS = 23;
	
	/** The "Read FIFO Queue" function code. */
	public static final int FUNC_READ_FIFO_QUEUE = 24;
	
	/** The "Encapsulated Interface Transport" function code. */
	public static final int FUNC_ENCAPSULATED_INTERFACE_TRANSPORT = 43;
	
	// Non-standard codes
	/** The "Write Input Registers" function code (non-standard). */
	public static final int FUNC_WRITE_INPUT_REGISTERS = 65;
	
	/** The "Write Discrete Inputs" function code (non-standard). */
	public static final int FUNC_WRITE_DISCRETE_INPUTS = 66;
	
	/** "Diagnostics: Return Query Data" */
	public static final int DIAG_RETURN_QUERY_DATA = 0;
	
	/** "Diagnostics: Restart Comm Option" */
	public static final int DIAG_RESTART_COMM_OPTION = 1;
	
	/** "Diagnostics: Return Diagnostic Register" */
	public static final int DIAG_RETURN_DIAGNOSTIC_REGISTER = 2;
	
	/** "Diagnostics: Change ASCII Input Delimiter" */
	public static final int DIAG_CHANGE_ASCII_INPUT_DELIMITER = 3;
	
	/** "Diagnostics: Force Listen Only Mode" */
	public static final int DIAG_FORCE_LISTEN_ONLY_MODE = 4;
	
	/** "Diagnostics: Clear Counters" */
	public static final int DIAG_CLEAR_COUNTERS = 10;
	
	/** "Diagnostics: Return Bus Message Count" */
	public static final int DIAG_RETURN_BUS_MESSAGE_COUNT = 11;
	
	/** "Diagnostics: Return Bus Comm Error Count" */
	public static final int DIAG_RETURN_BUS_COMM_ERROR_COUNT = 12;
	
	/** "Diagnostics: Return Bus Exception Count" */
	public static final int DIAG_RETURN_BUS_EXCEPTION_COUNT = 13;
	
	/** "Diagnostics: Return Slave Message Count" */
	public static final int DIAG_RETURN_SLAVE_MESSAGE_COUNT = 14;
	
	/** "Diagnostics: Return Slave No Response Count" */
	public static final int DIAG_RETURN_SLAVE_NO_RESPONSE_COUNT = 15;
	
	/** "Diagnostics: Return Slave NAK Count" */
	public static final int DIAG_RETURN_SLAVE_NAK_COUNT = 16;
	
	/** "Diagnostics: Return Slave Busy Count" */
	public static final int DIAG_RETURN_SLAVE_BUSY_COUNT = 17;
	
	/** "Diagnostics: Return Bus Character Overrun Count" */
	public static final int DIAG_RETURN_BUS_CHARACTER_OVERRUN_COUNT = 18;
	
	/** "Diagnostics: Return Overrun Error Count" */
	public static final int DIAG_RETURN_OVERRUN_ERROR_COUNT = 19;
	
	/** "Diagnostics: Clear Overrun Counter" */
	public static final int DIAG_CLEAR_OVERRUN_COUNTER = 20;
	
	/** "Diagnostics: Get/Clear Modbus Plus Statistics" */
	public static final int DIAG_GET_CLEAR_MODBUS_PLUS_STATISTICS = 21;
	
	// MODBUS exception codes
	/** No error. */
	public static final int ERROR_NONE = 0;
	
	/** Illegal function.
	 * <p> The function code received in the query is not an allowable action
	 * for the server (or slave). This may be because the function code is only
	 * applicable to newer devices, and was not implemented in the unit
	 * selected. It could also indicate that the server (or slave) is in the
	 * wrong state to process a request of this type, for example because it is
	 * unconfigured and is being asked to return register values. */
	public static final int ERROR_ILLEGAL_FUNCTION = 1;
	
	/** Illegal data address.  The data address received in the query is not an
	 * allowable address for the server (or slave).  More specifically, the
	 * combination of reference number and transfer length is invalid. */
	public static final int ERROR_ILLEGAL_DATA_ADDRESS = 2;
	
	/** Illegal data value.
	 * <p> A value contained in the query data field is not an allowable value
	 * for the server (or slave). This indicates a fault in the structure of the
	 * remainder of a complex request, such as that the implied length is
	 * incorrect. It specifically does NOT mean that a data item submitted for
	 * storage in a register has a value outside the expectation of the
	 * application program, since the MODBUS protocol is unaware of the
	 * significance of any particular value of any particular register. */
	public static final int ERROR_ILLEGAL_DATA_VALUE = 3;
	
	/** Server (or slave) device failure. */
	public static final int ERROR_SERVER_FAILURE = 4;
	
	/** Acknowledge.
	 * <p> Specialised use in conjunction with programming commands.  The server
	 * (or slave) has accepted the request and is processing it, but a long
	 * duration of time will be required to do so.  This response is returned
	 * to prevent a timeout error from occurring in the client (or master).  The
	 * client or master can next issue a Poll Program Complete message to
	 * determine whether processing is completed. */
	public static final int ERROR_ACKNOWLEDGE = 5;
	
	/** Server (or slave) device busy.  Specialised use in conjunction with
	 * programming commands.  The server (or slave) is engaged in processing a
	 * long-duration program command.  The client (or master) should retransmit
	 * the message later when the server (or slave) is free. */
	public static final int ERROR_SERVER_BUSY = 6;
	
	/** Memory parity error.   Specialised use in conjunction with function
	 * codes 20 and 21 and reference type 6, to indicate that the extended file
	 * area failed to pass a consistency check.  The server (or slave) attempted
	 * to read record file, but detected a parity error in the memory.  The
	 * client (or master) can retry the request, but service may be required on
	 * the server (or slave) device. */
	public static final int ERROR_MEMORY_PARITY = 8;
	
	/** Gateway path unavailable.
	 * <p> Specialised use in conjunction with gateways, indicates that the
	 * gateway was unable to allocate an internal communication path from the
	 * input port to the output port for processing the request.  Usually means
	 * that the gateway is misconfigured or overloaded. */
	public static final int ERROR_PATH_UNAVAILABLE = 10;
	
	/** Gateway target device failed to respond.
	 * <p> Specialised use in conjunction with gateways, indicates that no
	 * response was obtained from the target device.  Usually means that the device
	 * is not present on the network. */
	public static final int ERROR_TARGET_FAILED_TO_RESPOND = 11;
	
	/** Object IDs **/
	public static final int DEVICE_VENDOR_NAME = 0;
	/**
	 * Object IDs 0 to 6 are the named objects. The four bounds below are inclusive: 7 to 127 are
	 * reserved and 128 to 255 are private, so every ID fits in one unsigned byte.
	 */
	public static final int DEVICE_PRODUCT_CODE = 1;
	public static final int DEVICE_MAJOR_MINOR_REVISION = 2;
	public static final int DEVICE_VENDOR_URL = 3;
	public static final int DEVICE_PRODUCT_NAME = 4;
	public static final int DEVICE_MODEL_NAME = 5;
	public static final int DEVICE_USER_APPLICATION_NAME = 6;
	public static final int DEVICE_MIN_RESERVED = 7;
	public static final int DEVICE_MAX_RESERVED = 127;
	public static final int DEVICE_MIN_PRIVATE = 128;
	public static final int DEVICE_MAX_PRIVATE = 255;
	
	/** The "CANopen General Reference" MEI type. */
	public static final int MEI_CANOPEN = 13;
	
	/** The "Read Device Identification" MEI type. */
	public static final int MEI_READ_DEVICE_IDENTIFICATION = 14;
	
	// No public constructor
	
	private Modbus() {
	}
	
	/** Returns the name of a Modbus function.
	 * @param functionCode	The function code (see {@link Modbus#FUNC_READ_COILS}
	 * etc).  If bit 7 is set, it is ignored - therefore the name of the
	 * original function is returned if given an error function code.
	 * @return	The name of the function, or <tt>null</tt> if the
	 * function code is not valid.
	 */
	public static String getFunctionName(int functionCode) {
		String name;
		// Masking with 0x7F clears the error bit that ModbusErrorResponse sets with 0x80. For
		// example, 0x83 (131) gives 3, "Read Holding Registers". Any higher bits are also dropped,
		// so 0x103 also gives 3. The non-standard codes 65 and 66 have no case here, so they give
		// null.
		switch (functionCode & 0x7F) {
		case FUNC_READ_COILS:
			name = "Read Coils";
			break;
		case FUNC_READ_DISCRETE_INPUTS:
			name = "Read Discrete Inputs";
			break;
		case FUNC_READ_HOLDING_REGISTERS:
			name = "Read Holding Registers";
			break;
		case FUNC_READ_INPUT_REGISTERS:
			name = "Read Input Registers";
			break;
		case FUNC_WRITE_SINGLE_COIL:
			name = "Write Single Coil";
			break;
		case FUNC_WRITE_SINGLE_REGISTER:
			name = "Write Single Register";
			break;
		case FUNC_READ_EXCEPTION_STATUS:
			name = "Read Exception Status";
			break;
		case FUNC_DIAGNOSTICS:
			name = "Diagnostics";
			break;
		case FUNC_GET_COMM_EVENT_COUNTER:
			name = "Get Comm Event Counter";
			break;
		case FUNC_GET_COMM_EVENT_LOG:
			name = "Get Comm Event Log";
			break;
		case FUNC_WRITE_MULTIPLE_COILS:
			name = "Write Multiple Coils";
			break;
		case FUNC_WRITE_MULTIPLE_REGISTERS:
			name = "Write Multiple Registers";
			break;
		case FUNC_REPORT_SLAVE_ID:
			name = "Report Slave ID";
			break;
		case FUNC_READ_FILE_RECORD:
			name = "Read File Record";
			break;
		case FUNC_WRITE_FILE_RECORD:
			name = "Write File Record";
			break;
		case FUNC_MASK_WRITE_REGISTER:
			name = "Mask Write Register";
			break;
		case FUNC_READ_WRITE_MULTIPLE_REGISTERS:
			name = "Read/Write Multiple Registers";
			break;
		case FUNC_READ_FIFO_QUEUE:
			name = "Read FIFO Queue";
			break;
		case FUNC_ENCAPSULATED_INTERFACE_TRANSPORT:
			// Only the short form is returned. The MEI sub-type name comes from getEitTypeName.
			name = "MEI";
			break;
		default:
			name = null;
			break;
		}
		return name;
	}
	
	/** Returns the name of a Modbus "Diagnostics" sub-function.
	 * @param diagnosticCode	The diagnostic sub-code.
	 * @return The name, or <tt>null</tt> if not recognised.
	 */
	public static String getDiagFunctionName(int diagnosticCode) {
		// Unlike getFunctionName, no bits are masked, so the sub-code must match exactly. Codes 5
		// to 9, and any code above 21, give null.
		switch (diagnosticCode) {
		case DIAG_RETURN_QUERY_DATA:
			return "Return Query Data";
		case DIAG_RESTART_COMM_OPTION:
			return "Restart Comm Option";
		case DIAG_RETURN_DIAGNOSTIC_REGISTER:
			return "Return Diagnostic Register";
		case DIAG_CHANGE_ASCII_INPUT_DELIMITER:
			return "Change ASCII Input Delimiter";
		case DIAG_FORCE_LISTEN_ONLY_MODE:
			return "Force Listen Only Mode";
		case DIAG_CLEAR_COUNTERS:
			return "Clear Counters";
		case DIAG_RETURN_BUS_MESSAGE_COUNT:
			return "Return Bus Message Count";
		case DIAG_RETURN_BUS_COMM_ERROR_COUNT:
			return "Return Bus Comm Error Count";
		case DIAG_RETURN_BUS_EXCEPTION_COUNT:
			return "Return Bus Exception Count";
		case DIAG_RETURN_SLAVE_MESSAGE_COUNT:
			return "Return Slave Message Count";
		case DIAG_RETURN_SLAVE_NO_RESPONSE_COUNT:
			return "Return Slave No Response Count";
		case DIAG_RETURN_SLAVE_NAK_COUNT:
			return "Return Slave NAK Count";
		case DIAG_RETURN_SLAVE_BUSY_COUNT:
			return "Return Slave Busy Count";
		case DIAG_RETURN_BUS_CHARACTER_OVERRUN_COUNT:
			return "Return Bus Character Overrun Count";
		case DIAG_RETURN_OVERRUN_ERROR_COUNT:
			return "Return Overrun Error Count";
		case DIAG_CLEAR_OVERRUN_COUNTER:
			return "Clear Overrun Counter";
		case DIAG_GET_CLEAR_MODBUS_PLUS_STATISTICS:
			return "Get/Clear Modbus Plus Statistics";
		}
		return null;
	}
	
	/** Returns the name of a Modbus "Encapsulated Interface Transport"
	 * sub-function.
	 * @param meiType	The MEI type code.
	 * @return	The name, or <tt>null</tt> if not recognised.
	 */
	public static String getEitTypeName(int meiType) {
		// Only the two MEI types defined above are recognised. Any other type gives null.
		switch (meiType) {
		case MEI_CANOPEN:
			return "CANopen General Reference";
		case MEI_READ_DEVICE_IDENTIFICATION:
			return "Read Device Identification";
		}
		return null;
	}
	
	/** Returns the name of a Modbus error code.
	 * @param errorCode	The error code (see {@link Modbus#ERROR_NONE} etc).
	 * @return	The name of the error, or <tt>"Error code "</tt> followed by
	 * the code if the code is not recognised.
	 */
	public static String getErrorMessage(int errorCode) {
		String message;
		// Unlike the other lookups, this never returns null. ERROR_NONE maps to "OK" rather than
		// to an error name.
		switch (errorCode) {
		case ERROR_NONE:
			message = "OK";
			break;
		case ERROR_ILLEGAL_FUNCTION:
			message = "Illegal function";
			break;
		case ERROR_ILLEGAL_DATA_ADDRESS:
			message = "Illegal data address";
			break;
		case ERROR_ILLEGAL_DATA_VALUE:
			message = "Illegal data value";
			break;
		case ERROR_SERVER_FAILURE:
			message = "Server failure";
			break;
		case ERROR_ACKNOWLEDGE:
			message = "Acknowledge";
			break;
		case ERROR_SERVER_BUSY:
			message = "Server busy";
			break;
		case ERROR_MEMORY_PARITY:
			message = "Memory parity error";
			break;
		case ERROR_PATH_UNAVAILABLE:
			message = "No path available to target";
			break;
		case ERROR_TARGET_FAILED_TO_RESPOND:
			message = "Target device failed to respond";
			break;
		default:
			// The unused codes 7 and 9 land here as well. For example, 7 gives "Error code 7".
			message = "Error code " + errorCode;
			break;
		}
		return message;
	}
	
	/** Returns the help ID for an exception.
	 * @param errorCode	The error code (see {@link Modbus#ERROR_NONE} etc).
	 * @return	The help ID, or <tt>null</tt> if there is no ID associated with
	 * the code (e.g. <tt>ERROR_NONE</tt>).
	 */
	static String getHelpId(int errorCode) {
		// Package-private. ModbusException uses it whenever it is given a null help ID, so the
		// choice of ID for each code is made only here.
		String id;
		switch(errorCode) {
		case ERROR_NONE:
			// ERROR_NONE is the only code with no help ID. Callers must allow for null.
			id = null;
			break;
		case ERROR_ILLEGAL_FUNCTION:
		case ERROR_ILLEGAL_DATA_ADDRESS:
		case ERROR_ILLEGAL_DATA_VALUE:
		case ERROR_SERVER_FAILURE:
		case ERROR_ACKNOWLEDGE:
		case ERROR_SERVER_BUSY:
		case ERROR_MEMORY_PARITY:
		case ERROR_PATH_UNAVAILABLE:
		case ERROR_TARGET_FAILED_TO_RESPOND:
			// "%02d" pads the code to two digits. For example, 2 gives "ME02" and 11 gives "ME11".
			id = String.format("ME%02d", errorCode);
			break;
		default:
			// Every unlisted code, including negative ones, shares this single ID. This means a
			// non-zero code never gets a null ID.
			id = "MEXX";
		}
		return id;
	}
	
	/** Throws a ModbusException indicating an illegal data address.
	 * @param helpId	The help ID if known, <tt>null</tt> if the default
	 * ID for the error code should be used.
	 * @param explanation	An additional string that may help to explain the
	 * error, <tt>null</tt> if none available.
	 * @throws ModbusException
	 */
	public static void addressError(String helpId, String explanation)
	throws ModbusException {
		// This is declared void but always throws. The compiler cannot see that, so a caller in a
		// method that returns a value still needs a return or throw after the call.
		throw new ModbusException(Modbus.ERROR_ILLEGAL_DATA_ADDRESS, helpId,
				explanation);
	}
	
	/** Throws a ModbusException indicating an illegal data value.
	 * @param helpId	The help ID if known, <tt>null</tt> if the default
	 * ID for the error code should be used.
	 * @param explanation	An additional string that may help to explain the
	 * error, <tt>null</tt> if none available.
	 * @throws ModbusException
	 */
	public static void dataError(String helpId, String explanation)
	throws ModbusException {
		// This always throws, like addressError. Code after the call is reached only as far as the
		// compiler is concerned.
		throw new ModbusException(Modbus.ERROR_ILLEGAL_DATA_VALUE, helpId,
				explanation);
	}
}
