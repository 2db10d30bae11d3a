package uk.co.norrotec.event;

import java.util.EventListener;

/**
 * Interface for value change listeners.
 */
public interface ValueListener<T> extends EventListener
{
  /**
   * Callback to indicate that the value has changed.
   * @param event value change event
   */
  void valueChanged(ValueEvent<T> event);
}
