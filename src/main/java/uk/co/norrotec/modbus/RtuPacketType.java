/*
 * Frames Modbus messages for serial RTU links. send packs slave ID, function code, data and a
 * CRC-16 into one frame and writes it. receive appends the bytes from successive timed reads and
 * tries to decode them into a request or response. RTU frames carry no length field, so a frame is
 * taken as complete only when a decode succeeds or a gap longer than the end-of-message timeout
 * arrives. pack and unpack both use calculateCrc over the address and PDU bytes. Decode failures
 * travel as the private FormatException, so receive can keep waiting for more bytes.
 */
package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.HEOFException;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.Reporter;

/**
 * ModbusMessage Protocol Data Unit formatting for Serial Modbus (RTU mode)
 */
public class RtuPacketType implements PacketType {

    /**
     * Checked exception passed only from unpack to receive. It carries a help ID with the message,
     * so receive can record why a candidate frame failed and report it under that ID if no later
     * decode succeeds.
     */
    private class FormatException extends Exception {
        private final String helpId;

        FormatException(String helpId, String message) {
            super(message);
            this.helpId = helpId;
        }

        String getHelpId() {
            return helpId;
        }
    }

    /**
     * Milliseconds to wait for the first byte of a message. It is volatile, so a value set from
     * another thread is used by the next read.
     */
    private volatile int preTimeout = 1000;
    /**
     * Milliseconds of silence after which the bytes received so far are treated as a complete
     * frame.
     */
    private volatile int eomTimeout = 100;
    /**
     * Largest PDU (function code plus data) that receive accepts. A frame longer than this plus 3
     * bytes is rejected.
     */
    private int maxPdu = 65534;
    private boolean allowLongMessages = false;

    public void setMaxPdu(int maxPdu) {
        // The bounds are checked only when assertions are enabled; otherwise any value is stored.
        assert (maxPdu >= 20) && (maxPdu <= 65534) : maxPdu;
        this.maxPdu = maxPdu;
    }

    /**
     * Set whether long messages are allowed when checking the size of
     * received messages.
     */
    public void setAllowLongMessages(boolean allowLongMessages) {
        // The flag is only passed to checkSize in unpack, so it affects only which decoded
        // messages are rejected.
        this.allowLongMessages = allowLongMessages;
    }

    /**
     * Send a Modbus request or response over the given communications
     * connection.
     *
     * @param connection
     *            Connection to which the message should be sent
     * @param tracer
     *            Object to receive trace messages, or null if tracing disabled
     * @param message
     *            Message to be sent
     * @throws IOException
     *             if the connection is null or the send fails
     * @throws InterruptedException
     *             if interrupted while sending
     */
    public void send(Connection connection, Tracer tracer, ModbusMessage message)
            throws IOException, InterruptedException {
        // A null connection is reported as end-of-file, so callers handle it like a closed link.
        if (connection == null) {
            throw new HEOFException("I100", "Connection closed");
        }
        byte[] frame = pack(message);
        connection.write(frame, 0, frame.length);
        if (tracer != null) {
            // The trace follows the write, so a failed write leaves no outbound trace.
            tracer.traceRaw(">", frame, 0, frame.length);
        }
    }

    /**
     * Receive a Modbus message on the given communications connection.
     *
     * @param connection
     *            Connection from which the message should be received
     * @param tracer
     *            Object to receive trace messages, or null if tracing disabled
     * @param request
     *            if true, receiving a request; if false, receiving a response
     * @param reporter
     *            used to report invalid input received on the connection
     * @return the received message
     * @throws InterruptedIOException
     *             when no data received within the specified timeout period
     * @throws IOException
     *             if the read fails or invalid data is received
     * @throws InterruptedException
     *             if interrupted while receiving
     */
    public ModbusMessage receive(
        Connection connection,
        Tracer tracer,
        boolean request,
        Reporter reporter)
            throws InterruptedIOException, IOException, InterruptedException {
        // The buffer is one byte larger than the largest accepted frame. Filling it completely
        // ends receive with a too-long error.
        byte[] buffer = new byte[65537];
        // posn[k] is the buffer offset where the k-th read began, so posn[numSegs] is the total
        // number of bytes received. Every read returns at least one byte, which keeps numSegs
        // below the array length.
        int[] posn = new int[buffer.length];
        // errMsg[k-1] and errHelpId[k-1] hold why the whole buffer failed to decode when it held k
        // segments. They are reported if the bytes up to posn[k] end up discarded.
        String[] errMsg = new String[buffer.length];
        String[] errHelpId = new String[buffer.length];
        int numSegs = 0; // Number of segments currently received
        posn[0] = 0;
        for (;;) { // loop till valid message, timeout or error
            assert numSegs < posn.length;
            assert posn[numSegs] >= numSegs;
            if (posn[numSegs] >= buffer.length) {
                // This point is reachable only after at least one read, because posn[0] is zero.
                assert numSegs != 0;
                errMsg[numSegs - 1] =
                    "Message too long (> " + buffer.length + " bytes)";
                errHelpId[numSegs - 1] = "S503";
                break; // from loop
            }
            int len;
            try {
                // The first read waits preTimeout for a message to start. Later reads wait only
                // eomTimeout, so a pause longer than that marks the end of the frame.
                len =
                    connection.read(buffer,
                        posn[numSegs],
                        buffer.length - posn[numSegs],
                        numSegs == 0 ? preTimeout : eomTimeout,
                        numSegs == 0);
                if (tracer != null) {
                    tracer.traceRaw("<", buffer, posn[numSegs], len);
                }
                assert len > 0;
            } catch (InterruptedIOException e) {
                // A timeout with nothing received is passed to the caller as "no message". After
                // some data has arrived, it means the frame ended without decoding, so the loop
                // exits and reports the last recorded error.
                if (numSegs == 0) {
                    throw e;
                } else {
                    break; // from loop
                }
            } catch (RecoverableIOException e) {
                String helpId = e.getHelpId();
                String message = e.getMessage();
                // Other recoverable read errors are traced (with the bytes so far, if any),
                // reported and rethrown, which abandons the partial frame.
                if (numSegs != 0) {
                    ModbusMessage.traceDiscard(tracer,
                        helpId,
                        message,
                        buffer,
                        0,
                        posn[numSegs]);
                } else {
                    ModbusMessage.traceError(tracer, helpId, message);
                }
                if (reporter != null) {
                    reporter.warning(helpId, "Invalid data received: "
                        + message);
                }
                throw e;
            }

            assert len > 0;
            assert (numSegs + 1) < posn.length;
            // Records where the next read will append. Example: reads of 3 and then 5 bytes give
            // posn = {0, 3, 8} and numSegs = 2.
            posn[numSegs + 1] = posn[numSegs] + len;
            numSegs++;
            assert numSegs < posn.length;
            assert posn[numSegs] >= numSegs;

            // Check whether message is too big
            if ((posn[numSegs] - 3) > maxPdu) {
                // Subtracting the slave ID and the two CRC bytes leaves the PDU size, so an 8-byte
                // frame has a 5-byte PDU. Oversize input is rejected at once rather than waiting
                // for the gap.
                String errText =
                    "PDU size ("
                        + (posn[numSegs] - 3)
                        + " bytes) exceeds maximum ("
                        + maxPdu
                        + " bytes)";
                ModbusMessage.traceDiscard(tracer,
                    "S504",
                    errText,
                    buffer,
                    0,
                    posn[numSegs]);
                if (reporter != null) {
                    reporter.warning("S504", "Invalid data received: " + errText);
                }
                throw new RecoverableIOException("S504", errText);
            }

            // Try to decode a message starting at each segment boundary
            for (int i = 0; i < numSegs; i++) {
                // Boundaries are tried from the oldest first, so the earliest start that decodes
                // wins. This lets leading garbage, such as the tail of an earlier frame, be
                // skipped: if the bytes from posn[i] to the end decode, everything before posn[i]
                // is discarded.
                try {
                    ModbusMessage message =
                        unpack(buffer, posn[i], posn[numSegs] - posn[i],
                            request);
                    if (i != 0) {
                        // The bytes before posn[i] are dropped and reported with the error
                        // recorded when the buffer held exactly i segments.
                        ModbusMessage.traceDiscard(tracer,
                            errHelpId[i - 1],
                            errMsg[i - 1],
                            buffer,
                            0,
                            posn[i]);
                        if (reporter != null) {
                            reporter.warning(errHelpId[i - 1], "Invalid data received: "
                                + errMsg[i - 1]);
                        }
                    }
                    return message;
                } catch (FormatException e) {
                    // Only failures of the whole buffer are recorded; failures from later
                    // boundaries are ignored.
                    if (i == 0) { // remember errors on first segment
                        errMsg[numSegs - 1] = e.getMessage();
                        errHelpId[numSegs - 1] = e.getHelpId();
                    }
                }
            }
        }
        if (numSegs != 0) {
            // This is reached only after a timeout with data or an overflow, so numSegs is at
            // least 1. The error stored for the final segment count is the one reported.
            ModbusMessage.traceDiscard(tracer,
                errHelpId[numSegs - 1],
                errMsg[numSegs - 1],
                buffer,
                0,
                posn[numSegs]);
            if (reporter != null) {
                reporter.warning(errHelpId[numSegs - 1],
                    "Invalid data received: " + errMsg[numSegs - 1]);
            }
        }
        throw new RecoverableIOException(errHelpId[numSegs - 1],
            errMsg[numSegs - 1]);
    }

    public boolean hasTransactionIds() {
        // RTU frames have no transaction ID, which is why unpack builds every message with -1.
        return false;
    }

    /**
     * Sets the wait for the first byte of a message (preTimeout), not the end-of-message gap.
     */
    public void setTimeout(int preTimeout) {
        this.preTimeout = preTimeout;
    }

    public void setEomTimeout(int eomTimeout) {
        this.eomTimeout = eomTimeout;
    }

    // When doing the CRC:
    // - Start at address
    // - Don't include CRC bytes

    /**
     * Convert a Modbus message into a byte array. The returned array contains
     * the RTU frame: slave ID, function code, data and CRC.
     *
     * @param message
     *            The Modbus message to be converted
     * @return the message in RTU frame format
     */
    private byte[] pack(ModbusMessage message) {
        byte[] data = message.getData();
        byte[] frame = new byte[data.length + 4];
        // The slave ID and function code are cut to their low 8 bits.
        frame[0] = (byte) message.getSlaveId();
        frame[1] = (byte) message.getFunctionCode();
        System.arraycopy(data, 0, frame, 2, data.length);
        // The CRC covers the slave ID, function code and data but not itself. Example: 3 data
        // bytes give a 7-byte frame; the CRC spans bytes 0 to 4 and is stored low byte first at 5
        // and 6.
        int crc = calculateCrc(frame, 0, data.length + 2);
        frame[data.length + 2] = (byte) crc;
        frame[data.length + 3] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * Convert a Modbus RTU frame to a Modbus message object. At the start and
     * end of the frame, there is the address and the CRC. This method checks
     * that the CRC took the address and data into account, not data alone.
     *
     * @param buffer
     *            Byte array containing the Modbus RTU frame
     * @param posn
     *            Start position of the message within the buffer
     * @param length
     *            Length in bytes including the address and CRC
     * @param request
     *            If true, the returned message will be a request, otherwise it
     *            will be a response
     */
    private ModbusMessage unpack(byte[] buffer, int posn, int length,
        boolean request) throws FormatException {
        // The shortest possible frame is slave ID, function code and the two CRC bytes.
        if (length < 4) {
            throw new FormatException("S502", "Message too short ("
                + length
                + " bytes)");
        }
        // The CRC is secured on the address, etc., not just data
        int msgCrc =
            ((buffer[posn + length - 1] & 0xFF) << 8) | (buffer[posn
                + length
                - 2] & 0xFF);
        // The last two bytes hold the CRC low byte first, so the final byte is the high half. The
        // CRC must match one computed over every byte before them.
        if (msgCrc != calculateCrc(buffer, posn, length - 2)) {
            throw new FormatException("S501", "Invalid CRC");
        }
        int slaveId = buffer[posn] & 0xFF;
        int functionCode = buffer[posn + 1] & 0xFF;

        MessageBuilder builder = new MessageBuilder();
        // The message data excludes the slave ID, function code and CRC, leaving length - 4 bytes.
        builder.addData(buffer, posn + 2, length - 4);
        ModbusMessage message;
        if (request) {
            message =
                new ModbusRequest(slaveId,
                    functionCode,
                    -1,
                    builder.getData());
        } else if (((functionCode & 0x80) != 0) && (length > 4)) {
            // A response whose function code has the top bit set and at least one data byte is an
            // exception response, and its first data byte is taken as the exception code. A bare
            // 4-byte frame with that bit set falls through to an ordinary response.
            message =
                new ModbusErrorResponse(slaveId,
                    functionCode,
                    -1,
                    buffer[posn + 2] & 0xFF);
        } else {
            message =
                new ModbusResponse(slaveId,
                    functionCode,
                    -1,
                    builder.getData());
        }
        try {
            // A failed size check becomes a FormatException, so receive treats it like a bad CRC
            // and keeps waiting for more bytes.
            message.checkSize(allowLongMessages);
            return message;
        } catch (ModbusException e) {
            throw new FormatException(e.getHelpId(), e.getExplanation());
        }
    }

    /**
     * Calculate the CRC for a sequence of bytes, using the algorithm defined
     * for Modbus RTU.
     *
     * @param buffer
     *            Array holding byte sequence
     * @param posn
     *            Position in the array of the first byte
     * @param length
     *            Length of the byte sequence
     * @return the CRC of the byte sequence
     */
    private int calculateCrc(byte[] buffer, int posn, int length) {
        // Modbus CRC-16: start at 0xFFFF and XOR in each byte. Then shift right eight times,
        // XORing 0xA001 whenever a 1 bit drops off the low end. The result fits in 16 bits, and
        // callers split it low byte first.
        int crc = 0xFFFF;

        while (length-- > 0) {
            crc ^= buffer[posn++] & 0xff;
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }

    /**
     * RTU framing relies on timing, not a delimiter, so the value is returned unchanged and not
     * stored.
     */
    public int setDelimiter(int delimiter) {
        // ignore
        return delimiter;
    }

}
