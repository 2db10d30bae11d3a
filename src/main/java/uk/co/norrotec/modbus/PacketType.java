package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.util.Reporter;

/**
 * An interface which represents the differences between TCP and RTU Modbus
 * packets.
 */
public interface PacketType {
	/**
	 * Send a message to the output stream.
	 * 
	 * @param conn
	 *            the connection to use for transmitting the message
	 * @param tracer
	 *            the tracer to use for extra tracing output, or null to
	 *            suppress such output
	 * @param msg
	 *            the message to be sent
	 * @throws IOException
	 *             for I/O errors
	 * @throws InterruptedException
	 *             if thread execution is interrupted
	 */
	public void send(Connection conn, Tracer tracer, ModbusMessage msg)
			throws IOException, InterruptedException;

	/**
	 * Receive a complete message from the stream.
	 * 
	 * @param conn
	 *            the connection to use for receiving the message
	 * @param tracer
	 *            the tracer to use for extra tracing output, or null to
	 *            suppress such output
	 * @param isRequest
	 *            true if requests are expected, false if responses are expected
	 * @param reporter
	 *            reporter object (can be null)
	 * @return the message just received
	 * @throws InterruptedIOException
	 *             if interrupted while waiting for the complete incoming
	 *             message
	 * @throws IOException
	 *             for I/O errors
	 * @throws InterruptedException
	 *             if the thread execution is interrupted while waiting for data
	 */
	public ModbusMessage receive(Connection conn, Tracer tracer,
			boolean isRequest, Reporter reporter)
			throws InterruptedIOException, IOException, InterruptedException;

	/**
	 * Indicate whether TCP- or RTU- style packets are transmitted.
	 * 
	 * @return true for TCP
	 */
	public boolean hasTransactionIds();

	/**
	 * Set the timeout for receiving a packet.
	 * 
	 * @param msec
	 *            timeout in milliseconds
	 */
	public void setTimeout(int msec);

	/**
	 * Set the timeout for detecting end of received packet.
	 * 
	 * @param msec
	 *            timeout in milliseconds
	 */
	public void setEomTimeout(int msec);

	/**
	 * 
	 * @return new EOM character
	 */
	public int setDelimiter(int delimiter);

	/**
	 * Set maximum generated PDU size.
	 * 
	 * @param size
	 *            maximum PDU size (for received data, see
	 *            {@link #setAllowLongMessages(boolean)})
	 */
	public void setMaxPdu(int size);

	/**
	 * Set whether or not messages longer than the allowed maximum PDU size are
	 * acceptable.
	 * 
	 * @param enable
	 *            true to allow long messages
	 */
	public void setAllowLongMessages(boolean enable);
}
