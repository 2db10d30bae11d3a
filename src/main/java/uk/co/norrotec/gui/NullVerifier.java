package uk.co.norrotec.gui;

/**
 * A Verifier for a text string that is to be accepted as-is.
 * 
 */
public class NullVerifier implements Verifier
{
	private final StatusBar statusBar;

	/**
	 * Construct a new NullVerifier.
	 * 
	 * @param statusBar
	 *            the status bar to clear
	 */
	public NullVerifier(StatusBar statusBar)
	{
		this.statusBar = statusBar;
	}

	/**
	 * Verify a text string.
	 * 
	 * @param str
	 *            the text to be checked
	 * @param lenient
	 *            ignored
	 * 
	 * @return the string unchanged
	 */
	public String verify(String str, boolean lenient)
	{
		// Always accepts the value, so any earlier error message is cleared.
		if (statusBar != null)
			statusBar.clear();
		return str;
	}
}
