package uk.co.norrotec.modbus;

/**
 * The settings for conversion of multi-word (32 and 64 bit) values.
 */
public class BigValueFlags implements Cloneable {

    /** True to use little-endian word order. */
    private final boolean littleEndian;

    /** True to pack registers one word per register. */
    private final boolean wordRegisters;

    /** True to use words, not bytes, in count/length fields. */
    private final boolean wordCount;

    /** Preset with all flags false. */
    public BigValueFlags() {
        this(false, false, false);
    }

    /**
     * All parameters supplied.
     * 
     * @param littleEndian
     *            True if little-endian word order used.
     * @param wordRegisters
     *            True if one word per register.
     * @param wordCount
     *            True if counts and lengths use words not bytes.
     */
    public BigValueFlags(boolean littleEndian, boolean wordRegisters, boolean wordCount) {
        this.littleEndian = littleEndian;
        this.wordRegisters = wordRegisters;
        this.wordCount = wordCount;
    }

    /**
     * @return True if words are sent little-endian.
     */
    public boolean getLittleEndian() {
        return littleEndian;
    }

    /**
     * @return True if one word per register, false if two bytes per register.
     */
    public boolean getWordRegisters() {
        return wordRegisters;
    }

    /**
     * @return True if count and length fields use words, not bytes.
     */
    public boolean getWordCount() {
        return wordCount;
    }

    /**
     * Returns the address increment for a given value.
     * 
     * The address of the next item is usually one more than the previous. If
     * using word register instead of byte registers, and an item is more than
     * one word long, then the next address is later.
     * 
     * @param bytes
     *            Size of value in bytes.
     * 
     * @return Address increment.
     */
    public int addressIncrement(int bytes) {
        // Example with wordRegisters set: 4 bytes give 2 and 8 bytes give 4, and odd sizes round
        // up, so 3 bytes give 2. Values of 2 bytes or less, or wordRegisters clear, always give 1.
        return bytes > 2 && wordRegisters ? (bytes + 1) / 2 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BigValueFlags)) {
            return false;
        }
        BigValueFlags f = (BigValueFlags) o;
        return littleEndian == f.littleEndian && wordRegisters == f.wordRegisters
                && wordCount == f.wordCount;
    }

    @Override
    public int hashCode() {
        // Each flag has its own bit, so the eight combinations hash distinctly and agree with
        // equals.
        return (littleEndian ? 4 : 0) + (wordRegisters ? 2 : 0) + (wordCount ? 1 : 0);
    }

    @Override
    public String toString() {
        return "[BigValueFlags " + littleEndian + " " + wordRegisters + " " + wordCount + "]";
    }

}
