package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Reporter;

/** A communications channel between a Modbus client (or master) and server (or
 * slave).
 * 
 * <p> This class is deprecated.
 * 
 * <p> Receiving and sending are synchronized on the connection.
 */
@Deprecated
public class ModbusChannel {
	private final Connection connection;
	private final PacketType packetType;
	private Tracer tracer;
	private boolean alwaysRespond;
	private final Reporter reporter;
	
	/** Creates a channel based on the given connection.
	 * @param connection	The connection to use.
	 * @param packetType	The packet type.
	 * @param alwaysRespond	Whether to avoid suppressing responses to
	 * broadcast requests and exceptions 10/11.
	 * @param reporter	A {@link Reporter} for event logging.
	 */
	public ModbusChannel(Connection connection, PacketType packetType,
			boolean alwaysRespond, Reporter reporter) {
		this.connection = connection;
		this.packetType = packetType;
		this.alwaysRespond = alwaysRespond;
		this.reporter = reporter;
	}
	
	/** Sets the tracer associated with this channel.
	 * @param tracer	The new tracer.
	 */
	public void setTracer(Tracer tracer) {
		this.tracer = tracer;
	}
	
	/** Receives a {@link ModbusRequest} from the channel.
	 * 
	 * @return	The request.
	 * @throws InterruptedException if the current thread is
	 *     {@linkplain Thread#interrupt() interrupted}.
	 * @throws IOException if the connection is not open, or some invalid data
	 *     is found.
	 * @throws InterruptedIOException if the connection has a timeout enabled
	 *     and no message is received within this time.
	 */
	public ModbusRequest receiveRequest()
	throws InterruptedException, IOException, InterruptedIOException {
		// Locking on the connection serialises this with send and with any other code that locks
		// the same connection. Without it, a request could be read while a response is half
		// written.
		synchronized(connection) {
			ModbusMessage request = packetType.receive(
					connection, tracer, true, reporter);
			// Tracing happens only after a whole message has been received. A failed receive
			// throws before anything is traced.
			request.traceReceive(tracer);
			// If packetType.receive returns a message that is not a ModbusRequest, this cast
			// throws ClassCastException.
			return (ModbusRequest)request;
		}
	}
	
	/** Sends a response to the channel.
	 * @param response	The response to send.
	 * @throws InterruptedException if the current thread is
	 *   {@linkplain Thread#interrupt() interrupted}.
	 * @throws IOException	If the connection is not open, or some invalid
	 *   data is found.
	 */
	public void send(ModbusResponse response) throws InterruptedException,
			IOException {
		synchronized(connection) {
			// Pending input is discarded only for packet types without transaction IDs. Any
			// leftover bytes are traced and reported as warning S401 before the response goes out.
			if (!packetType.hasTransactionIds()) {
				byte[] discarded = connection.discardInput();
				if(discarded != null) {
					String helpId = "S401";
					String explanation = "Unexpected";
					ModbusMessage.traceDiscard(tracer, helpId, explanation,
							discarded, 0, discarded.length);
					if (reporter != null)
						reporter.warning(helpId, "Invalid data received: " +
								explanation);
				}
			}
			// When alwaysRespond is false, two kinds of response are suppressed: every response to
			// slave ID 0 (broadcast), and error responses carrying exception 10 or 11.
			if (!alwaysRespond) {
				if (response.getSlaveId() == 0) {
					if (response instanceof ModbusErrorResponse) {
						// Exception 11 is not traced for broadcast requests
						ModbusErrorResponse errorResponse =
							(ModbusErrorResponse)response;
						// On a broadcast, other error explanations are still traced before the
						// "not sent" note.
						if (errorResponse.getErrorCode() !=
								Modbus.ERROR_TARGET_FAILED_TO_RESPOND)
							errorResponse.traceExplanation(tracer);
					}
					ModbusMessage.traceExplanation(tracer, "S402",
							"Response not sent: Request was broadcast");
					return;
				}
				if (response instanceof ModbusErrorResponse) {
					ModbusErrorResponse errorResponse =
						(ModbusErrorResponse)response;
					int code = errorResponse.getErrorCode();
					if (code == Modbus.ERROR_PATH_UNAVAILABLE ||
							code == Modbus.ERROR_TARGET_FAILED_TO_RESPOND) {
						errorResponse.traceExplanation(tracer);
						ModbusMessage.traceExplanation(tracer, "S403",
								"Response not sent: Exception 10/11");
						return;
					}
				}
			}
			// The response is traced before it is written. The trace therefore shows it even if
			// packetType.send throws.
			response.traceSend(tracer);
			packetType.send(connection, tracer, response);
		}
	}
}
