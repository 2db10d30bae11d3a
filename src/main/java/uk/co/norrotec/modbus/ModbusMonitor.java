package uk.co.norrotec.modbus;

import java.io.IOException;

/**
 * A monitor pseudo-slave.<br>
 * Each request is passed to the client handler, and the reply (or the request
 * itself, for write functions) is copied to the slave handler.
 */
public class ModbusMonitor implements ModbusRequestHandler {
	private final ModbusRequestHandler client;
	private final ModbusRequestHandler slave;

	public ModbusMonitor(ModbusRequestHandler client, ModbusRequestHandler slave) {
		this.client = client;
		this.slave = slave;
	}

	/**
	 * Turns a read reply into a write request for the slave. The request's address and count are
	 * kept, and the reply's byte count and values become the write payload. Throws if the reply
	 * holds fewer bytes than its byte count says.
	 */
	private void copyReplyToSlave(ModbusRequest req, ModbusResponse rsp,
			int function) throws ModbusException, InterruptedException,
			IOException {
		MessageBuilder mb = new MessageBuilder();
		mb.addInt(req.getInt(0));
		mb.addInt(req.getInt(2));
		int size = rsp.getByte(0);
		mb.addByte((byte) size);
		mb.addData(rsp.getData(1, size));
		ModbusRequest srvreq = new ModbusRequest(req.getSlaveId(), function, 0,
				mb.getData());
		slave.handleRequest(srvreq);
	}

	@Override
	public ModbusResponse handleRequest(ModbusRequest req)
			throws ModbusException, InterruptedException, IOException {
		ModbusResponse rsp = client.handleRequest(req);
		// The reply is rebuilt with the request's transaction ID so that it matches the request it
		// answers.
		rsp = new ModbusResponse(rsp.getSlaveId(), rsp.getFunctionCode(),
				req.getTransId(), rsp.getData());
		try {
			switch (req.getFunctionCode()) {
			case 0x01: // Read coils
				// The function code given here is the write that stores the read values in the
				// slave.
				copyReplyToSlave(req, rsp, 0x0f); // -> Write coils
				break;
			case 0x02: // Read discrete inputs
				copyReplyToSlave(req, rsp, 0x42);
				break;
			case 0x03: // Read holding registers
				copyReplyToSlave(req, rsp, 0x10);
				break;
			case 0x04: // Read input registers
				copyReplyToSlave(req, rsp, 0x41);
				break;
			case 0x05: // Write coil
			case 0x06: // Write register
			case 0x0f: // Write coils
			case 0x10: // Write registers
			case 0x16: // Mask write register
				slave.handleRequest(req);
				break;
			case 0x17: // Read/write registers
				slave.handleRequest(req);
				copyReplyToSlave(req, rsp, 0x10);
				break;
			}
		} catch (ModbusException ex) {
		}
		return rsp;
	}
}
