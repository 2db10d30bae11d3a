/*
 * Turns an exception into text for the user: its message, or its class name when it has none.
 */
package uk.co.norrotec.util;

/**
 * Static methods for describing exceptions.
 */
public class Exceptions
{
	private Exceptions()
	{
	}

	/**
	 * Get the simple name of an exception's class.
	 * 
	 * @param e
	 *            Exception to be named
	 * @return Class name without its package, e.g. "FileNotFoundException"
	 */
	public static String getName(Throwable e)
	{
		return e.getClass().getSimpleName();
	}

	/**
	 * Get a message describing an exception, for display to the user.
	 * 
	 * @param e
	 *            Exception to be described
	 * @return The exception's message, or its class name if it has no message
	 */
	public static String getMessage(Throwable e)
	{
		String message = e.getMessage();
		if (message == null || message.length() == 0)
			return getName(e);
		return message;
	}
}
