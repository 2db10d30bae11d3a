package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Bytes;

/**
 * Base class for the representation of Modbus requests and responses.
 */
public abstract class ModbusMessage {
	// Immutable
	/** Unit ID (Modbus slave ID). */
	protected final int slaveId;
	/** Modbus function code. */
	protected final int function;
	/** Packet data. */
	protected final byte[] data;
	/** Transaction ID for TCP packet, or -1 for RTU packet. */
	protected final int transId;

	/**
	 * Constructor.
	 * 
	 * @param slaveId
	 *            unit ID (Modbus slave ID)
	 * @param function
	 *            Modbus function code
	 * @param transId
	 *            transaction ID for TCP packet, or -1 for RTU packet
	 * @param data
	 *            packet data
	 */
	protected ModbusMessage(int slaveId, int function, int transId, byte[] data) {
		this.slaveId = slaveId;
		this.function = function;
		this.transId = transId;
		this.data = data;
	}

	/**
	 * @return the unit ID (Modbus slave ID)
	 */
	public int getSlaveId() {
		return slaveId;
	}

	/**
	 * @return the transaction ID if present, else 0
	 */
	public int getTransId() {
		// A negative transaction ID marks an RTU packet; callers see 0 so the value can be copied
		// into another message's constructor without carrying the RTU marker.
		return transId < 0 ? 0 : transId;
	}

	/**
	 * @return the Modbus function code
	 */
	public int getFunctionCode() {
		return function;
	}

	/**
	 * @return the packet data size (not including unit ID or function code)
	 */
	public int size() {
		return data.length;
	}

	/**
	 * Check whether the data size of the message is as expected.
	 * 
	 * @param skipByteCount
	 *            true if the byte count field should be ignored
	 * @throws ModbusException
	 *             if the data size is incorrect
	 */
	public abstract void checkSize(boolean skipByteCount)
			throws ModbusException;

	/**
	 * @return the entire packet data (not including unit ID or function code)
	 */
	public byte[] getData() {
		// This is the internal array itself, so changes made by the caller change this message.
		return data;
	}

	/**
	 * @param index
	 *            the index of a single-byte field in the package data (0 for
	 *            the first data byte)
	 * @return the value of the specified byte, as an integer in the range 0 to
	 *         255
	 */
	public int getByte(int index) {
		return data[index] & 0xff;
	}

	/**
	 * @param index
	 *            the index of a two-byte field in the package data (0 for the
	 *            first data byte)
	 * @return the value of the two-byte field, as an integer in the range 0 to
	 *         65535
	 */
	public int getInt(int index) {
		// Big-endian: bytes 0x12, 0x34 give 0x1234 = 4660. Needs index + 1 < size(), or an
		// ArrayIndexOutOfBoundsException is thrown.
		return (data[index] & 0xff) << 8 | data[index + 1] & 0xff;
	}

	/**
	 * @param index
	 *            the index of an n-byte field in the package data (0 for the
	 *            first data byte)
	 * @param n
	 *            the number of bytes in the field
	 * @return the n received bytes
	 */
	public byte[] getData(int index, int n) {
		// A fresh array, so the caller can change it without touching this message; throws if
		// index + n runs past the data.
		byte[] subdata = new byte[n];
		System.arraycopy(data, index, subdata, 0, n);
		return subdata;
	}

	/**
	 * @return a name which describes the function of this message
	 */
	public String getFunctionName() {
		String fname = Modbus.getFunctionName(function);
		if (fname == null)
			fname = "Function code " + function;
		// The length guards stop getInt and getByte reading past short packets, so a bad message
		// can still be named in traces.
		if (function == 8 && data.length >= 2) { // Diagnostics
			int dfunct = getInt(0);
			String dfname = Modbus.getDiagFunctionName(dfunct);
			if (dfname != null)
				fname += " - " + dfname;
			else
				fname += " - subfunction " + dfunct;
		} else if (function == 43 && data.length >= 1) { // EIT: 0x2b
			int etyp = getByte(0);
			String etname = Modbus.getEitTypeName(etyp);
			if (etname != null)
				fname += " - " + etname;
			else
				fname += " - type " + etyp;
		}
		return fname;
	}

	void traceSend(Tracer tracer) {
		trace(tracer, ">", null);
	}

	void traceReceive(Tracer tracer) {
		trace(tracer, "<", null);
	}

	abstract void traceExplanation(Tracer tracer);

	/**
	 * Produce trace lines.
	 * 
	 * @param tracer
	 *            tracer to use
	 * @param dirn
	 *            direction: ">" for send, "<" for receive
	 * @param msg
	 *            unused
	 */
	protected void trace(Tracer tracer, String dirn, String msg) {
		if (tracer == null || !tracer.isTraceEnabled())
			return;
		StringBuilder sb = new StringBuilder();
		sb.append(dirn);
		if (transId >= 0) { // TCP
			sb.append(" transid ");
			sb.append(transId);
		}
		sb.append(" slave ");
		sb.append(slaveId);
		sb.append(" pdulen ");
		// The PDU length counts the function code byte as well, so 4 data bytes are traced as
		// pdulen 5.
		sb.append(data.length + 1);
		sb.append(" func ");
		sb.append(function);
		sb.append(": ");
		// Only the first 10 data bytes are printed, keeping trace lines short for long packets.
		if (data.length <= 10) {
			sb.append(Bytes.toHexString(data, 0, data.length));
		} else {
			sb.append(Bytes.toHexString(data, 0, 10));
			sb.append(" ...");
		}
		tracer.trace(null, sb.toString());
		traceExplanation(tracer);
	}

	/**
	 * Produce a trace line.
	 * 
	 * @param tracer
	 *            tracer to use
	 * @param id
	 *            message ID
	 * @param msg
	 *            message
	 */
	static void traceExplanation(Tracer tracer, String id, String msg) {
		if (tracer == null || !tracer.isTraceEnabled())
			return;
		tracer.trace(id, "      " + msg);
	}

	/**
	 * Produce an error trace line.
	 * 
	 * @param tracer
	 *            tracer to use
	 * @param id
	 *            message ID
	 * @param msg
	 *            message
	 */
	static void traceError(Tracer tracer, String id, String msg) {
		if (tracer == null || !tracer.isTraceEnabled())
			return;
		tracer.trace(id, "<     " + msg);
	}

	/**
	 * Produce a trace line for discarding unusable data.
	 * 
	 * @param tracer
	 *            tracer to use, or null
	 * @param id
	 *            message ID
	 * @param msg
	 *            details
	 * @param data
	 *            byte array containing the data
	 * @param offset
	 *            offset of the data in the array
	 * @param length
	 *            number of bytes to output
	 */
	static void traceDiscard(Tracer tracer, String id, String msg, byte[] data,
			int offset, int length) {
		if (tracer == null || !tracer.isTraceEnabled())
			return;

		// Raw data is only traced here when raw tracing is off
		if (!tracer.isRawTraceEnabled()) {
			tracer.trace(null, "< " + Bytes.toHexString(data, offset, length));
		}
		traceExplanation(tracer, id, "Discarded " + length + " bytes: " + msg);
	}

	/**
	 * Produce a trace line for discarding a complete message.
	 * 
	 * @param tracer
	 *            tracer to use, or null
	 * @param id
	 *            message ID
	 * @param msg
	 *            explanation
	 */
	static void traceDiscard(Tracer tracer, String id, String msg) {
		ModbusMessage.traceExplanation(tracer, id, "Discarded message: " + msg);
	}
}
