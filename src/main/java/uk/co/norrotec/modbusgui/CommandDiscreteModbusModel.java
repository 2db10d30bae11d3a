/*
 * Presents a plain byte array of coil or discrete-input values as a ModbusModel, so command code
 * can read and write them by Modbus address. Each value occupies one byte at index offset minus
 * the base address. Any offset outside the array raises a Modbus address error with code R101.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.AddressMap;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;

public class CommandDiscreteModbusModel extends ModbusModel {

	private final byte[] data;
	private final int address;

	/**
	 * Constructs a quasi-ModbusModel backed by the supplied data array.
	 * 
	 * @param address
	 *            base address of the discrete data
	 * @param data
	 *            discrete values, one per byte
	 */
	public CommandDiscreteModbusModel(int address, byte[] data) {
		super(new BigValueFlags(false, false, false), null);
		this.address = address;
		this.data = data;

		AddressMap map = this.getAddressMap();
		// Both maps are sized to cover the full 16-bit address range, 0 to 65535.
		map.getCoilMap().setSize(65536);
		map.getDiscreteInputMap().setSize(65536);
	}

	@Override
	public int getValueSize(int offset) {
		return 0;
	}

	@Override
	public int getCoilValueSize() {
		return 0;
	}

	@Override
	public int getDiscreteInputValueSize() {
		return 0;
	}

	@Override
	public void setValue(int offset, long value) throws ModbusException {
		try {
			// For example, with address 100, offset 103 maps to data[3], while offset 99 gives
			// index -1 and the R101 error.
			int index = offset - address;
			// Only the low byte of the value is kept.
			data[index] = (byte) value;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			Modbus.addressError("R101", "No register at address " + offset);
		}
	}

	@Override
	public long getLongValue(int offset) throws ModbusException {
		try {
			int index = offset - address;
			return data[index];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			Modbus.addressError("R101", "No register at address " + offset);
		}
		// Reached only if addressError returns instead of throwing.
		throw new AssertionError("Unreachable");
	}
}
