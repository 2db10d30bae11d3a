package uk.co.norrotec.gui;

/**
 * A Verifier for a text string that must be non-empty.
 * 
 */
public class NonEmptyVerifier implements Verifier
{
	private final String label;
	private final StatusBar statusBar;

	/**
	 * Construct a new NonEmptyVerifier.
	 * 
	 * @param label
	 *            the name of the field
	 * @param statusBar
	 *            the status bar for error messages
	 */
	public NonEmptyVerifier(String label, StatusBar statusBar)
	{
		this.label = label;
		this.statusBar = statusBar;
	}

	/**
	 * Verify a text string.
	 * 
	 * @param str
	 *            the text to be checked
	 * @param lenient
	 *            true if the string is to be accepted as-is, false otherwise
	 * 
	 * @return the verified string, or null if invalid
	 */
	public String verify(String str, boolean lenient)
	{
		// Lenient mode accepts the string as it is, untrimmed and possibly empty, and clears any
		// earlier error.
		if (lenient)
		{
			if (statusBar != null)
				statusBar.clear();
			return str;
		}
		// Whitespace-only input counts as empty, and an accepted value is returned trimmed; str
		// must not be null.
		str = str.trim();
		if (str.equals(""))
		{
			String msg = "Value missing";
			if (label != null)
				msg = label + ": " + msg;
			if (statusBar != null)
				statusBar.showError(msg);
			return null;
		}
		return str;
	}
}
