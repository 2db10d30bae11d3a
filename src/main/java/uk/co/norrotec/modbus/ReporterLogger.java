package uk.co.norrotec.modbus;

import uk.co.norrotec.util.Reporter;

/**
 * A Logger implementation which sends its output to a Reporter.
 */
public class ReporterLogger implements Logger {
	private final Reporter reporter;

	/**
	 * Constructor
	 * 
	 * @param reporter
	 *            reporter to use
	 */
	public ReporterLogger(Reporter reporter) {
		this.reporter = reporter;
	}

	public void writeLine(String channelMessageId, String message) {
		// The channel message ID is dropped, and every line is reported at debug level.
		reporter.debug(message);
	}
}
