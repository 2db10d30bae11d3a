package uk.co.norrotec.modbus;

import java.io.IOException;

/**
 * An interface implemented by those classes which create response objects in
 * response to request objects.
 */
public interface ModbusRequestHandler {
	/**
	 * Generate a response to a request.
	 * 
	 * @param request
	 *            request
	 * @return Modbus response
	 * @throws ModbusException
	 *             if the server chooses to report an error by throwing an error
	 *             exception rather than returning an error response
	 * @throws InterruptedException
	 *             if the thread execution is interrupted while waiting for the
	 *             result
	 * @throws IOException
	 *             for I/O errors
	 */
	public ModbusResponse handleRequest(ModbusRequest request)
			throws ModbusException, InterruptedException, IOException;
}
