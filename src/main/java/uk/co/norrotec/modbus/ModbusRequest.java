package uk.co.norrotec.modbus;

/**
 * A Modbus request. Response objects are manufactured either using the
 * {@link #response(byte[])} method for successful operation, or
 * {@link #errorResponse(ModbusException)} when an exception occurs.
 */
public class ModbusRequest extends ModbusMessage {
	// Note fields are immutable
	private boolean replyExpected;

	/**
	 * Constructor
	 */
	public ModbusRequest(int slaveId, int function, int transId, byte[] data) {
		super(slaveId, function, transId, data);
		// Slave ID 0 is a broadcast, and no reply is expected for it.
		replyExpected = slaveId != 0;
	}

	/**
	 * Create a successful response to the request.
	 * 
	 * @param data
	 *            response data
	 * @return Modbus response
	 */
	public ModbusResponse response(byte[] data) {
		return new ModbusResponse(slaveId, function, transId, data);
	}

	/**
	 * Create an error response to the request.
	 * 
	 * @return Modbus error response
	 */
	public ModbusResponse errorResponse(ModbusException ex) {
		return new ModbusErrorResponse(slaveId, function, transId, ex);
	}

	/**
	 * 
	 * @return broadcastResponse
	 */
	public ModbusResponse broadcastResponse() {
		// Special cases for broadcast echo responses
		MessageBuilder mb = new MessageBuilder();
		switch (function) {
		case 0x05: // Write coil
		case 0x06: // Write register
		case 0x08: // Diagnostic
		case 0x16: // Mask write
			mb.addData(getData());
			break;
		case 0x0f: // Write coils
		case 0x10: // Write registers
			// Echoes the address and count of a multiple write; this needs at least 4 data bytes.
			mb.addInt(getInt(0));
			mb.addInt(getInt(2));
		}
		// For any other function code the response data is empty.
		return response(mb.getData());
	}

	/**
	 * Check whether a reply is expected.
	 * 
	 * @return true if the slave ID is not 0
	 */
	public boolean getReplyExpected() {
		return replyExpected;
	}

	/**
	 * Check whether the data size of the request is as expected, and throw an
	 * exception if not.
	 * 
	 * @param size
	 *            expected data size
	 * @throws ModbusException
	 *             if the data size is incorrect
	 */
	public void checkSize(int size) throws ModbusException {
		if (size() != size) {
			Modbus.dataError("R001", "Request PDU size incorrect: "
					+ (size() + 1) + " instead of " + (size + 1));
		}
	}

	/**
	 * Check whether the data size of the request is not less than an expected
	 * minimum, and throw an exception if not.
	 * 
	 * @param size
	 *            (minimum) expected data size
	 * @throws ModbusException
	 *             if the data size is too small
	 */
	public void checkMinSize(int size) throws ModbusException {
		if (size() < size) {
			Modbus.dataError("R002", "Request PDU too short: " + (size() + 1)
					+ " when it should be at least " + (size + 1));
		}
	}

	public void checkSize(boolean skipByteCount) throws ModbusException {
		switch (function) {
		case 1:
		case 2:
		case 3:
		case 4: // Read coil/discrete/holding/input registers
			checkSize(4);
			break;
		case 5: // Write coil
			checkSize(4);
			break;
		case 6: // Write register
			checkMinSize(3);
			break;
		case 7: // Read exception status
			checkSize(0);
			break;
		case 8: // Diagnostic
			checkMinSize(2);
			break;
		case 0xb: // Get Comm EventCounter
			checkSize(0);
			break;
		case 0xf: // Write coils
			checkMinSize(5);
			if (!skipByteCount) {
				// Byte 4 is the byte count. With 5 header bytes and a count of 2, the data must be
				// exactly 7 bytes.
				checkSize(5 + getByte(4));
			}
			break;
		case 0x10: // Write registers
			checkMinSize(5);
			if (!skipByteCount) {
				checkSize(5 + getByte(4));
			}
			break;
		case 0x11: // Report slave info
			checkSize(0);
			break;
		case 0x16: // Mask write register
			checkMinSize(4);
			break;
		case 0x17: // Read/write registers
			checkMinSize(9);
			if (!skipByteCount) {
				// Byte 8 is the write byte count, after the read and write address and count
				// fields.
				checkSize(9 + getByte(8));
			}
			break;
		case 0x2b: // EIT
			checkMinSize(1);
			// For EIT type 0x0e the request must be exactly 3 bytes: the type, a code and an
			// object ID.
			if (getByte(0) == 0x0e)
				checkSize(3);
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * uk.co.norrotec.modbus.ModbusMessage#traceExplanation(uk.co.norrotec.modbus
	 * .Tracer)
	 */
	@Override
	void traceExplanation(Tracer tracer) {
		if (tracer == null || !tracer.isTraceEnabled()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Request: ");
		sb.append(getFunctionName());
		try {
			switch (function) {
			case 1:
			case 2:
			case 3:
			case 4: // Read coils / discrete inputs / holding / input registers
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", count ");
				sb.append(getInt(2));
				break;
			case 5: // Write coil
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", value ");
				sb.append(Integer.toHexString(getInt(2)));
				break;
			case 6: // Write register
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", data bytes ");
				sb.append(data.length - 2);
				break;
			case 8: // Diagnostic
				sb.append(": data ");
				sb.append(getInt(2)); // Relevance depends on subfunction!
				break;
			case 0xf: // Write coils
			case 0x10: // Write registers
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", count ");
				sb.append(getInt(2));
				sb.append(", byte count ");
				sb.append(getByte(4));
				sb.append(", data bytes ");
				sb.append(data.length - 5);
				break;
			case 0x16: // Mask write register
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", data bytes ");
				sb.append(data.length - 2);
				break;
			case 0x17: // Read/write registers
				sb.append(": read address ");
				sb.append(getInt(0));
				sb.append(", read count ");
				sb.append(getInt(2));
				sb.append(": write address ");
				sb.append(getInt(4));
				sb.append(", write count ");
				sb.append(getInt(6));
				sb.append(", byte count ");
				sb.append(getByte(8));
				sb.append(", data bytes ");
				sb.append(data.length - 9);
				break;
			case 0x2b: // EIT
				if (getByte(0) == 0x0e) {
					sb.append(": code ");
					sb.append(getByte(1));
					sb.append(" objectid ");
					sb.append(String.format("%02x", getByte(2)));
				}
				break;
			}
		} catch (Exception ex) {
		}
		traceExplanation(tracer, null, sb.toString());
	}

}
