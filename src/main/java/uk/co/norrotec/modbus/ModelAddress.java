package uk.co.norrotec.modbus;

/**
 * A class which represents a Modbus address in encoded form.
 */
class ModelAddress {
	// Note fields are immutable
	private final int address;
	/**
	 * The meaning of shift is set by the code that uses this class; this class only stores it.
	 */
	private final int shift;

	/**
	 * Constructor
	 * 
	 * @param address
	 *            address
	 * @param shift
	 *            shift value associated with the address
	 */
	public ModelAddress(int address, int shift) {
		this.address = address;
		this.shift = shift;
	}

	/**
	 * @return the address
	 */
	public int getAddress() {
		return address;
	}

	/**
	 * @return the shift value associated with the address
	 */
	public int getShift() {
		return shift;
	}
}
