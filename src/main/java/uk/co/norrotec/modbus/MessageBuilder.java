package uk.co.norrotec.modbus;

/**
 * Holds a Modbus PDU being assembled.
 */
public class MessageBuilder {

    /** The PDU within the message. */
    private byte[] data;

    /** The number of bytes occupied. */
    private int count;

    /** Creates an empty message. */
    public MessageBuilder() {
        // Initial capacity; the array grows as bytes are appended.
        data = new byte[500];
        count = 0;
    }

    /**
     * Returns a copy of the data within the message.
     * 
     * @return Byte array of message data.
     */
    public byte[] getData() {
        byte[] d;

        // Returns a copy sized to count, so later appends do not change an array already handed
        // out.
        d = new byte[count];
        System.arraycopy(data, 0, d, 0, count);
        return d;
    }

    /**
     * Appends a byte to the message.
     * 
     * @param b
     *            Byte to be added.
     */
    public void addByte(int b) {
        if (count + 1 > data.length) {
            increaseCapacity(1);
        }
        data[count++] = (byte) b;
    }

    /**
     * Appends an int to the message.
     * 
     * The low 16 bits are appended most significant byte first.
     * 
     * @param b
     *            Integer to be added.
     */
    public void addInt(int b) {
        if (count + 2 > data.length) {
            increaseCapacity(2);
        }
        // Most significant byte first; bits above 16 are dropped, so 0x12345 appends 0x23, 0x45.
        data[count++] = (byte) (b >> 8);
        data[count++] = (byte) b;
    }

    /**
     * Appends data to the message.
     * 
     * @param src
     *            Buffer holding data to be added.
     * @param pos
     *            Position in source buffer.
     * @param len
     *            Number of bytes to add.
     */
    public void addData(byte[] src, int pos, int len) {
        if (count + len > data.length) {
            increaseCapacity(len);
        }
        System.arraycopy(src, pos, data, count, len);
        count += len;
    }

    /**
     * Appends data to the message.
     * 
     * @param data
     *            Data to be added.
     */
    public void addData(byte[] data) {
        addData(data, 0, data.length);
    }

    /**
     * Provides more space in the message buffer.
     * 
     * @param needed
     *            Number of bytes required.
     */
    private void increaseCapacity(int needed) {
        // Grows by at least 100 bytes so single-byte appends do not reallocate every time. Since
        // count never exceeds data.length, the new length always covers count + needed. For
        // example, 500 + 300 gives 800.
        if (needed < 100) {
            needed = 100;
        }
        byte[] newData = new byte[data.length + needed];
        System.arraycopy(data, 0, newData, 0, count);
        data = newData;
    }

}
