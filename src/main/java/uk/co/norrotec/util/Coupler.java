/*
 * Keeps two Variables equal by having each one's listener copy its settled value into the other
 * whenever it changes. The constructor only builds the listeners; couple registers them and
 * uncouple removes them. Coupling does not copy any current value, so the two variables only agree
 * after the next settled change to either one.
 */
package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Class to couple two variables so they always have the same value.
 * 
 * The value of both variables will be the value of the last variable to change,
 * even if its new value is null.
 * 
 * @param <T>
 *            Parameterized type of the variables
 */
public class Coupler<T>
{
	private final Variable<T> variable1, variable2;
	private final ValueListener listener1, listener2;

	private Coupler(Variable<T> v1, Variable<T> v2)
	{
		variable1 = v1;
		variable2 = v2;
		listener1 = new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				// Changes still in progress are ignored, so only the final value is copied across.
				if (!e.isChanging())
					variable2.setValue(variable1.getValue());
			}
		};
		listener2 = new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent e)
			{
				if (!e.isChanging())
					variable1.setValue(variable2.getValue());
			}
		};
	}

	/**
	 * Create and initialize a new coupler object.
	 * 
	 * @param <T>
	 *            Parameterized type of the variables
	 * @param v1
	 *            The first variable
	 * @param v2
	 *            The second variable
	 * @return A new coupler object
	 */
	public static <T> Coupler<T> couple(Variable<T> v1, Variable<T> v2)
	{
		Coupler<T> coupler = new Coupler<T>(v1, v2);
		coupler.couple();
		return coupler;
	}

	/**
	 * Add the listeners, overwriting any existing couplings.
	 */
	public void couple()
	{
		// This coupler's own listeners are removed before being added again, so calling couple
		// repeatedly doesn't stack registrations; other couplers on the same variables are
		// unaffected.
		uncouple();
		variable1.addValueListener(listener1);
		variable2.addValueListener(listener2);
	}

	/**
	 * Remove the listeners.
	 */
	public void uncouple()
	{
		variable1.removeValueListener(listener1);
		variable2.removeValueListener(listener2);
	}
}
