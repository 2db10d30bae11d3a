package uk.co.norrotec.modbus;

/**
 * Interface for receiving trace lines.
 */
public interface Logger {

    /**
     * Writes a line to the log.
     */
    void writeLine(String direction, String context);

}
