package uk.co.norrotec.modbus;

import java.util.LinkedList;
import java.util.List;

/**
 * An aggregation of ModbusSlave objects.
 */
public class ModbusMultiSlave implements ModbusRequestHandler {
	private final List<ModbusSlave> slaves = new LinkedList<ModbusSlave>();

	public void add(ModbusSlave slave) {
		slaves.add(slave);
	}

	public void add(List<ModbusSlave> slaves) {
		for (ModbusSlave slave : slaves) {
			this.slaves.add(slave);
		}
	}

	public void remove(ModbusSlave slave) {
		slaves.remove(slave);
	}

	public void clear() {
		slaves.clear();
	}

	/**
	 * @return a list of the slaves contained in this filter
	 */
	public List<ModbusSlave> getSlaves() {
		// A copy, so callers can iterate it while slaves are added or removed.
		return new LinkedList<ModbusSlave>(slaves);
	}

	/**
	 * @return the number of slaves contained in this filter
	 */
	public int size() {
		return slaves.size();
	}

	@Override
	public ModbusResponse handleRequest(ModbusRequest req)
			throws ModbusException {
		int id = req.getSlaveId();
		for (ModbusSlave s : slaves) {
			// A broadcast goes to every slave, so one slave failing must not stop the others.
			if (id == 0) { // Broadcast
				try {
					s.handleRequest(req);
				} catch (ModbusException ex) {
					// Ignore exceptions on broadcast
				}
			} else if (id == s.getSlaveId()) {
				// The first slave with a matching ID answers, and any later duplicates are never
				// reached.
				return s.handleRequest(req);
			}
		}
		if (id == 0) {
			// Only reached when every slave has had the broadcast; this builds the echo response.
			return req.broadcastResponse();
		} else {
			// No slave IDs matched, return error
			throw new ModbusException(10, "S101", "No such slave ID");
		}
	}
}
