/*
 * Exposes a fixed array of numeric values, all of one type, as Modbus registers at evenly spaced
 * addresses. The constructor works out each element's address once. Every read or write then maps
 * the requested address back to an array index by linear search and reads or replaces that element
 * in place, so the caller's array sees the changes. An address that is not one of the element
 * start addresses goes to Modbus.addressError.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric;

/**
 * CommandRegisterModbusModel implements support for emulating a set of Modbus registers of
 * the same type as an array of Value whose values may be got or set over the Modbus protocol.
 */
public class CommandRegisterModbusModel
extends ModbusModel {
	/**
	 * The caller's array itself; setValue replaces its elements.
	 */
	private final Numeric.Value[] data;
	/**
	 * Start address of each element of data, in the same order.
	 */
	private final int[] addresses;
	@SuppressWarnings("unused")
	private int address;
	private final Numeric.Type type;

	/**
	 * Create a CommandRegisterModbusModel for the supplied register and data and
	 * register type parameters
	 * 
	 * @param flags
	 *                      flags for 64-bit values
	 * @param type
	 *                      the type of values represented by the model
	 * @param address
	 *                      the model first address
	 * @param data
	 *                      the data values represented by the model
	 */
	public CommandRegisterModbusModel(BigValueFlags flags, Numeric.Type type, int address, Numeric.Value[] data) {
		super(flags);
		this.type = type;
		this.address = address;
		this.data = data;

		final int count = data.length;

		addresses = new int[count];
		int regAddress = address;
		// Spacing between element addresses comes from the flags and the type's size; e.g. with
		// start 100, spacing 2 and three values, the addresses are 100, 102 and 104.
		int elementSize = flags.addressIncrement(type.getSize());

		for (int i = 0; i < count; i++) {
			addresses[i] = regAddress;
			regAddress += elementSize;
		}
	}


	/**
	 * Returns size (in registers) of a value at a given address in this model.
	 * 
	 * @return the size of values in this model
	 */
	@Override
	public int getValueSize(int valueAddress) {
		// Every value has the model's type, so the address is not consulted.
		return type.getSize();
	}


	/**
	 * Returns an array of the addresses represented in this model.
	 * 
	 */
	@Override
	public int[] getAddresses() {
		// The internal array itself is returned, not a copy.
		return addresses;
	}


	/**
	 * Returns an array of the value sizes (in words) of the values at this model's
	 * addresses.
	 * 
	 */
	@Override
	public int[] getValueSizes() {
		int[] valueSizes = new int[addresses.length];
		// All sizes are equal, so one lookup serves every element.
		int size = getValueSize(0);

		for (int i = 0; i < valueSizes.length; i++) {
			valueSizes[i] = size;
		}

		return valueSizes;
	}


	/**
	 * Returns the index into 'data' of a given address
	 * 
	 */
	private int findAddress(final int anAddress)
	throws ModbusException {
		// Only exact start addresses match; an address inside a multi-register value, such as 101
		// in the example above, is not found.
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] == anAddress) {
				return i;
			}
		}

		Modbus.addressError("R101", "No register at address " + anAddress);
		// Java requires every path to return or throw, and this line supplies that after the call
		// above.
		throw new AssertionError("Unreachable");
	}


	/**
	 * Indicates whether the value at a given address is a float. All values in
	 * this model have the model's type.
	 */
	@Override
	public boolean isFloat(int anAddress) {
		return type.isFloat();
	}


	/**
	 * Sets the register at the given address to a given long value
	 * 
	 * @throws ModbusException
	 */
	@Override
	public void setValue(int anAddress, long value)
	throws ModbusException {
		int index = findAddress(anAddress);
		// The model's type builds the stored value from the long, whatever the element held
		// before.
		data[index] = type.createValue(value);
	}


	/**
	 * Sets the register at the given address with a float value
	 * 
	 * @throws ModbusException
	 */
	@Override
	public void setValue(int anAddress, double value)
	throws ModbusException {
		int index = findAddress(anAddress);
		data[index] = type.createValue(value);
	}


	/**
	 * Returns the register at the given address as a long value.
	 * 
	 * @throws ModbusException
	 */
	@Override
	public long getLongValue(int anAddress)
	throws ModbusException {
		int index = findAddress(anAddress);
		return data[index].getLongValue();
	}


	/**
	 * Returns the register at the given address as a float value.
	 */
	@Override
	public double getDoubleValue(int anAddress)
	throws ModbusException {
		int index = findAddress(anAddress);
		return data[index].getDoubleValue();
	}
}
