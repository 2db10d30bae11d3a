/*
 * Declares a readable, writable value of type T whose changes listeners can observe.
 */
package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueListener;

public interface Variable <T>
{
    public T getValue ();
    public void setValue (T value);
    public void addValueListener (ValueListener listener);
    public void removeValueListener (ValueListener listener);
}
