package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.io.Service;
import uk.co.norrotec.util.Reporter;

/**
 * A generic Modbus service implementation.
 */
public class ModbusService implements Service {
	private final ModbusRequestHandler handler;
	private final PacketType packetType;
	private final Tracer tracer;
	private final boolean alwaysRespond;
	private final Reporter reporter; // optional
	private int responseDelay = 0;

	/**
	 * Constructor
	 * 
	 * @param handler
	 *            handler for request data
	 * @param packetType
	 *            packet type
	 * @param tracer
	 *            tracer object (or null for no tracing)
	 * @param alwaysRespond
	 *            true if a response must always be sent, even for broadcast
	 *            requests and exceptions 10/11
	 * @param reporter
	 *            reporter object (can be null)
	 */
	public ModbusService(ModbusRequestHandler handler, PacketType packetType,
			Tracer tracer, boolean alwaysRespond, Reporter reporter) {
		this.handler = handler;
		this.packetType = packetType;
		this.tracer = tracer;
		this.alwaysRespond = alwaysRespond;
		this.reporter = reporter;
	}

	/**
	 * Send a response to the output stream.
	 * 
	 * @param conn
	 *            connection
	 * @param rsp
	 *            response to send
	 * @throws InterruptedException
	 *             if there is an interrupt while waiting on a lock
	 * @throws IOException
	 *             for I/O errors
	 */
	private void sendResponse(Connection conn, ModbusResponse rsp)
			throws InterruptedException, IOException {
		// Sometimes we don't respond
		if (!alwaysRespond) {
			// Slave ID 0 means the request was broadcast. Error 11 is not traced here, and any
			// other error is traced before the response is dropped.
			if (rsp.getSlaveId() == 0) {
				if (rsp instanceof ModbusErrorResponse) {
					ModbusErrorResponse erspx = (ModbusErrorResponse) rsp;
					if (erspx.getErrorCode() != 11)
						erspx.traceExplanation(tracer);
				}
				ModbusMessage.traceExplanation(tracer, "S402",
						"Response not sent: Request was broadcast");
				return;
			}
			if (rsp instanceof ModbusErrorResponse) {
				ModbusErrorResponse erspx = (ModbusErrorResponse) rsp;
				int errcode = erspx.getErrorCode();
				// Gateway errors 10 and 11 are dropped unless alwaysRespond is set, as if the
				// slave were absent.
				if (errcode == 10 || errcode == 11) {
					erspx.traceExplanation(tracer);
					ModbusMessage.traceExplanation(tracer, "S403",
							"Response not sent: Exception 10/11");
					return;
				}
			}
		}
		rsp.traceSend(tracer); // Produce trace output
		// Locking the connection keeps this packet from interleaving with a receive on the same
		// connection.
		synchronized (conn) {
			packetType.send(conn, tracer, rsp); // Output the response
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.io.Service#serve(uk.co.norrotec.io.Connection)
	 */
	public void serve(Connection conn) throws InterruptedException, IOException {
		while (true) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			// Yielding on each pass lets other threads take the connection lock between messages.
			Thread.yield();
			ModbusRequest rq;
			try {
				// The receive and the request trace are done together under the lock, so trace
				// output for one message is not split.
				synchronized (conn) {
					ModbusMessage msg = packetType.receive(conn, tracer, true,
							reporter);
					msg.traceReceive(tracer); // Trace the request
					// The receive was asked for requests (isRequest is true), so the cast relies
					// on a ModbusRequest coming back.
					rq = (ModbusRequest) msg;
				}
			} catch (InterruptedIOException ex) {
				// A timeout or recoverable read error skips this pass and waits for the next
				// request.
				continue;
			} catch (RecoverableIOException ex) {
				continue;
			}
			ModbusResponse rsp;
			try {
				// Get response to request
				rsp = handler.handleRequest(rq);
			} catch (ModbusException ex) {
				// Handler Modbus exception -> error response
				rsp = rq.errorResponse(ex);
				if (reporter != null) {
					String msg = "Error response: "
							+ Modbus.getErrorMessage(ex.getErrorCode());
					if (ex.getExplanation() != null) {
						msg += '\n' + ex.getExplanation();
					}
					reporter.warning(ex.getHelpId(), msg);
				}
			}
			synchronized (conn) {
				if (!packetType.hasTransactionIds()) {
					// RTU only: check and log spurious input
					byte[] bdata = conn.discardInput();
					if (bdata != null) {
						String msg = "Unexpected";
						ModbusMessage.traceDiscard(tracer, "S401", msg, bdata,
								0, bdata.length);
						if (reporter != null) {
							reporter.warning("S401", "Invalid data received: "
									+ msg);
						}
					}
				}
				// The delay is applied while the lock is held, so no receive can start on this
				// connection during it.
				if (responseDelay != 0) {
					Thread.sleep(responseDelay);
				}
				sendResponse(conn, rsp);
			}
		}
	}

	/**
	 * @param delay
	 *            response delay in milliseconds
	 */
	public void setResponseDelay(int delay) {
		responseDelay = delay;
	}

}
