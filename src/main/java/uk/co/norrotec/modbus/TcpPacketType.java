/*
 * Frames Modbus messages for TCP. Each frame starts with an 8-byte header of transaction ID,
 * protocol ID (zero), length, slave ID and function code, all big-endian, followed by the data.
 * send builds the header from the message and writes the frame in one call. receive first reads
 * the fixed header through the private read helper and checks the protocol ID and length. It then
 * reads exactly the number of data bytes the length field announces, so no timing gap is needed to
 * find frame boundaries. Invalid input is traced, reported and thrown as RecoverableIOException
 * with a help ID.
 */
package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.Reporter;

/**
 * ModbusMessage Protocol Data Unit formatting for Modbus TCP mode.
 */
public class TcpPacketType implements PacketType {

    private volatile int timeout = 1000;
    /**
     * Longest pause allowed between reads once a message has started. Exceeding it means the
     * message is incomplete.
     */
    private volatile int eomTimeout = 10;
    /**
     * Largest PDU accepted by receive, compared against the data length plus one for the function
     * code.
     */
    private int maxPdu = 0xFFFE;

    public void setMaxPdu(int maxPdu) {
        this.maxPdu = maxPdu;
    }

    /**
     * Long messages are not checked in TCP mode, so this setting is ignored.
     */
    public void setAllowLongMessages(boolean allowLongMessages) {
        // ignore
    }

    // Data is not encoded
    public void send(Connection connection, Tracer tracer, ModbusMessage message)
            throws IOException, InterruptedException {
        byte[] data = message.getData();
        byte[] frame = new byte[data.length + 8];

        // Only the low 16 bits of the transaction ID are sent, high byte first.
        int transId = message.getTransId();
        frame[0] = (byte) (transId >> 8);
        frame[1] = (byte) transId;

        // Protocol identifier, always 0
        frame[2] = 0;
        frame[3] = 0;

        // Length of message includes 1 byte slave ID and 1 byte function code
        int dataLen = data.length + 2;
        assert dataLen <= 0xFFFF : dataLen;
        // The length field counts the slave ID and function code as well as the data. Example: 4
        // data bytes give a 12-byte frame with a length field of 6.
        frame[4] = (byte) (dataLen >> 8);
        frame[5] = (byte) dataLen;

        frame[6] = (byte) message.getSlaveId();
        frame[7] = (byte) message.getFunctionCode();
        System.arraycopy(data, 0, frame, 8, data.length);
        connection.write(frame, 0, frame.length);

        // The trace follows the write, so a failed write leaves no outbound trace.
        if (tracer != null) {
            tracer.traceRaw(">", frame, 0, frame.length);
        }
    }

    /**
     * Fill a buffer with data, reading repeatedly until it is full.
     *
     * @param connection
     *            Connection from which the message should be received
     * @param buffer
     *            Buffer to fill
     * @param posn
     *            Position in the buffer at which to start filling
     * @param first
     *            Whether this is the first read of the message
     */
    private void read(
        Connection connection,
        Tracer tracer,
        byte[] buffer,
        int posn,
        boolean first,
        Reporter reporter)
            throws IOException, InterruptedException {
        // The buffer is filled from posn to its end. A single read may return fewer bytes than
        // asked, so the loop advances posn and shrinks len until nothing is left.
        int len = buffer.length - posn;
        boolean firstRead = first;
        while (len > 0) {
            try {
                // Only the first read of a message uses the longer timeout; every later read in
                // the loop uses eomTimeout.
                int done =
                    connection.read(buffer,
                        posn,
                        len,
                        firstRead ? timeout : eomTimeout,
                        firstRead);
                posn += done;
                len -= done;
                firstRead = false;
            } catch (InterruptedIOException e) {
                // A timeout before any byte of the message is read is rethrown unchanged, meaning
                // no message arrived. A later timeout means the message stopped part way.
                if (firstRead) {
                    throw e;
                }
                if (tracer != null) {
                    tracer.traceRaw("<", buffer, 0, posn);
                }
                // When first is true, the header itself is incomplete (S605); otherwise the data
                // part is (S601). posn includes the header bytes, because the buffer holds the
                // whole frame.
                String errText =
                    first
                        ? "Incomplete message: only " + posn + " bytes"
                        : "Incomplete message: only "
                            + posn
                            + " bytes when expecting "
                            + buffer.length;
                String helpId = first ? "S605" : "S601";
                ModbusMessage.traceDiscard(tracer, helpId, errText, buffer, 0, posn); 
                if (reporter != null) {
                    reporter.warning(helpId, "Invalid data received: "
                        + errText);
                }
                throw new RecoverableIOException(helpId, errText);
            }
        }
    }

    /**
     * Receive a Modbus message on the given communications connection. The
     * method does not return until a message is fully received.
     *
     * @param connection
     *            Connection from which the message should be received
     * @param request
     *            If true, the returned message will be a request, otherwise it
     *            will be a response
     *
     * @return the received message
     *
     * @throws InterruptedIOException
     *             when no data received within the specified timeout period
     * @throws IOException
     *             if the read fails or invalid data is received
     * @throws InterruptedException
     *             if interrupted while receiving
     */

    // Data is not decoded, apart from checking protocol ID
    public ModbusMessage receive(
        Connection connection,
        Tracer tracer,
        boolean request,
        Reporter reporter)
            throws InterruptedIOException, IOException, InterruptedException {
        byte[] buffer = new byte[8];
        // The header is read with first set, so a silent connection reaches the caller as
        // InterruptedIOException.
        read(connection, tracer, buffer, 0, true, reporter);
        int transId = ((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF);
        int protoId = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
        int msgLen = ((buffer[4] & 0xFF) << 8) | (buffer[5] & 0xFF);
        int slaveId = buffer[6] & 0xFF;
        int functionCode = buffer[7] & 0xFF;
        // A non-zero protocol ID means the input is not Modbus TCP. The header is discarded and
        // the rest of the frame is left unread.
        if (protoId != 0) {
            if (tracer != null) {
                tracer.traceRaw("<", buffer, 0, buffer.length);
            }
            String errText = "Incorrect protocol identifier: " + protoId;
            ModbusMessage.traceDiscard(tracer, "S602", errText, buffer, 0, buffer.length); 
            if (reporter != null) {
                reporter.warning("S602", "Invalid data received: " + errText);
            }
            throw new RecoverableIOException("S602", errText);
        }

        // The length field counts the slave ID and function code, so a value under 2 cannot
        // describe a valid frame.
        if (msgLen < 2) {
            if (tracer != null) {
                tracer.traceRaw("<", buffer, 0, buffer.length);
            }
            String errText = "Length (" + msgLen + ") too small";
            ModbusMessage.traceDiscard(tracer, "S603", errText, buffer, 0, buffer.length); 
            if (reporter != null) {
                reporter.warning("S603", "Invalid data received: " + errText);
            }
            throw new RecoverableIOException("S603", errText);
        }

        // Allocate complete buffer, including MBAP
        msgLen -= 2; // allow for slave ID and function code
        // msgLen now counts data bytes only. The new buffer keeps the header at offsets 0 to 7 so
        // the trace shows the whole frame. Example: a length field of 6 gives 4 data bytes and a
        // 12-byte buffer.
        byte[] msgBuffer = new byte[msgLen + buffer.length];
        System.arraycopy(buffer, 0, msgBuffer, 0, buffer.length);
        // A frame holding only the slave ID and function code needs no further read.
        if (msgLen > 0) {
            read(connection, tracer, msgBuffer, buffer.length, false, reporter);
        }

        // The complete frame is traced once here; the header errors above trace only the 8 header
        // bytes.
        if (tracer != null) {
            tracer.traceRaw("<", msgBuffer, 0, msgLen + buffer.length);
        }

        // PDU size is the data length plus the function code
        if (msgLen + 1 > maxPdu) {
            // PDU size is msgLen + 1. The check runs after the whole frame has been read, so the
            // next read starts at the following header.
            String errText =
                "PDU size ("
                    + (msgLen + 1)
                    + " bytes) exceeds maximum ("
                    + maxPdu
                    + " bytes)";
            ModbusMessage.traceDiscard(tracer,
                "S604",
                errText,
                msgBuffer,
                0,
                msgLen + buffer.length);
            if (reporter != null) {
                reporter.warning("S604", "Invalid data received: " + errText);
            }
            throw new RecoverableIOException("S604", errText);
        }

        MessageBuilder builder = new MessageBuilder();
        builder.addData(msgBuffer, buffer.length, msgLen);
        if (request) {
            return new ModbusRequest(slaveId,
                functionCode,
                transId,
                builder.getData());
        } else if (((functionCode & 0x80) != 0) && (msgLen > 0)) {
            // A frame with the top bit of the function code set and at least one data byte is an
            // exception response. msgBuffer[8] is its first data byte, the exception code.
            return new ModbusErrorResponse(slaveId,
                functionCode,
                transId,
                msgBuffer[8] & 0xFF);
        } else {
            return new ModbusResponse(slaveId,
                functionCode,
                transId,
                builder.getData());
        }
    }

    public boolean hasTransactionIds() {
        // The transaction ID from each header is passed into the received message.
        return true;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public void setEomTimeout (int eomTimeout) {
        this.eomTimeout = eomTimeout;
    }

    /**
     * TCP frames are delimited by the length field, so the value is returned unchanged and not
     * stored.
     */
    public int setDelimiter (int delimiter) {
        // ignore
        return delimiter;
    }

}
