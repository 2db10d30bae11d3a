/*
 * Holds one value of type T and tells registered listeners, through a ValueEventSource, whenever
 * setValue stores a different value.
 */
package uk.co.norrotec.util;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

public class SimpleVariable <T> implements Variable <T>
{
    private T value;
    private final ValueEventSource listeners;

    public SimpleVariable ()
    {
        value = null;
        listeners = new ValueEventSource ();
    }

    public SimpleVariable (T value)
    {
        this.value = value;
        listeners = new ValueEventSource ();
    }

    @Override public synchronized T getValue ()
    {
        return value;
    }

    @Override public synchronized void setValue (T value)
    {
        // Identity covers two nulls and the same object, and equals then catches distinct equal
        // objects, so only a real change reaches the listeners.
        if (value == this.value) {
            return;
        }
        if ((value != null) && (this.value != null) && value.equals (this.value)) {
            return;
        }
        this.value = value;
        // Listeners run inside the lock, with this variable as the source.
        listeners.fireValueChanged (this);
    }
    
    @Override public void addValueListener (ValueListener listener)
    {
        listeners.addListener (listener);
    }

    @Override public void removeValueListener (ValueListener listener)
    {
        listeners.removeListener (listener);
    }
}
