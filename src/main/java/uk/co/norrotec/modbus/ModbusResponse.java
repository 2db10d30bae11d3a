package uk.co.norrotec.modbus;

/**
 * A Modbus response.
 */
public class ModbusResponse extends ModbusMessage {
	/**
	 * Constructor
	 */
	public ModbusResponse(int slaveId, int function, int transId, byte data[]) {
		super(slaveId, function, transId, data);
	}

	/**
	 * Check whether the data size of the response is as expected, and throw an
	 * exception if not.
	 * 
	 * @param size
	 *            expected data size
	 * @throws ModbusException
	 *             if the data size is incorrect
	 */
	public void checkSize(int size) throws ModbusException {
		if (size() != size) {
			Modbus.dataError("S201", "Response PDU size incorrect: "
					+ (size() + 1) + " instead of " + (size + 1));
		}
	}

	/**
	 * Check whether the data size of the response is not less than an expected
	 * minimum, and throw an exception if not.
	 * 
	 * @param size
	 *            (minimum) expected data size
	 * @throws ModbusException
	 *             if the data size is too small
	 */
	public void checkMinSize(int size) throws ModbusException {
		if (size() < size) {
			Modbus.dataError("S202", "Response PDU too short: " + (size() + 1)
					+ " when it should be at least " + (size + 1));
		}
	}

	public void checkSize(boolean skipByteCount) throws ModbusException {
		switch (function) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 0x11:
		case 0x17: // Read coils/discrete/holding/inputs/write registers
			checkMinSize(1);
			if (!skipByteCount) {
				// Byte 0 is the byte count of the data that follows, so a count of 4 needs 5 data
				// bytes.
				checkSize(getByte(0) + 1);
			}
			break;
		case 5: // Write coil
			checkSize(4);
			break;
		case 6: // Write register
			checkMinSize(3);
			break;
		case 7: // Read exception status
			checkSize(1);
			break;
		case 8: // Diagnostic
			checkMinSize(2);
			break;
		case 0xb: // Get Comm EventCounter
			checkSize(4);
			break;
		case 0xf: // Write coils
			checkSize(4);
			break;
		case 0x10: // Write registers
			checkSize(4);
			break;
		case 0x16: // Mask write register
			checkMinSize(4);
			break;
		case 0x2b: // EIT
			checkMinSize(1);
			if (getByte(0) == 0x0e)
				checkMinSize(6);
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
		sb.append("Response: ");
		sb.append(getFunctionName());
		// Data content
		try {
			switch (function) {
			case 1:
			case 2:
			case 3:
			case 4: // Read coils / discrete inputs / holding / input registers
			case 0x17: // Read/write registers
				sb.append(": byte count ");
				sb.append(getByte(0));
				sb.append(", data bytes ");
				sb.append(data.length - 1);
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
			case 7: // Read exception status
				sb.append(": status ");
				sb.append(Integer.toHexString(getByte(0)));
				break;
			case 8: // Diagnostic
				sb.append(": data ");
				sb.append(getInt(2)); // Relevance depends on subfunction!
				break;
			case 0xb: // Get Comm EventCounter
				sb.append(": status ");
				sb.append(getInt(0));
				sb.append(", count ");
				sb.append(getInt(2));
				break;
			case 0xf: // Write coils
			case 0x10: // Write registers
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", count ");
				sb.append(getInt(2));
				break;
			case 0x16: // Mask write register
				sb.append(": address ");
				sb.append(getInt(0));
				sb.append(", data bytes ");
				sb.append(data.length - 2);
				break;
			case 0x11: // Get report slave info
				sb.append(": byte count ");
				sb.append(getByte(0));
				break;
			case 0x2b: // EIT
				if (getByte(0) == 0x0e) {
					sb.append(": code ");
					sb.append(getByte(1));
				}
				break;
			}
		} catch (Exception ex) {
		}
		traceExplanation(tracer, null, sb.toString());
	}
}
