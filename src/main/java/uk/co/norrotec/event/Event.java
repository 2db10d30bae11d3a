package uk.co.norrotec.event;

import java.awt.EventQueue;

/**
 * Provides functionality common to all event classes.
 */
public class Event
{
  /**
   * Don't allow instances
   */
  private Event()
  {
  }
  
  /**
   * Check that current thread is the Swing event dispatch thread.
   */
  public static void checkIsEventDispatchThread()
  {
    // Called at the start of methods that touch Swing state, so a call from a worker thread fails
    // at once rather than racing with the event dispatch thread.
    if (!EventQueue.isDispatchThread())
      throw new IllegalStateException("Not event dispatch thread");
  }

  /**
   * Check that current thread is not the Swing event dispatch thread.
   */
  public static void checkIsNotEventDispatchThread()
  {
    // Guards code that blocks or waits, which would freeze the user interface if run on the event
    // dispatch thread.
    if (EventQueue.isDispatchThread())
      throw new IllegalStateException("Is event dispatch thread");
  }

}
