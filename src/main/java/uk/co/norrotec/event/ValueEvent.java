package uk.co.norrotec.event;

import java.util.EventObject;

/**
 * Identifies that a value has changed.
 */
@SuppressWarnings("serial")
public class ValueEvent<T> extends EventObject
{
  /**
   * True marks an intermediate value during an ongoing change, and false marks a final value.
   */
  private final boolean changing;

  /**
   * Construct new object with "changing" flag.
   * @param source the object on which the Event initially occurred.
   * @param changing intermediate value has changed
   * @throws IllegalArgumentException if source is null.
   */
  public ValueEvent(Object source, boolean changing)
  {
    super(source);
    this.changing = changing;
  }

  /**
   * Construct new object and reset "changing" flag.
   * @param source the object on which the Event initially occurred.
   * @throws IllegalArgumentException if source is null.
   */
  public ValueEvent(Object source)
  {
    // A plain value event is treated as a completed change, never as an intermediate one.
    this(source, false);
  }

  /**
   * Returns state of the "changing" flag.
   * @return this value
   */
  public boolean isChanging()
  {
    return changing;
  }
}
