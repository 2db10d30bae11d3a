package uk.co.norrotec.modbus;

import static org.junit.Assert.assertEquals;

/**
 * Ten 16-bit holding registers at addresses 0 to 9, for the tests. Any other address is refused,
 * so a slave built on it answers such a request with an error reply.
 */
public class RegisterModel extends ModbusModel {
	public final long[] values = new long[10];

	public RegisterModel() {
		super(null);
	}

	private void check(int address) throws ModbusException {
		if (address < 0 || address >= values.length)
			Modbus.addressError(null, "No register at address " + address);
	}

	@Override
	public int getValueSize(int address) throws ModbusException {
		check(address);
		return 2;
	}

	@Override
	public double getDoubleValue(int address) throws ModbusException {
		check(address);
		return values[address];
	}

	@Override
	public void setValue(int address, double value) throws ModbusException {
		check(address);
		values[address] = (long) value;
	}

	/**
	 * Writes two registers of a fresh master model to the slave through the client, then reads
	 * the slave's new values back into it.
	 */
	public static void assertReadWrite(ModbusClient client, RegisterModel slaveModel)
			throws Exception {
		RegisterModel masterModel = new RegisterModel();
		ModbusMaster master = new ModbusMaster(masterModel, client, 1);
		masterModel.values[2] = 1234;
		masterModel.values[3] = 5678;
		master.write(2, 2);
		assertEquals(1234, slaveModel.values[2]);
		assertEquals(5678, slaveModel.values[3]);

		slaveModel.values[5] = 4321;
		master.read(5, 1);
		assertEquals(4321, masterModel.values[5]);
	}
}
