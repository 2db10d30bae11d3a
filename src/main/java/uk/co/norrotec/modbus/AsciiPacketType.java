package uk.co.norrotec.modbus;

import java.io.IOException;
import java.io.InterruptedIOException;

import uk.co.norrotec.io.Connection;
import uk.co.norrotec.io.RecoverableIOException;
import uk.co.norrotec.util.Reporter;

/**
 * Handles message packets in Modbus ASCII mode.
 */
public class AsciiPacketType implements PacketType {

    /** End-of-message delimiter. */
    private int delimiter = '\n';

    /** Old end-of-message delimiter. */
    private int oldDelimiter = '\n';

    /** Timeout in milliseconds for start of message. */
    private volatile int preTimeout = 1000;

    /**
     * Timeout in milliseconds for each read after the first one of a message.
     */
    private volatile int eomTimeout = 100;

    /** Maximum PDU size. */
    private int maxPdu = 65534;

    /**
     * Creates an ASCII packet handler.
     */
    public AsciiPacketType() {
        // nothing to do
    }

    @Override
    public void setMaxPdu(int d) {
        // Checked only when assertions are enabled. The upper bound matches the receive buffer
        // size.
        assert d >= 20 && d <= 65534 : d;
        maxPdu = d;
    }

    @Override
    public void setAllowLongMessages(boolean a) {
        // ignored
    }

    @Override
    public void send(Connection connection, Tracer tracer, ModbusMessage message)
            throws IOException, InterruptedException {
        byte[] data;
        byte[] packet;
        int i;
        int j;
        int checksum;

        data = message.getData();
        // Frame length is 2n + 9 for n data bytes: ':' (1), slave ID (2), function code (2), two
        // hex characters per data byte, LRC (2), CR (1) and delimiter (1). For example, 4 data
        // bytes give 17 bytes.
        packet = new byte[data.length * 2 + 9];
        i = 0;
        checksum = 0;
        packet[i++] = ':';
        // writeHex returns the unsigned byte value, so checksum accumulates the plain byte sum of
        // slave ID, function code and data.
        checksum += writeHex((byte) message.getSlaveId(), packet, i);
        i += 2;
        checksum += writeHex((byte) message.getFunctionCode(), packet, i);
        i += 2;
        for (j = 0; j < data.length; j++) {
            checksum += writeHex(data[j], packet, i);
            i += 2;
        }
        // The LRC is the two's-complement negation of the byte sum, cut to 8 bits by the cast. For
        // example, a sum of 0x1F4 gives 0x0C. Adding the LRC to the sum then gives 0 modulo 256,
        // which is what receive checks.
        writeHex((byte) (-checksum), packet, i);
        i += 2;
        packet[i++] = '\r';
        packet[i++] = (byte) delimiter;
        connection.write(packet, 0, packet.length);
        if (tracer != null) {
            tracer.traceRaw(">", packet, 0, packet.length);
        }
    }

    /** States for Modbus ASCII receive state machines. */
    private enum State {
        /** Looking for start of message. */
        start,
        /** Reading body of message. */
        inBody,
        /** Waiting for delimiter after CR. */
        crRead,
        /** All done. */
        done,
    }

    @Override
    public ModbusMessage receive(Connection connection, Tracer tracer, boolean isRequest,
            Reporter reporter) throws InterruptedIOException, IOException, InterruptedException {
        // Sized for the largest frame allowed by maxPdu 65534: 65533 data bytes as 131066 hex
        // characters, plus 9 framing bytes, gives 131075.
        byte[] buffer = new byte[131075];
        int length = 0;
        int i;
        int checksum;
        int slaveId;
        int functionCode;
        byte[] pdu;
        ModbusMessage message;
        int nextByte;
        State state = State.start;
        boolean isInitialRead = true;

        // Read until message complete
        while (state != State.done) {

            // Check for buffer overflow and discard message
            if (length == buffer.length) {
                if (tracer != null) {
                    tracer.traceRaw("<", buffer, 0, length);
                }
                String s = state == State.start ? "No ':' at start of message" : "Message too long (> "
                        + buffer.length + " bytes)";
                String helpId = state == State.start ? "S301" : "S309";
                ModbusMessage.traceDiscard(tracer, helpId, s, buffer, 0, length);
                if (reporter != null) {
                    reporter.warning(helpId, "Invalid data received: " + s);
                }
                length = 0;
                state = State.start;
            }

            // Read byte into end of buffer
            try {
                // Only the first byte waits the longer preTimeout for a message to start. Every
                // later byte uses eomTimeout, so a gap inside a frame ends it. The flag is cleared
                // only after a read succeeds.
                connection.read(buffer, length, 1, isInitialRead ? preTimeout : eomTimeout,
                        isInitialRead);
                isInitialRead = false;
            } catch (InterruptedIOException e) {

                // Tidy up - discard bytes in buffer and create new exception
                if (length != 0) {
                    if (tracer != null) {
                        tracer.traceRaw("<", buffer, 0, length);
                    }
                    String s = state == State.start ? "No ':' at start of message" : "Incomplete message";
                    ModbusMessage.traceDiscard(tracer, "S301", s, buffer, 0, length);
                    if (reporter != null) {
                        reporter.warning("S301", "Invalid data received: " + s);
                    }
                    throw new RecoverableIOException("S301", s);
                }
                throw e;
            } catch (RecoverableIOException e) {
                String helpId = e.getHelpId();
                String s = e.getMessage();
                if (length != 0) {
                    if (tracer != null) {
                        tracer.traceRaw("<", buffer, 0, length);
                    }
                    ModbusMessage.traceDiscard(tracer, helpId, s, buffer, 0, length);
                } else {
                    ModbusMessage.traceError(tracer, helpId, s);
                }
                if (reporter != null) {
                    reporter.warning(helpId, "Invalid data received: " + s);
                }
                throw e;
            }

            // Got byte
            nextByte = buffer[length++] & 0xff;

            // Adjust what to do according to state
            switch (state) {

            case start:

                // Look for ':' to start new message
                if (nextByte == ':') {
                    // Junk before ':' is dropped and the ':' is moved to buffer[0]. Parsing below
                    // relies on the frame starting at index 0 with hex from index 1.
                    if (length > 1) {
                        if (tracer != null) {
                            tracer.traceRaw("<", buffer, 0, length - 1);
                        }
                        String s = "No ':' at start of message";
                        ModbusMessage.traceDiscard(tracer, "S301", s, buffer, 0, length - 1);
                        if (reporter != null) {
                            reporter.warning("S301", "Invalid data received: " + s);
                        }
                        buffer[0] = (byte) nextByte;
                        length = 1;
                    }
                    state = State.inBody;
                }
                break;

            case inBody:

                // Look for end of message (CR)
                if (nextByte == '\r') {
                    state = State.crRead;
                    break;
                }

                // Failing that, look for start of new message
                if (nextByte == ':') {
                    if (tracer != null) {
                        tracer.traceRaw("<", buffer, 0, length - 1);
                    }
                    String s = "':' in middle of message";
                    ModbusMessage.traceDiscard(tracer, "S302", s, buffer, 0, length - 1);
                    if (reporter != null) {
                        reporter.warning("S302", "Invalid data received: " + s);
                    }
                    // buffer[0] already holds ':', so length 1 restarts the frame as if the ':'
                    // just read were its start.
                    length = 1;
                }
                break;

            case crRead:

                // Look for delimiter
                if (nextByte == delimiter || nextByte == oldDelimiter) {
                    if (tracer != null) {
                        tracer.traceRaw("<", buffer, 0, length);
                    }
                    state = State.done;
                    break;
                }

                // Failing that, look for ':' to start new message
                if (nextByte == ':') {
                    if (tracer != null) {
                        tracer.traceRaw("<", buffer, 0, length - 1);
                    }
                    String s = "':' in middle of message";
                    ModbusMessage.traceDiscard(tracer, "S302", s, buffer, 0, length - 1);
                    if (reporter != null) {
                        reporter.warning("S302", "Invalid data received: " + s);
                    }
                    length = 1;
                    state = State.inBody;
                } else {
                    // Any byte other than the delimiter or ':' after CR discards the whole frame
                    // and returns to hunting for ':'.
                    if (tracer != null) {
                        tracer.traceRaw("<", buffer, 0, length);
                    }
                    String s = "LF terminator missing";
                    ModbusMessage.traceDiscard(tracer, "S303", s, buffer, 0, length);
                    if (reporter != null) {
                        reporter.warning("S303", "Invalid data received: " + s);
                    }
                    length = 0;
                    state = State.start;
                }
                break;

            default:
                break;
            }
        }

        // Got whole message - check length
        if (length < 9) {
            String s = "Message too short (" + length + " bytes)";
            ModbusMessage.traceDiscard(tracer, "S304", s, buffer, 0, length);
            if (reporter != null) {
                reporter.warning("S304", "Invalid data received: " + s);
            }
            throw new RecoverableIOException("S304", s);
        }
        if ((length & 1) == 0) {
            String s = "Invalid message length (" + length + " bytes) - should be odd";
            ModbusMessage.traceDiscard(tracer, "S305", s, buffer, 0, length);
            if (reporter != null) {
                reporter.warning("S305", "Invalid data received: " + s);
            }
            throw new RecoverableIOException("S305", s);
        }

        // Check for non-hex characters
        for (i = 1; i < length - 2; i++) {
            if (Character.digit((char) buffer[i], 16) < 0) {
                String s = "Non-hex character in message";
                ModbusMessage.traceDiscard(tracer, "S306", s, buffer, 0, length);
                if (reporter != null) {
                    reporter.warning("S306", "Invalid data received: " + s);
                }
                throw new RecoverableIOException("S306", s);
            }
        }

        // Check checksum
        checksum = 0;
        i = 1;
        slaveId = hexToBin(buffer, i);
        checksum += slaveId;
        i += 2;
        functionCode = hexToBin(buffer, i);
        checksum += functionCode;
        i += 2;
        // Data bytes exclude slave ID, function code and LRC. For example, length 17 gives (17 -
        // 9) / 2 = 4.
        pdu = new byte[(length - 9) / 2];
        for (int j = 0; j < pdu.length; j++) {
            pdu[j] = (byte) hexToBin(buffer, i);
            // pdu[j] is signed, but adding a signed or an unsigned byte gives the same low 8 bits,
            // so the masked result below is unaffected.
            checksum += pdu[j];
            i += 2;
        }
        checksum += hexToBin(buffer, i);
        // With a correct LRC the sum including the LRC is 0 modulo 256.
        checksum = (-checksum) & 0xff;
        if (checksum != 0) {
            String s = "Invalid LRC";
            ModbusMessage.traceDiscard(tracer, "S307", s, buffer, 0, length);
            if (reporter != null) {
                reporter.warning("S307", "Invalid data received: " + s);
            }
            throw new RecoverableIOException("S307", s);
        }

        // Check against max PDU
        if (pdu.length + 1 > maxPdu) {
            String s = "PDU size (" + (pdu.length + 1) + " bytes) exceeds maximum (" + maxPdu
                    + " bytes)";
            ModbusMessage.traceDiscard(tracer, "S308", s, buffer, 0, length);
            if (reporter != null) {
                reporter.warning("S308", "Invalid data received: " + s);
            }
            throw new RecoverableIOException("S308", s);
        }

        // Make message from data
        if (isRequest) {
            message = new ModbusRequest(slaveId, functionCode, -1, pdu);
        } else if ((functionCode & 0x80) != 0 && pdu.length > 0) {
            message = new ModbusErrorResponse(slaveId, functionCode, -1, pdu[0] & 0xff);
        } else {
            message = new ModbusResponse(slaveId, functionCode, -1, pdu);
        }
        return message;
    }

    @Override
    public boolean hasTransactionIds() {
        return false;
    }

    @Override
    public void setTimeout(int i) {
        preTimeout = i;
    }

    @Override
    public void setEomTimeout(int i) {
        eomTimeout = i;
    }

    @Override
    public int setDelimiter(int i) {
        // The replaced delimiter stays accepted on receive until the next call; it is also
        // returned.
        oldDelimiter = delimiter;
        delimiter = i;
        return oldDelimiter;
    }

    /**
     * Converts a 4-bit value to an ASCII hex character.
     * 
     * @param digit
     *            Value in the low 4 bits; the high bits are ignored.
     * 
     * @return 0x30-0x39, 0x41-0x46
     */
    private byte hexChar(byte digit) {
        byte c = (byte) (digit & 0x0f);
        return (byte) (c < 10 ? c + '0' : c - 10 + 'A');
    }

    /**
     * Writes a representation of a byte in hex to two bytes in a buffer.
     * 
     * @param b
     *            Byte to be written.
     * @param a
     *            Buffer to be written.
     * @param i
     *            Position in buffer.
     * 
     * @return Added value of byte. This is convenient when calculating
     *         checksums.
     */
    private int writeHex(byte b, byte[] a, int i) {
        // The byte is sign-extended before the shift, but hexChar keeps only the low 4 bits. For
        // example, 0xC5 still yields 'C' then '5'.
        a[i] = hexChar((byte) (b >>> 4));
        a[i + 1] = hexChar(b);
        return b & 0xff;
    }

    /**
     * Returns the value of an ASCII hex digit.
     * 
     * @param digit
     *            ASCII digit to be converted. If this not a hex digit, zero is
     *            returned.
     * 
     * @return Digit value 0-15, or zero if not a hex digit.
     */
    private int hexDigitValue(int digit) {
        if (digit >= '0' && digit <= '9') {
            return digit - '0';
        }
        if (digit >= 'A' && digit <= 'F') {
            return digit - 'A' + 10;
        }
        if (digit >= 'a' && digit <= 'f') {
            return digit - 'a' + 10;
        }
        // receive rejects non-hex characters before calling hexToBin, so the zero fallback is not
        // reached from there.
        return 0;
    }

    /**
     * Converts a pair of hex bytes to a value.
     * 
     * @param chars
     *            Array of bytes to be converted.
     * @param start
     *            Start position in array.
     * 
     * @return The converted value.
     */
    private int hexToBin(byte[] chars, int start) {
        int cc = chars[start];
        int cd = chars[start + 1];
        return hexDigitValue(cc) << 4 | hexDigitValue(cd);
    }

}
