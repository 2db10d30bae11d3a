package uk.co.norrotec.util;

/**
 * Provide a help ID.
 */
public interface Helpful
{
	/**
	 * Get the help ID associated with an object.
	 * 
	 * @return String accepted by help browser
	 */
	public String getHelpId();
}
