/*
 * Tries each way of opening a URI in the default browser in turn and stops at the first call that
 * returns without an exception. It uses the desktop API first, then a per-OS fallback chosen by
 * the os.name prefix. True means only that a launch was started, not that a page was shown.
 */
package uk.co.norrotec.util;

import java.net.URI;

/**
 * Utility to start default web browser.
 */
public class Browser
{
	static final String[] browsers =
	{ "xdg-open", "firefox", "konqueror", "google-chrome", "opera", "epiphany",
			"seamonkey", "galeon", "mozilla" };

	/**
	 * Launch a default web browser.
	 * 
	 * @param uri
	 * @return True if any method succeeded
	 */
	public static boolean browse(URI uri)
	{
		try
		{
			// Reflection means a missing Desktop class or an unsupported browse action lands in
			// the catch instead of failing at link time.
			Class c = Class.forName("java.awt.Desktop");
			Object desktop = c.getMethod("getDesktop").invoke(null);
			c.getMethod("browse", new Class[]
			{ URI.class }).invoke(desktop, uri);
			return true;
		}
		catch (Exception e)
		{
		}
		String os = System.getProperty("os.name");
		if (os.startsWith("Mac OS"))
		{
			try
			{
				Class c = Class.forName("com.apple.eio.FileManager");
				c.getMethod("openURL", new Class[]
				{ String.class }).invoke(null, uri.toString());
				return true;
			}
			catch (Exception e)
			{
			}
		}
		else if (os.startsWith("Windows"))
		{
			try
			{
				Runtime.getRuntime().exec(
						"rundll32 url.dll,FileProtocolHandler " + uri);
				return true;
			}
			catch (Exception e)
			{
			}
		}
		else
		{ // assume Unix
			for (String b : browsers)
			{
				try
				{
					// The array form passes the URI as one argument. A program that isn't
					// installed makes exec throw, so the next name in the list is tried.
					Runtime.getRuntime().exec(new String[]
					{ b, uri.toString() });
					return true;
				}
				catch (Exception e)
				{
				}
			}
		}
		return false;
	}
}
