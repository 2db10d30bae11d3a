package uk.co.norrotec.event;

import java.awt.EventQueue;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements value-event subscription and publication. This class uses
 * observer pattern but is more restrictive than JComponent in that it does not
 * permit subscribers to intercept events.
 * </p>
 * A ValueEventSource instance offers the following features:
 * <ul>
 * <li>Methods to subscribe and unsubscribe a listener.</li>
 * <li>Thread safe for subscribe, unsubscribe and publish operations.</li>
 * <li>Publication of an event to all subscribed listeners in a single thread.
 * </li>
 * <li>Events are always delivered on the Swing event dispatch thread.</li>
 * <li>If an event is published from another thread then its delivery is
 * deferred using EventQueue.invokeLater. It is even possible for a listener to
 * unsubscribe and for event delivery to proceed to another listener.</li>
 * </ul>
 */
public class ValueEventSource
{
  /**
   * Created lazily on the first subscription; null and empty both mean there is nobody to notify.
   */
  private List<ValueListener> listeners = null;

  public ValueEventSource()
  {
  }

  /**
   * Add a value listener.
   * 
   * @param listener
   *          listener to add
   */
  public synchronized void addListener(ValueListener listener)
  {
    if (listeners == null)
      listeners = new LinkedList<ValueListener>();
    listeners.add(listener);
  }

  /**
   * Remove a value listener.
   * 
   * @param listener
   *          listener to remove
   */
  public synchronized void removeListener(ValueListener listener)
  {
    if (listeners != null)
      listeners.remove(listener);
  }

  /**
   * Publish a value change event.
   * 
   * @param source
   *          value source
   */
  public void fireValueChanged(Object source)
  {
    fireValueChanged(source, false);
  }

  /**
   * Publish a value change event with "changing" flag.
   * 
   * @param source
   *          value source
   */
  public void fireValueChanging(Object source)
  {
    fireValueChanged(source, true);
  }

  /**
   * Fire an event to all listeners. The event will be posted asynchronously to
   * the event queue using EventQueue.invokeLater if publish is called from
   * another thread. Please note that listeners will then be notified of the
   * event even if they have since been unsubscribed.
   * 
   * @param source
   *          value source
   * @param changing
   *          value changing if true, changed if false
   */
  public synchronized void fireValueChanged(Object source, boolean changing)
  {
    // No event object is created when nobody has subscribed.
    if (listeners == null)
    {
      return;
    }
    if (listeners.size() == 0)
      return;
    fireValueChanged(new ValueEvent(source, changing));
  }

  /**
   * Fire an event to all listeners. The event will be posted asynchronously to
   * the event queue using EventQueue.invokeLater if publish is called from
   * another thread. Please note that listeners will then be notified of the
   * event even if they have since been unsubscribed.
   * 
   * @param event
   *          event to fire
   */
  public synchronized void fireValueChanged(final ValueEvent event)
  {
    if (listeners == null)
    {
      return;
    }
    if (listeners.size() == 0)
      return;
    // The thread check runs once for each listener; off the dispatch thread, each listener is
    // captured now and gets its own queued task.
    for (final ValueListener listener : new LinkedList<ValueListener>(listeners))
    {
      if (EventQueue.isDispatchThread())
      {
        listener.valueChanged(event);
      }
      else
      {
        // Because the listener is captured before queuing, it is still called even if it
        // unsubscribes before the task runs, and a listener added afterwards is not called.
        EventQueue.invokeLater(new Runnable()
        {
          public void run()
          {
            listener.valueChanged(event);
          }
        });
      }
    }
  }
}
