package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HInterruptedIOException;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Reporter;

/**
 * The master side of a connection: sends each request to the slave and
 * returns its reply. One transaction at a time runs on the connection.
 */
public class ModbusClient implements ModbusRequestHandler {
	private final Connection connection;
	private final PacketType packetType;
	private final Tracer tracer; // may be null
	private final boolean alwaysRespond;
	private final Reporter reporter; // may be null
	private volatile int retries = 0;
	private volatile int timeout = 1000;
	private int transId = 0;
	private volatile long responseTime = 0;

	/**
	 * Constructor
	 * 
	 * @param connection
	 *            open connection to the slave
	 * @param packetType
	 *            packet type
	 * @param tracer
	 *            tracer object (or null for no tracing)
	 * @param alwaysRespond
	 *            true if the slave answers broadcast requests too
	 * @param reporter
	 *            reporter object (can be null)
	 */
	public ModbusClient(Connection connection, PacketType packetType,
			Tracer tracer, boolean alwaysRespond, Reporter reporter) {
		this.connection = connection;
		this.packetType = packetType;
		this.tracer = tracer;
		this.alwaysRespond = alwaysRespond;
		this.reporter = reporter;
	}

	/**
	 * @return the next transaction ID, 1 to 65535 and then round again
	 */
	public synchronized int genTransId() {
		transId = transId % 0xFFFF + 1;
		return transId;
	}

	/**
	 * @param retries
	 *            number of times a request is sent again after a time-out or
	 *            invalid data
	 */
	public void setRetries(int retries) {
		this.retries = retries;
	}

	/**
	 * @param msec
	 *            time to wait for a reply, in milliseconds
	 */
	public void setTimeout(int msec) {
		timeout = msec;
		packetType.setTimeout(msec);
	}

	/**
	 * @return microseconds from sending the last request to its reply
	 */
	public long getResponseTime() {
		return responseTime;
	}

	public Connection getConnection() {
		return connection;
	}

	public Tracer getTracer() {
		return tracer;
	}

	/**
	 * Send a request and wait for its reply.
	 * 
	 * @return the reply, or for a broadcast the reply the slaves would give
	 * @throws ModbusException
	 *             for an error reply (a response exception), or code 11 (not
	 *             a response) when no valid reply came after all retries
	 */
	public ModbusResponse handleRequest(ModbusRequest req)
			throws ModbusException, InterruptedException, IOException {
		synchronized (connection) {
			for (int attempt = 0;; attempt++) {
				if (!packetType.hasTransactionIds()) {
					// Input left over, such as a late reply to an earlier request,
					// would be taken for the reply to this one
					byte[] bdata = connection.discardInput();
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
				req.traceSend(tracer);
				packetType.send(connection, tracer, req);
				long start = System.nanoTime();
				if (!req.getReplyExpected() && !alwaysRespond) {
					return req.broadcastResponse();
				}
				IOException error;
				try {
					ModbusResponse rsp = receive(req, start);
					responseTime = (System.nanoTime() - start) / 1000;
					if (rsp instanceof ModbusErrorResponse) {
						throw new ModbusException(rsp);
					}
					return rsp;
				} catch (InterruptedIOException ex) {
					error = ex;
				} catch (RecoverableIOException ex) {
					error = ex;
				}
				if (attempt >= retries) {
					throw new ModbusException(
							Modbus.ERROR_TARGET_FAILED_TO_RESPOND, null,
							Exceptions.getMessage(error), false);
				}
			}
		}
	}

	/**
	 * Receive until the reply to the request arrives; other messages are
	 * traced and dropped. Gives up with a time-out once the reply timeout has
	 * passed since the request was sent.
	 */
	private ModbusResponse receive(ModbusRequest req, long start)
			throws IOException, InterruptedException {
		while (true) {
			ModbusMessage msg = packetType.receive(connection, tracer, false,
					reporter);
			msg.traceReceive(tracer);
			boolean matches = msg.getSlaveId() == req.getSlaveId()
					&& (msg.getFunctionCode() & 0x7F) == req.getFunctionCode()
					&& (!packetType.hasTransactionIds()
							|| msg.getTransId() == req.getTransId());
			if (matches) {
				return (ModbusResponse) msg;
			}
			ModbusMessage.traceDiscard(tracer, "S401", "Unexpected");
			if (System.nanoTime() - start >= timeout * 1000000L) {
				throw new HInterruptedIOException("I120", "Timed out");
			}
		}
	}
}
