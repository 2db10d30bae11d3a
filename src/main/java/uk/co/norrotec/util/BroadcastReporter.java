/*
 * Fans every Reporter call out to the reporters in its list, in the order they were added, with
 * the same arguments. An exception from one reporter stops delivery to the reporters after it.
 */
package uk.co.norrotec.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Reports problems on zero or more other reporters.
 */
public class BroadcastReporter implements Reporter
{
	/**
	 * Duplicates are allowed, so a reporter added twice gets each message twice, and
	 * removeReporter drops only one entry.
	 */
	private final List<Reporter> reporters = new LinkedList<Reporter>();

	/**
	 * Add a reporter to the list.
	 */
	public void addReporter(Reporter r)
	{
		reporters.add(r);
	}

	/**
	 * Remove a reporter from the list.
	 */
	public void removeReporter(Reporter r)
	{
		reporters.remove(r);
	}

	@Override
	public void fatal(String msg)
	{
		// A reporter must not add or remove reporters from inside one of these calls, since
		// changing the list while it is being iterated breaks the loop.
		for (Reporter r : reporters)
		{
			r.fatal(msg);
		}
	}

	@Override
	public void fatal(String msg, Throwable cause)
	{
		for (Reporter r : reporters)
		{
			r.fatal(msg, cause);
		}
	}

	@Override
	public void error(String cat, String msg)
	{
		for (Reporter r : reporters)
		{
			r.error(cat, msg);
		}
	}

	@Override
	public void warning(String cat, String msg)
	{
		for (Reporter r : reporters)
		{
			r.warning(cat, msg);
		}
	}

	@Override
	public void info(String cat, String msg)
	{
		for (Reporter r : reporters)
		{
			r.info(cat, msg);
		}
	}

	@Override
	public void debug(String msg)
	{
		for (Reporter r : reporters)
		{
			r.debug(msg);
		}
	}

	@Override
	public void debug(String msg, Throwable cause)
	{
		for (Reporter r : reporters)
		{
			r.debug(msg, cause);
		}
	}

	@Override
	public void trace(String msg)
	{
		for (Reporter r : reporters)
		{
			r.trace(msg);
		}
	}

	@Override
	public void clear()
	{
		for (Reporter r : reporters)
		{
			r.clear();
		}
	}
}
