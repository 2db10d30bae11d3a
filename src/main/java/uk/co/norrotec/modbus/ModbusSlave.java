/*
 * Answers Modbus requests against a ModbusModel. handleRequest counts each message, checks the
 * slave ID and listen-only state, then dispatches by function code to a private handler. Each
 * handler checks sizes and count limits, converts protocol addresses to model register numbers,
 * and packs or unpacks model values into the response. The setters for strict checking, count
 * limits, long messages and max PDU shape every handler's validation. The diagnostic counters and
 * listen-only flag are shared state: handleRequest updates them and handleDiagnostics reads or
 * resets them. Monitor instances skip writability checks and also accept function codes 0x41 and
 * 0x42.
 */
package uk.co.norrotec.modbus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.norrotec.util.Bytes;

public class ModbusSlave implements ModbusRequestHandler {
	private final ModbusModel model;
	/**
	 * A value of 0 makes checkSlaveId accept requests addressed to any ID.
	 */
	private int slaveId;
	/**
	 * When true, writes skip model.checkWritable, functions 0x41/0x42 are enabled, and
	 * read/write-registers returns no response.
	 */
	private final boolean isMonitor;
	/**
	 * Upper bound on response size; handlers compare it with data length plus 2 for the function
	 * code and byte count.
	 */
	private int maxPdu = 65534;
	protected boolean enforceCountLimits = false;
	protected boolean strictChecking = false;
	private boolean allowLongMessages = false;
	/**
	 * While null, function 43/14 reports itself as not supported.
	 */
	private DeviceId deviceId = null;
	private PacketType packetType = null; // for sub-function 03
	/**
	 * Payload returned by Report Slave ID (0x11), cut to fit maxPdu when sent.
	 */
	private byte[] cmd17Data;
	/**
	 * Counters reported by the diagnostics sub-functions; resetCounters clears them all.
	 */
	private int busMessageCount = 0;
	private int slaveCommErrorCount = 0;
	private int slaveExceptionErrorCount = 0;
	private int slaveMessageCount = 0;
	private int slaveNoResponseCount = 0;
	private int commEventCounter = 0;
	/**
	 * While set, handleRequest rejects everything except function 0x08, and handleDiagnostics only
	 * acts on restart-communications.
	 */
	private boolean listenOnlyMode = false;

	/**
	 * Sets the default Report Slave ID payload to the UTF-8 bytes of a fixed string, falling back
	 * to an empty array if the encoding is unavailable.
	 */
	public ModbusSlave(ModbusModel model, int slaveId, boolean isMonitor) {
		this.model = model;
		this.slaveId = slaveId;
		this.isMonitor = isMonitor;
		try {
			cmd17Data = "Norrotec".getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException exc) {
			cmd17Data = new byte[0];
		}
	}

	/**
	 * Same as the three-argument constructor with isMonitor false.
	 */
	public ModbusSlave(ModbusModel model, int slaveId) {
		this.model = model;
		this.slaveId = slaveId;
		this.isMonitor = false;
		try {
			cmd17Data = "Norrotec".getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException exc) {
			cmd17Data = new byte[0];
		}
	}

	public void setDeviceId(DeviceId deviceId) {
		this.deviceId = deviceId;
	}

	public void setCmd17Data(byte[] cmd17) {
		this.cmd17Data = cmd17;
	}

	public void setPacketType(PacketType packetType) {
		this.packetType = packetType;
	}

	public ModbusModel getModel() {
		return model;
	}

	public void setSlaveId(int slaveId) {
		this.slaveId = slaveId;
	}

	public int getSlaveId() {
		return slaveId;
	}

	public void setMaxPdu(int maxPdu) {
		this.maxPdu = maxPdu;
	}

	public void setEnforceCountLimits(boolean enforceCountLimits) {
		this.enforceCountLimits = enforceCountLimits;
	}

	public void setStrictChecking(boolean strictChecking) {
		this.strictChecking = strictChecking;
	}

	public void setAllowLongMessages(boolean allowLongMessages) {
		this.allowLongMessages = allowLongMessages;
	}

	/**
	 * Throws exception code 0x0A when the request's ID differs from this slave's, unless this
	 * slave's ID is 0.
	 */
	protected void checkSlaveId(ModbusRequest request)
			throws ModbusException {
		int requestId = request.getSlaveId();
		if (requestId != slaveId && slaveId != 0)
			throw new ModbusException(0x0A, "S001", "Wrong slave ID: "
					+ requestId + " instead of " + slaveId);
	}

	/**
	 * Returns how many data bytes the caller should read after the header. With allowLongMessages
	 * only the header must be present, and every byte after it counts: a 12-byte request with
	 * header 5 yields 7, whatever dataSize is. Strict checking demands exactly header plus data.
	 * Otherwise the data is a minimum and dataSize is returned unchanged. Callers must use the
	 * returned value, not the count they passed in.
	 */
	protected int checkSize(ModbusRequest request, int headerSize, int dataSize)
			throws ModbusException {
		if (allowLongMessages) {
			request.checkMinSize(headerSize);
			return request.size() - headerSize;
		}
		else if (strictChecking)
			request.checkSize(headerSize + dataSize);
		else
			request.checkMinSize(headerSize + dataSize);
		return dataSize;
	}

	/**
	 * Lets the transport layer record a framing or checksum error; the count is reported by
	 * diagnostics sub-function 0x0C.
	 */
	public void incrementCommErrorCount() {
		++slaveCommErrorCount;
	}

	@Override
	public ModbusResponse handleRequest(ModbusRequest request)
			throws ModbusException {
		// Counted before any check, so messages later rejected for a wrong ID still appear in the
		// bus message count.
		++busMessageCount;
		int slaveId = request.getSlaveId();

		// ID 0 is the broadcast address and skips the ID check; such messages are counted as
		// getting no response.
		if (slaveId != 0)
			checkSlaveId(request);
		++slaveMessageCount;
		if (slaveId == 0)
			++slaveNoResponseCount;
		// Incremented on the assumption of success and undone in the catch block if a handler
		// throws.
		++commEventCounter;

		int fnCode = request.getFunctionCode();
		// This throw sits outside the try, so it does not raise the exception error count.
		if (listenOnlyMode && fnCode != 0x08)
			throw new ModbusException(0x0B, "S002", "In listen-only mode");

		try {
			switch (fnCode) {
			case 0x01:
				return handleReadCoils(request);
			case 0x02:
				return handleReadDiscreteInputs(request);
			case 0x03:
				return handleReadHoldingRegisters(request);
			case 0x04:
				return handleReadInputRegisters(request);
			case 0x08:
				return handleDiagnostics(request);
			case 0x05:
				return handleWriteCoil(request);
			case 0x06:
				return handleWriteSingleRegister(request);
			case 0x07:
				return handleReadExceptionStatus(request);
			case 0x0B:
				return handleGetCommEventCounter(request);
			case 0x0F:
				return handleWriteCoils(request);
			case 0x10:
				return handleWriteMultipleRegisters(request);
			case 0x11:
				return handleReportSlaveID(request);
			case 0x16:
				return handleMaskWriteRegister(request);
			case 0x17:
				return handleReadWriteRegisters(request);
			case 0x2B:
				return handleEncapsulatedInterfaceTransport(request);
			// Allow functions for monitors
			case 0x41:
				if (isMonitor)
					return handleWriteInputRegisters(request);
				break;
			case 0x42:
				if (isMonitor)
					return handleWriteDiscreteInputs(request);
				break;
			}
			throw new ModbusException(1,
					"S003", "Function " + fnCode + " not supported");
		}
		catch (ModbusException ex) {
			// In listen-only mode any handler exception, including one from diagnostics turning
			// the mode on, is replaced by code 11 and is not counted as an exception error.
			--commEventCounter;
			if (listenOnlyMode)
				throw new ModbusException(11, "S002", "In listen-only mode");
			++slaveExceptionErrorCount;
			throw ex;
		}
	}

	/**
	 * Converts the register count into a number of model values, since one value may span several
	 * registers, then packs them and prefixes the byte count.
	 */
	private ModbusResponse handleReadHoldingRegisters(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		// The header is two 16-bit fields: start address and register count.
		checkSize(request, 4, 0);
		int address = request.getInt(0);
		int count = request.getInt(2);
		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		AddressMap.Map map = model.getAddressMap().getHoldingRegisterMap();
		int regno = model.fromHoldingRegister(address);
		int numValues = model.getNumValues(regno, count, map);
		byte[] bytes = model.pack(regno, numValues, map, true);
		// The byte count is sent in a single byte, so more than 255 data bytes is only allowed in
		// long-message mode.
		if (!allowLongMessages && bytes.length > 255)
			Modbus.dataError("S009", "Invalid count (" + count
					+ ") - response byte count (" + bytes.length
					+ ") would not fit in a byte");
		// The 2 covers the function code and byte count: with maxPdu 253, 252 data bytes give 254
		// and are rejected.
		if (bytes.length + 2 > maxPdu)
			Modbus.dataError("S010", "Invalid count (" + count
					+ ") - response would exceed max PDU size (" + maxPdu
					+ " bytes)");
		// Optional limit of 125 registers
		if (enforceCountLimits && bytes.length > 250)
			Modbus.dataError("S011", "Invalid count (" + count
					+ ") - response would exceed count limit (125 * 2 bytes)");
		MessageBuilder mb = new MessageBuilder();
		// Only reachable in long-message mode; a length that doesn't fit a byte is sent as 0.
		mb.addByte(bytes.length > 255 ? 0
				: bytes.length);
		mb.addData(bytes);
		return request.response(mb.getData());
	}

	/**
	 * Mirrors handleReadHoldingRegisters, using the input register map and address conversion.
	 */
	private ModbusResponse handleReadInputRegisters(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		checkSize(request, 4, 0);
		int address = request.getInt(0);
		int count = request.getInt(2);
		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		AddressMap.Map map = model.getAddressMap().getInputRegisterMap();
		int regno = model.fromInputRegister(address);
		int numValues = model.getNumValues(regno, count, map);
		byte[] bytes = model.pack(regno, numValues, map, true);
		if (!allowLongMessages && bytes.length > 255)
			Modbus.dataError("S009", "Invalid count (" + count
					+ ") - response byte count (" + bytes.length
					+ ") would not fit in a byte");
		if (bytes.length + 2 > maxPdu)
			Modbus.dataError("S010", "Invalid count (" + count
					+ ") - response would exceed max PDU size (" + maxPdu
					+ " bytes)");
		// Optional limit of 125 registers
		if (enforceCountLimits && bytes.length > 250)
			Modbus.dataError("S011", "Invalid count (" + count
					+ ") - response would exceed count limit (125 * 2 bytes)");
		MessageBuilder mb = new MessageBuilder();
		mb.addByte(bytes.length > 255 ? 0
				: bytes.length);
		mb.addData(bytes);
		return request.response(mb.getData());
	}

	/**
	 * Writes count registers from the request data into holding registers and echoes the address
	 * and count.
	 */
	private ModbusResponse handleWriteMultipleRegisters(ModbusRequest request)
			throws ModbusException {
		// Five bytes cover address, count and the byte-count byte read at offset 4.
		request.checkMinSize(5);
		int address = request.getInt(0);
		int count = request.getInt(2);
		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		int numBytes = request.getByte(4);
		// In long-message mode the byte-count field is ignored and every byte after the header is
		// written.
		numBytes = checkSize(request, 5, numBytes);
		byte[] data = request.getData(5, numBytes);
		AddressMap.Map map = model.getAddressMap().getHoldingRegisterMap();
		int regno = model.fromHoldingRegister(address);
		int numValues = model.getNumValues(regno, count, map);

		// If the slave values are longer than 16 bits, it must be possible to
		// set them in their entirety. Therefore, only the minimum number of
		// registers necessary to hold representation of the values is required.
		if (strictChecking) {
			// The model's own byte size for the addressed values must equal the byte count in the
			// request.
			int actualBytes = model.getTotalBytes(regno, numValues, map);
			if (actualBytes != numBytes)
				Modbus.dataError("S012", "Count (" + count
						+ ") does not match number of data bytes (" + numBytes
						+ ")");
		}

		// 246 bytes is 123 registers of 2 bytes each.
		if (enforceCountLimits && numBytes > 246)
			Modbus.dataError("S013", "Number of data bytes (" + numBytes
					+ ") exceeds count limit (123 * 2 bytes)");

		// Monitors copy traffic they observe, so they write even read-only values.
		if (!isMonitor)
			model.checkWritable(regno, numValues, map);
		model.unpack(data, regno, numValues, map, strictChecking);
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addInt(count);
		return request.response(mb.getData());
	}

	/**
	 * Takes every byte after the address as the value, so values wider than 16 bits can be written
	 * in one request; a minimum size of 3 guarantees at least one data byte. The response echoes
	 * the address and data.
	 */
	private ModbusResponse handleWriteSingleRegister(ModbusRequest request)
			throws ModbusException {
		request.checkMinSize(3);
		int address = request.getInt(0);
		byte[] data = request.getData(2, request.size() - 2);
		AddressMap.Map map = model.getAddressMap().getHoldingRegisterMap();
		int regno = model.fromHoldingRegister(address);
		if (!isMonitor)
			model.checkWritable(regno, 1, map);
		model.unpack(data, regno, 1, map, strictChecking);
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addData(data);
		return request.response(mb.getData());
	}

	/**
	 * Applies an AND mask and an OR mask to a single integer value and echoes the request.
	 */
	private ModbusResponse handleMaskWriteRegister(ModbusRequest request)
			throws ModbusException {
		request.checkMinSize(4);
		int address = request.getInt(0);
		AddressMap.Map map = model.getAddressMap().getHoldingRegisterMap();
		int regno = model.fromHoldingRegister(address);
		if (!isMonitor)
			model.checkWritable(regno, 1, map);
		// Floats and bit-sized values (value size 0) cannot be masked, so both give address
		// errors.
		if (model.isFloat(regno))
			Modbus.addressError("S005", "Can't mask float value (register " + regno
					+ ")");
		int valueSize = model.getValueSize(regno);
		if (valueSize == 0)
			Modbus.addressError("S006", "Can't mask discrete value (register " + regno
					+ ")");
		// The data holds two masks of valueSize bytes each, read at offsets 0 and valueSize; for
		// valueSize 2 the request must be 6 bytes.
		checkSize(request, 2 + valueSize * 2, 0);
		byte[] data = request.getData(2, valueSize * 2);
		long andMask = model.unpackLongValue(valueSize, data, 0, 0);
		long orMask = model.unpackLongValue(valueSize, data, valueSize, 0);
		long curValue = model.getLongValue(regno);
		// Bits set in andMask keep their current value, and the rest come from orMask. Example:
		// current 0x12, AND 0xF2, OR 0x25 gives 0x12 | 0x05 = 0x17.
		model.setValue(regno, (curValue & andMask) | (orMask & ~andMask));
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addData(data);
		return request.response(mb.getData());
	}

	/**
	 * Reads count coils that may start partway into a model value and returns them packed 8 per
	 * byte, least significant bit first.
	 */
	private ModbusResponse handleReadCoils(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		checkSize(request, 4, 0);
		int address = request.getInt(0);
		int count = request.getInt(2);
		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		// Response bytes needed for count bits: 10 coils need 2 bytes.
		int numRequestBytes = (count + 7) / 8;

		if (!allowLongMessages && numRequestBytes > 255)
			Modbus.dataError("S009", "Invalid count (" + count
					+ ") - response byte count (" + numRequestBytes
					+ ") would not fit in a byte");
		if (numRequestBytes + 2 > maxPdu)
			Modbus.dataError("S010", "Invalid count (" + count
					+ ") - response would exceed max PDU size (" + maxPdu
					+ " bytes)");
		if (enforceCountLimits && count > 2000)
			Modbus.dataError("S014", "Count (" + count + ") exceeds count limit (2000)");

		AddressMap.Map map = model.getAddressMap().getCoilMap();
		map.checkInRange(address, count);
		// A value size of 0 means one bit per model value; otherwise each value holds valueSize*8
		// coils.
		int valueSize = model.getCoilValueSize();
		ModelAddress modelAddr = model.fromCoil(address);
		int regno = modelAddr.getAddress();
		int bitShift = modelAddr.getShift();
		int valueBits = (valueSize == 0) ? 1 : (valueSize * 8);
		// Values needed to cover the starting bit offset plus count bits: with 16-bit values,
		// shift 5 and 20 coils, (20+5+15)/16 = 2.
		int numValues = (count + bitShift + valueBits - 1) / valueBits;
		byte[] modelBytes = model.pack(regno, numValues, map, true);

		// Apply the model's coil bit order and byte order
		if (model.bitReverseCoils()) {
			// Bit and byte order are normalised before shifting so bit positions match the
			// protocol's layout.
			Bytes.reverseBits(modelBytes);
		}
		if (model.byteSwapCoils()) {
			Bytes.byteSwap(modelBytes);
		}

		// Move the requested bits down to the start of the response and
		// clear any bits beyond the count
		byte[] requestBytes = new byte[numRequestBytes];
		// Moves the first requested coil down to bit 0 of byte 0.
		shiftRight(requestBytes, modelBytes, bitShift);
		byte[] requestMask = new byte[numRequestBytes];
		// Clears any bits past count that came along with the last model value; for 10 coils the
		// mask is {0xFF, 0x03}.
		setMask(requestMask, count);
		Bytes.and(requestBytes, requestMask);
		MessageBuilder mb = new MessageBuilder();
		mb.addByte(numRequestBytes > 255
				? 0 : numRequestBytes);
		mb.addData(requestBytes);
		return request.response(mb.getData());
	}

	/**
	 * Mirrors handleReadCoils, using the discrete input map, value size and ordering flags.
	 */
	private ModbusResponse handleReadDiscreteInputs(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		checkSize(request, 4, 0);
		int address = request.getInt(0);
		int count = request.getInt(2);
		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		int numRequestBytes = (count + 7) / 8;

		if (!allowLongMessages && numRequestBytes > 255)
			Modbus.dataError("S009", "Invalid count (" + count
					+ ") - response byte count (" + numRequestBytes
					+ ") would not fit in a byte");
		if (numRequestBytes + 2 > maxPdu)
			Modbus.dataError("S010", "Invalid count (" + count
					+ ") - response would exceed max PDU size (" + maxPdu
					+ " bytes)");
		if (enforceCountLimits && count > 2000)
			Modbus.dataError("S014", "Count (" + count + ") exceeds count limit (2000)");

		AddressMap.Map map = model.getAddressMap().getDiscreteInputMap();
		map.checkInRange(address, count);
		int valueSize = model.getDiscreteInputValueSize();
		ModelAddress modelAddr = model.fromDiscreteInput(address);
		int regno = modelAddr.getAddress();
		int bitShift = modelAddr.getShift();
		int valueBits = (valueSize == 0) ? 1 : (valueSize * 8);
		int numValues = (count + bitShift + valueBits - 1) / valueBits;
		byte[] modelBytes = model.pack(regno, numValues, map, true);

		// Apply the model's discrete input bit order and byte order
		if (model.bitReverseDiscreteInputs()) {
			Bytes.reverseBits(modelBytes);
		}
		if (model.byteSwapDiscreteInputs()) {
			Bytes.byteSwap(modelBytes);
		}

		// Move the requested bits down to the start of the response and
		// clear any bits beyond the count
		byte[] requestBytes = new byte[numRequestBytes];
		shiftRight(requestBytes, modelBytes, bitShift);
		byte[] requestMask = new byte[numRequestBytes];
		setMask(requestMask, count);
		Bytes.and(requestBytes, requestMask);
		MessageBuilder mb = new MessageBuilder();
		mb.addByte(numRequestBytes > 255
				? 0 : numRequestBytes);
		mb.addData(requestBytes);
		return request.response(mb.getData());
	}

	/**
	 * Writes count coils into model values without disturbing neighbouring bits that share those
	 * values.
	 */
	private ModbusResponse handleWriteCoils(ModbusRequest request)
			throws ModbusException {
		request.checkMinSize(5);
		int address = request.getInt(0);
		int count = request.getInt(2);

		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		// ceil(count/8) data bytes are expected; in long-message mode every byte after the header
		// is taken.
		int numBytes = checkSize(request, 5, (count + 7) / 8);
		if (strictChecking) {
			// Under strict checking, the byte-count field must match the number of bytes derived
			// from count.
			if (numBytes != request.getByte(4))
				Modbus.dataError("S015", "Number of coils (" + count
					+ ") does not match byte count (" + numBytes + ")");
		}
		// 1968 is the largest coil count for this function when enforceCountLimits is set.
		if (enforceCountLimits && count > 1968)
			Modbus.dataError("S014", "Count (" + count + ") exceeds count limit (1968)");
		byte[] requestBytes = request.getData(5, numBytes);
		AddressMap.Map map = model.getAddressMap().getCoilMap();
		map.checkInRange(address, count);
		int valueSize = model.getCoilValueSize();
		ModelAddress modelAddr = model.fromCoil(address);
		int regno = modelAddr.getAddress();
		int bitShift = modelAddr.getShift();
		int valueBits = (valueSize == 0) ? 1 : (valueSize * 8);
		int numValues = (count + bitShift + valueBits - 1) / valueBits;
		if (!isMonitor)
			model.checkWritable(regno, numValues, map);
		// Bytes occupied by numValues model values: bit-sized values pack 8 per byte, wider ones
		// take valueSize bytes each.
		int newNumBytes = (valueSize == 0) ? ((numValues + 7) / 8) : (numValues * valueSize);

		// Shift the request bits, and a mask covering them, up to their
		// position in the model values, then merge them into the existing
		// values
		byte[] modelBytes = new byte[newNumBytes];
		shiftLeft(modelBytes, requestBytes, bitShift);
		byte[] requestMask = new byte[numBytes];
		setMask(requestMask, count);
		byte[] modelMask = new byte[newNumBytes];
		// The mask is shifted the same way as the data, so it marks exactly the coil positions
		// being written.
		shiftLeft(modelMask, requestMask, bitShift);
		// Apply the model's coil bit order and byte order
		if (model.bitReverseCoils()) {
			// Data and mask are reordered together so they stay aligned with the model's packed
			// bytes.
			Bytes.reverseBits(modelBytes);
			Bytes.reverseBits(modelMask);
		}
		if (model.byteSwapCoils()) {
			Bytes.byteSwap(modelBytes);
			Bytes.byteSwap(modelMask);
		}
		byte[] newBytes = model.pack(regno, numValues, map, false);
		assert newBytes.length == newNumBytes;
		// Clears the target bits in the current values, then ORs in the new bits, leaving the
		// other bits as they were.
		Bytes.andNot(newBytes, modelMask);
		Bytes.or(modelBytes, newBytes);
		model.unpack(modelBytes, regno, numValues, map, strictChecking);
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addInt(count);
		return request.response(mb.getData());
	}

	/**
	 * Sets or clears one coil by merging a one-bit mask into the model value that holds it.
	 */
	private ModbusResponse handleWriteCoil(ModbusRequest request)
			throws ModbusException {
		checkSize(request, 4, 0);
		int address = request.getInt(0);
		int value = request.getInt(2);
		if (strictChecking) {
			// Strict mode accepts only the protocol's ON (0xFF00) and OFF (0x0000) values;
			// otherwise any nonzero value turns the coil on.
			if (value != 0x0000 && value != 0xFF00)
				Modbus.dataError("S016", "Value should be 0000 or FF00");
		}

		boolean bitValue = (value != 0);
		AddressMap.Map map = model.getAddressMap().getCoilMap();
		map.checkInRange(address, 1);
		int valueSize = model.getCoilValueSize();
		ModelAddress modelAddr = model.fromCoil(address);
		int regno = modelAddr.getAddress();
		int bitShift = modelAddr.getShift();
		if (!isMonitor)
			model.checkWritable(regno, 1, map);

		// A single set bit, shifted into the coil's position, serves as the mask for the OR or
		// AND-NOT below.
		byte[] requestBytes = new byte[1];
		requestBytes[0] = 1;
		int newNumBytes = (valueSize == 0) ? 1 : valueSize;
		byte[] modelBytes = new byte[newNumBytes];
		shiftLeft(modelBytes, requestBytes, bitShift);

		// Apply the model's coil bit order and byte order
		if (model.bitReverseCoils()) {
			Bytes.reverseBits(modelBytes);
		}
		if (model.byteSwapCoils()) {
			Bytes.byteSwap(modelBytes);
		}
		byte[] newBytes = model.pack(regno, 1, map, false);
		assert newBytes.length == newNumBytes;
		if (bitValue)
			Bytes.or(newBytes, modelBytes);
		else
			Bytes.andNot(newBytes, modelBytes);
		model.unpack(newBytes, regno, 1, map, strictChecking);
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addInt(value);
		return request.response(mb.getData());
	}

	/**
	 * Writes holding registers and then reads holding registers in one request. The 9-byte header
	 * holds read address, read count, write address, write count and the byte count.
	 */
	private ModbusResponse handleReadWriteRegisters(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		request.checkMinSize(9);
		int readAddress = request.getInt(0);
		int readCount = request.getInt(2);
		if (strictChecking) {
			if (readCount == 0)
				Modbus.dataError("S017", "Invalid read count (0)");
		}
		int writeAddress = request.getInt(4);
		int writeCount = request.getInt(6);
		if (strictChecking) {
			if (writeCount == 0)
				Modbus.dataError("S018", "Invalid write count (0)");
		}
		int numBytes = request.getByte(8);
		numBytes = checkSize(request, 9, numBytes);
		byte[] data = request.getData(9, numBytes);

		// First do a quick check of destination length to ensure it doesn't
		// break size limits for packets
		AddressMap.Map rMap = model.getAddressMap().getHoldingRegisterMap();
		// The read side is sized before anything is written, so an oversized read rejects the
		// request with the model unchanged.
		int readRegno = model.fromHoldingRegister(readAddress);
		int readValues = model.getNumValues(readRegno, readCount, rMap);
		int totalBytes = model.getTotalBytes(readRegno, readValues, rMap);
		if (!allowLongMessages && totalBytes > 255)
			Modbus.dataError("S019", "Invalid read count (" + readCount
					+ ") - response byte count (" + totalBytes
					+ ") would not fit in a byte");
		if (totalBytes + 2 > maxPdu)
			Modbus.dataError("S020", "Invalid read count (" + readCount
					+ ") - response would exceed max PDU size (" + maxPdu
					+ " bytes)");
		if (enforceCountLimits && totalBytes > 250)
			Modbus.dataError("S021", "Invalid read count (" + readCount
					+ ") - response would exceed count limit (125 * 2 bytes)");

		// OK, it's safe to pursue the actual writing
		AddressMap.Map wMap = rMap;
		int writeRegno = model.fromHoldingRegister(writeAddress);
		int numValues = model.getNumValues(writeRegno, writeCount, wMap);

		// If the slave values are longer than 16 bits, it must be possible to
		// set them in their entirety. Therefore, only the minimum number of
		// registers necessary to hold representation of the values is required.
		if (strictChecking) {
			int actualBytes = model.getTotalBytes(writeRegno, numValues, wMap);
			if (actualBytes != numBytes)
				Modbus.dataError("S022", "Write count (" + writeCount
						+ ") does not match number of data bytes (" + numBytes
						+ ")");
		}

		// 242 bytes is 121 registers of 2 bytes each.
		if (enforceCountLimits && numBytes > 242)
			Modbus.dataError("S023", "Number of bytes to write (" + numBytes
					+ ") exceeds count limit (121 * 2 bytes)");

		// All is well - do the business
		if (!isMonitor)
			model.checkWritable(writeRegno, numValues, wMap);
		// The write happens before the read, so overlapping ranges return the newly written
		// values.
		model.unpack(data, writeRegno, numValues, wMap, strictChecking);
		// Monitors apply the write but build no reply.
		if (isMonitor)
			return null;
		byte[] bytes = model.pack(readRegno, model.getNumValues(readRegno, readCount, rMap), rMap, true);
		MessageBuilder mb = new MessageBuilder();
		mb.addByte(bytes.length > 255 ? 0 : bytes.length);
		mb.addData(bytes);
		return request.response(mb.getData());
	}

	/**
	 * Returns one status byte taken from the model's exception status register.
	 */
	private ModbusResponse handleReadExceptionStatus(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		checkSize(request, 0, 0);
		int regno = model.getExceptionStatusRegister();
		if (regno < 0)
			Modbus.addressError("S025", "No exception status register");
		AddressMap.Map map = model.getAddressMap().getAddressSpace(regno);
		if (map == null)
			Modbus.addressError("S025", "No exception status register");
		MessageBuilder mb = new MessageBuilder();
		int valueSize;
		// A value-size failure is reported as the same missing-register error; the throw after
		// addressError lets the compiler treat valueSize as assigned.
		try {
			valueSize = model.getValueSize(regno);
		}
		catch (ModbusException exc) {
			Modbus.addressError("S025", "No exception status register");
			throw new AssertionError("Unreachable");
		}
		// For bit-sized values, 8 values are packed to fill one byte; otherwise one value is
		// packed.
		byte[] status = model.pack(regno, (valueSize == 0) ? 8 : 1, map, true);
		if (valueSize == 0 && model.getBitReverse()) {
			Bytes.reverseBits(status);
		}
		// The reply uses the final byte of the packed data.
		mb.addByte(status[status.length - 1]);
		return request.response(mb.getData());
	}

	private ModbusResponse handleGetCommEventCounter(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		checkSize(request, 0, 0);
		// Cancels the increment handleRequest made for this request, so the reported count
		// excludes this poll.
		--commEventCounter;
		MessageBuilder mb = new MessageBuilder();
		// Status word, sent as 0.
		mb.addInt(0); // status
		mb.addInt(commEventCounter);
		return request.response(mb.getData());
	}

	/**
	 * Returns the configured payload, prefixed with its length.
	 */
	private ModbusResponse handleReportSlaveID(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		checkSize(request, 0, 0);
		MessageBuilder mb = new MessageBuilder();
		int numBytes = cmd17Data.length;
		// Example: with maxPdu 5, an 8-byte payload is cut to 3 bytes.
		if (numBytes > maxPdu - 2) { // 2 is the function code and byte count
			numBytes = maxPdu - 2;
		}
		mb.addByte(numBytes);
		mb.addData(cmd17Data, 0, numBytes);
		return request.response(mb.getData());
	}

	/**
	 * Diagnostics (0x08) sub-function codes dispatched in handleDiagnostics.
	 */
	private static final int RETURN_QUERY_DATA = 0x0000;
	private static final int RESTART_COMMUNICATIONS_OPTION1 = 0x0001;
	private static final int RETURN_DIAGNOSTIC_REGISTER_OPTION1 = 0x0002;
	private static final int CHANGE_PACKET_TYPE = 0x0003;
	private static final int TURN_ON_LISTEN_ONLY_MODE = 0x0004;
	private static final int CLEAR_COUNTER_AND_DIAGNOSTIC_REGISTER_OPTION1 = 0x000A;
	private static final int RETURN_BUS_MESSAGE_COUNT_OPTION1 = 0x000B;
	private static final int RETURN_BUS_COMM_ERROR_COUNT_OPTION1 = 0x000C;
	private static final int RETURN_BUS_EXCEPTION_ERROR_COUNT_OPTION1 = 0x000D;
	private static final int RETURN_SLAVE_MESSAGE_COUNT_OPTION1 = 0x000E;
	private static final int RETURN_SLAVE_NO_RESPONSE_COUNT_OPTION1 = 0x000F;
	private static final int RETURN_SLAVE_NAK_COUNT_OPTION1 = 0x0010;
	private static final int RETURN_SLAVE_BUSY_COUNT_OPTION1 = 0x0011;
	private static final int RETURN_SLAVE_BUS_CHAR_OVERRUN_COUNT_OPTION1 = 0x0012;
	private static final int RETURN_IOP_OVERRUN_COUNT_OPTION1 = 0x0013;
	private static final int CLEAR_OVERRUN_COUNTER_OPTION1 = 0x0014;

	/**
	 * Leaves listenOnlyMode untouched; callers that must leave listen-only mode clear it
	 * themselves.
	 */
	private void resetCounters() {
		busMessageCount = 0;
		slaveCommErrorCount = 0;
		slaveExceptionErrorCount = 0;
		slaveMessageCount = 0;
		slaveNoResponseCount = 0;
		commEventCounter = 0;
	}

	/**
	 * Handles function 0x08 sub-functions: echo, restart, delimiter change, listen-only, counter
	 * queries and diagnostic register access. Most replies echo the sub-function plus a 16-bit
	 * result.
	 */
	private ModbusResponse handleDiagnostics(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		request.checkMinSize(2);
		int subfunctionCode = request.getInt(0);

		// In listen-only mode only restart has any effect; it still throws, so even that request
		// gets no normal reply.
		if (listenOnlyMode) {
			if (subfunctionCode == RESTART_COMMUNICATIONS_OPTION1) {
				resetCounters();
				listenOnlyMode = false;
			}
			throw new ModbusException(11, "S002", "In listen-only mode");
		}

		// The echo returns the whole request data, sub-function included, at any length.
		if (subfunctionCode == RETURN_QUERY_DATA)
			return request.response(request.getData());

		checkSize(request, 4, 0);
		int requestData = request.getInt(2);
		// By default the request's data word is echoed back as the result.
		int result = requestData;
		switch (subfunctionCode) {
		case RESTART_COMMUNICATIONS_OPTION1:
			resetCounters();
			break;
		case CHANGE_PACKET_TYPE:
			// The high byte of the data becomes the new delimiter: data 0x0A00 sets 0x0A.
			if (packetType != null)
				packetType.setDelimiter((byte) (requestData >> 8));
			break;
		case TURN_ON_LISTEN_ONLY_MODE:
			// Enters listen-only mode and throws, so this request itself gets no normal reply.
			listenOnlyMode = true;
			throw new ModbusException(11, "S002", "In listen-only mode");
		case CLEAR_COUNTER_AND_DIAGNOSTIC_REGISTER_OPTION1: {
			resetCounters();
			// A negative register number means the model has no diagnostic register, so only the
			// counters are cleared.
			int diagReg = model.getDiagnosticRegister();
			if (diagReg >= 0)
				model.setValue(diagReg, 0L);
			break;
		}
		case RETURN_DIAGNOSTIC_REGISTER_OPTION1: {
			int regno = model.getDiagnosticRegister();
			if (regno < 0)
				Modbus.addressError("S026", "No diagnostic register");
			AddressMap.Map map = model.getAddressMap().getAddressSpace(regno);
			if (map == null)
				Modbus.addressError("S026", "No diagnostic register");
			int valueSize;
			try {
				valueSize = model.getValueSize(regno);
			} catch (ModbusException exc) {
				Modbus.addressError("S026", "No diagnostic register");
				throw new AssertionError("Unreachable");
			}
			// Number of values that make at least 16 bits: 16 bit-sized values, 2 one-byte values,
			// or 1 wider value.
			int len = (valueSize == 0) ? 16 : ((valueSize == 1) ? 2 : 1);
			byte[] diags = model.pack(regno, len, map, true);
			if (valueSize == 0 && model.getBitReverse())
				Bytes.reverseBits(diags);
			if (valueSize <= 1 && model.getByteSwap())
				Bytes.byteSwap(diags);
			// The last two packed bytes become the 16-bit result.
			result = Bytes.toShort(diags, diags.length - 2);
			break;
		}
		case RETURN_BUS_MESSAGE_COUNT_OPTION1:
			result = busMessageCount;
			break;
		case RETURN_BUS_COMM_ERROR_COUNT_OPTION1:
			result = slaveCommErrorCount;
			break;
		case RETURN_BUS_EXCEPTION_ERROR_COUNT_OPTION1:
			result = slaveExceptionErrorCount;
			break;
		case RETURN_SLAVE_MESSAGE_COUNT_OPTION1:
			result = slaveMessageCount;
			break;
		case RETURN_SLAVE_NO_RESPONSE_COUNT_OPTION1:
			result = slaveNoResponseCount;
			break;
		case RETURN_SLAVE_NAK_COUNT_OPTION1:
		case RETURN_SLAVE_BUSY_COUNT_OPTION1:
		case RETURN_SLAVE_BUS_CHAR_OVERRUN_COUNT_OPTION1:
		case RETURN_IOP_OVERRUN_COUNT_OPTION1:
			// These counters are not tracked and always report 0.
			result = 0;
			break;
		case CLEAR_OVERRUN_COUNTER_OPTION1:
			// Nothing to clear; the request data is echoed.
			break;
		default:
			throw new ModbusException(1, "S004",
					"Unknown sub-function (" + subfunctionCode
							+ ")");
		}

		MessageBuilder mb = new MessageBuilder();
		mb.addInt(subfunctionCode);
		mb.addInt(result);
		return request.response(mb.getData());
	}

	/**
	 * Function 0x2B carries an interface type in its first data byte; only type 14 (read device
	 * identification) is handled.
	 */
	private ModbusResponse handleEncapsulatedInterfaceTransport(
			ModbusRequest request) throws ModbusException {
		checkSlaveId(request);
		request.checkMinSize(1);
		switch (request.getByte(0)) {
		case 14:
			return handleReadDeviceIdentification(request);
		}
		throw new ModbusException(1,
				"S003", "Function 43/" + request.getByte(0)
						+ " not supported");
	}

	/**
	 * Builds a read-device-identification response, splitting the object list across replies when
	 * it would exceed maxPdu.
	 */
	private ModbusResponse handleReadDeviceIdentification(ModbusRequest request)
			throws ModbusException {
		checkSlaveId(request);
		if (deviceId == null)
			throw new ModbusException(1,
					"S003", "Function 43/14 not supported");
		checkSize(request, 3, 0);
		int readCode = request.getByte(1);
		int startId = request.getByte(2);
		// An unknown starting object restarts the stream at 0, except for individual access (code
		// 4), which must name an existing object.
		if (startId != 0 && deviceId.get(startId) == null
				&& readCode != 4)
			startId = 0;
		List<Integer> ids;
		switch (readCode) {
		case 1:
			ids = deviceId.getBasicIds(startId);
			break;
		case 2:
			ids = deviceId.getRegularIds(startId);
			break;
		case 3:
			ids = deviceId.getExtendedIds(startId);
			break;
		case 4:
			if (deviceId.get(startId) == null)
				Modbus.addressError("S007", "Invalid object ID: "
						+ String.format("%02x", startId));
			ids = new ArrayList<Integer>();
			ids.add(startId);
			break;
		default:
			Modbus.dataError("S024", "Invalid Read Device ID code: "
					+ String.format("%02x", readCode));
			throw new AssertionError("Unreachable");
		}
		// 7 bytes: function code, interface type, read code, conformity level, more-follows flag,
		// next object ID and object count.
		int resLen = 7; // response header bytes
		int nextId = 0x00;
		int numObj = 0;
		for (Integer id : ids) {
			byte[] bytes = deviceId.getBytes(id);
			// Each object is cut to maxPdu - 9 bytes (header plus ID and length), so one object on
			// its own always fits.
			int len = bytes.length;
			if (len > maxPdu - 9)
				len = maxPdu - 9;
			// The first pass only counts objects that fit. Example: maxPdu 20 with objects of 5
			// and 8 bytes: 7+2+5 = 14 fits, 14+2+8 = 24 does not, so the second object's ID
			// becomes nextId.
			if (resLen + 2 + len > maxPdu) {
				nextId = id;
				break;
			}
			numObj += 1;
			resLen += 2 + len;
		}
		MessageBuilder mb = new MessageBuilder();
		mb.addByte(0x0E);
		mb.addByte(readCode);
		mb.addByte(deviceId.getConformityLevel());
		// 0xFF tells the client more objects follow, starting at nextId.
		mb.addByte((nextId == 0x00) ? 0x00 : 0xFF);
		mb.addByte(nextId);
		mb.addByte(numObj);
		int sent = 0;
		// The second pass writes the same numObj objects, truncated exactly as in the first pass,
		// so the count byte matches the objects sent.
		for (Integer id : ids) {
			if (sent >= numObj)
				break;
			mb.addByte(id);
			byte[] bytes = deviceId.getBytes(id);
			int len = bytes.length;
			if (len > maxPdu - 9)
				len = maxPdu - 9;
			mb.addByte(len);
			mb.addData(bytes, 0, len);
			sent += 1;
		}
		return request.response(mb.getData());
	}

	/**
	 * Monitor-only function 0x41: mirrors handleWriteMultipleRegisters on the input register map,
	 * with no writability check.
	 */
	private ModbusResponse handleWriteInputRegisters(ModbusRequest request)
			throws ModbusException {
		request.checkMinSize(5);
		int address = request.getInt(0);
		int count = request.getInt(2);
		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		int numBytes = request.getByte(4);
		numBytes = checkSize(request, 5, numBytes);
		byte[] data = request.getData(5, numBytes);
		AddressMap.Map map = model.getAddressMap().getInputRegisterMap();
		int regno = model.fromInputRegister(address);
		int numValues = model.getNumValues(regno, count, map);

		// If the slave values are longer than 16 bits, it must be possible to
		// set them in their entirety. Therefore, only the minimum number of
		// registers necessary to hold representation of the values is required.
		if (strictChecking) {
			int actualBytes = model.getTotalBytes(regno, numValues, map);
			if (actualBytes != numBytes)
				Modbus.dataError("S012", "Count (" + count
						+ ") does not match number of data bytes (" + numBytes
						+ ")");
		}

		if (enforceCountLimits && numBytes > 246)
			Modbus.dataError("S013", "Number of data bytes (" + numBytes
					+ ") exceeds count limit (123 * 2 bytes)");

		model.unpack(data, regno, numValues, map, strictChecking);
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addInt(count);
		return request.response(mb.getData());
	}

	/**
	 * Monitor-only function 0x42: mirrors handleWriteCoils on the discrete input map and its
	 * ordering flags, with no writability check.
	 */
	private ModbusResponse handleWriteDiscreteInputs(ModbusRequest request)
			throws ModbusException {
		request.checkMinSize(5);
		int address = request.getInt(0);
		int count = request.getInt(2);

		if (strictChecking) {
			if (count == 0)
				Modbus.dataError("S008", "Invalid count (0)");
		}
		int numBytes = checkSize(request, 5, (count + 7) / 8);
		if (strictChecking) {
			if (numBytes != request.getByte(4))
				Modbus.dataError("S015", "Number of coils (" + count
					+ ") does not match byte count (" + numBytes + ")");
		}
		if (enforceCountLimits && count > 1968)
			Modbus.dataError("S014", "Count (" + count + ") exceeds count limit (1968)");
		byte[] requestBytes = request.getData(5, numBytes);
		AddressMap.Map map = model.getAddressMap().getDiscreteInputMap();
		map.checkInRange(address, count);
		int valueSize = model.getDiscreteInputValueSize();
		ModelAddress modelAddr = model.fromDiscreteInput(address);
		int regno = modelAddr.getAddress();
		int bitShift = modelAddr.getShift();
		int valueBits = (valueSize == 0) ? 1 : (valueSize * 8);
		int numValues = (count + bitShift + valueBits - 1) / valueBits;
		int newNumBytes = (valueSize == 0) ? ((numValues + 7) / 8) : (numValues * valueSize);

		// Shift the request bits, and a mask covering them, up to their
		// position in the model values, then merge them into the existing
		// values
		byte[] modelBytes = new byte[newNumBytes];
		shiftLeft(modelBytes, requestBytes, bitShift);
		byte[] requestMask = new byte[numBytes];
		setMask(requestMask, count);
		byte[] modelMask = new byte[newNumBytes];
		shiftLeft(modelMask, requestMask, bitShift);
		// Apply the model's discrete input bit order and byte order
		if (model.bitReverseDiscreteInputs()) {
			Bytes.reverseBits(modelBytes);
			Bytes.reverseBits(modelMask);
		}
		if (model.byteSwapDiscreteInputs()) {
			Bytes.byteSwap(modelBytes);
			Bytes.byteSwap(modelMask);
		}
		byte[] newBytes = model.pack(regno, numValues, map, false);
		assert newBytes.length == newNumBytes;
		Bytes.andNot(newBytes, modelMask);
		Bytes.or(modelBytes, newBytes);
		model.unpack(modelBytes, regno, numValues, map, strictChecking);
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(address);
		mb.addInt(count);
		return request.response(mb.getData());
	}

	// Sets the first bitCount bits of mask (least significant first) and
	// clears the rest
	private static void setMask(byte[] mask, int bitCount) {
		// Example: bitCount 10 gives byteCount 1 and bitlessCount 2, so the mask is {0xFF, 0x03}.
		// When bitlessCount is 0, 0xFF >> 8 yields 0.
		int byteCount = bitCount / 8;
		int bitlessCount = bitCount % 8;
		for (int i = 0; i < mask.length; ++i) {
			if (i < byteCount)
				mask[i] = -1;
			else if (i == byteCount)
				mask[i] = (byte) (0xFF >> (8 - bitlessCount));
			else
				mask[i] = 0;
		}
	}

	/**
	 * Shifts src toward higher bit positions by bitCount, treating byte 0 as least significant.
	 * Output is bounded by dst.length, and missing source bytes read as 0. A negative count shifts
	 * right instead.
	 */
	private static void shiftLeft(byte[] dst, byte[] src, int bitCount) {
		if (bitCount < 0) {
			shiftRight(dst, src, -bitCount);
			return;
		}
		int byteCount = bitCount / 8;
		int rightPart = bitCount % 8;
		int leftPart = 8 - rightPart;
		byte p0 = 0;
		for (int i = 0; i < dst.length; ++i) {
			int x = i - byteCount;
			byte p1 = (x < 0 || x >= src.length) ? 0 : src[x];
			// Each output byte joins the top bits of the previous source byte with the current
			// byte shifted up. Example: bitCount 3 and src {0x81} give dst {0x08, 0x04}.
			dst[i] = (byte) (((p0 & 0xFF) >> leftPart) | (p1 << rightPart));
			p0 = p1;
		}
	}

	/**
	 * Shifts src toward lower bit positions by bitCount, filling dst from byte 0. src must have
	 * more than bitCount/8 bytes, because the byte holding bit bitCount is read without a bounds
	 * check.
	 */
	private static void shiftRight(byte[] dst, byte[] src, int bitCount) {
		if (bitCount < 0) {
			shiftLeft(dst, src, -bitCount);
			return;
		}
		int byteCount = bitCount / 8;
		int leftPart = bitCount % 8;
		int rightPart = 8 - leftPart;
		byte p0 = src[byteCount];
		for (int i = 0; i < dst.length; ++i) {
			int x = i + byteCount + 1;
			byte p1 = (x < 0 || x >= src.length) ? 0 : src[x];
			// Example: bitCount 3 and src {0x08, 0x04} give (0x08 >> 3) | (0x04 << 5) = 0x81,
			// undoing the shiftLeft example.
			dst[i] = (byte) (((p0 & 0xFF) >> leftPart) | (p1 << rightPart));
			p0 = p1;
		}
	}
}
