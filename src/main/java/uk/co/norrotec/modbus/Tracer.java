/*
 * Formats trace and log lines and hands them to a Logger, with each kind of output gated by its
 * own flag. trace and traceRaw share traceLine, which adds an optional time stamp and the prefix.
 * logRead and logWrite always add a time stamp and never the prefix. Every flag starts off, so
 * nothing is written until a setter enables it.
 */
package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Bytes;

/**
 * This class implements tracing of Modbus communications, writing output to
 * a logger.
 */
public class Tracer {
    private Logger logger; // trace destination
    private boolean traceEnabled; // whether tracing is enabled
    /**
     * Gates traceRaw only and is independent of traceEnabled, so raw bytes can be traced while
     * text tracing is off.
     */
    private boolean rawTraceEnabled;
    private boolean logReadEnabled; // whether read logging is enabled
    private boolean logWriteEnabled; // whether write logging is enabled
    private boolean includeTime; // whether to prefix all lines with timestamp
    private String prefix; // prefix to put before all trace output

    /**
     * Create a tracer which sends output to the given logger.
     *
     * @param logger
     *            Logger to receive trace output
     */
    public Tracer(Logger logger) {
        this.logger = logger;
        includeTime = true;
        traceEnabled = false;
        logReadEnabled = false;
        logWriteEnabled = false;
        prefix = "";
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setIncludeTime(boolean includeTime) {
        this.includeTime = includeTime;
    }

    public void setTraceEnabled(boolean enabled) {
        traceEnabled = enabled;
    }
    
    public void setRawTraceEnabled(boolean enabled) {
        rawTraceEnabled = enabled;
    }

    public void setLogReadEnabled(boolean enabled) {
        logReadEnabled = enabled;
    }
    
    public void setLogWriteEnabled(boolean enabled) {
        logWriteEnabled = enabled;
    }
        
    public boolean isTraceEnabled() {
        return traceEnabled;
    }
    
    public boolean isRawTraceEnabled() {
        return rawTraceEnabled;
    }

    public boolean isLogReadEnabled() {
        return logReadEnabled;
    }
    
    public boolean isLogWriteEnabled() {
        return logWriteEnabled;
    }

    // Write a line to the trace output
    private void traceLine(String direction, String line) {
        // The stamp is hours, minutes, seconds and milliseconds of the current time, giving lines
        // shaped like "HH:MM:SS.mmm: " + prefix + line.
        if (includeTime) {
            long currentTime = System.currentTimeMillis();
            logger.writeLine(direction, String.format(
                "%1$tH:%1$tM:%1$tS.%1$tL: %2$s%3$s",
                currentTime, prefix, line));
        } else {
            logger.writeLine(direction, prefix + line);
        }
    }

    /**
     * Send a line of text to the trace logger.
     *
     * @param direction
     *            direction indicator passed to the logger
     * @param line
     *            the line of text to write
     */
    public void trace(String direction, String line) {
        if (traceEnabled) {
            traceLine(direction, line);
        }
    }

    /**
     * Send raw bytes to the trace logger.
     *
     * @param direction
     *            either ">" (to the connection) or "<" (from the connection)
     * @param bytes
     *            array containing the bytes
     * @param posn
     *            start position of the first byte to be traced
     * @param len
     *            length of the bytes to be traced
     */
    public void traceRaw(String direction, byte[] bytes, int posn, int len) {
        if (rawTraceEnabled) {
            // Raw lines pass a null direction to the logger and carry the arrow inside the text,
            // followed by the bytes in hex.
            traceLine(null,
                direction + " " + Bytes.toHexString(bytes, posn, len));
        }
    }
    
    /**
     * Write a timestamped line to the log describing data that was read.
     *
     * @param token
     *            string describing the data that was read
     */
    public void logRead(String token) {
        if (logReadEnabled) {
            // Read and write log lines are time-stamped even when includeTime is false, and they
            // never carry the prefix.
            long currentTime = System.currentTimeMillis();
            logger.writeLine(null, String.format(
                "%1$tH:%1$tM:%1$tS.%1$tL: %2$s",
                currentTime, token));
        } 
    }

    /**
     * Write a timestamped line to the log describing data that was written.
     *
     * @param token
     *            string describing the data that was written
     */
    public void logWrite(String token) {
        if (logWriteEnabled) {
            long currentTime = System.currentTimeMillis();
            logger.writeLine(null, String.format(
                "%1$tH:%1$tM:%1$tS.%1$tL: %2$s",
                currentTime, token));
        } 
    }
}
