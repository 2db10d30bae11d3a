/*
 * Shows a row or column of mutually exclusive radio buttons, each paired by index with a value
 * from the caller's array, and keeps the value of the selected one. A shared action listener turns
 * a user click into a value change, and it notifies listeners only when the selected value differs
 * from the stored one; setValue selects a button without notifying anyone. Every method checks
 * that it runs on the event dispatch thread, so construction and all later calls belong there.
 */
package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import uk.co.norrotec.event.Event;

/**
 * List of radio buttons.
 *
 * @param <T> type of values managed by the component
 */
public class WRadioButtons<T> extends WAbstractComponent<T>
{
  /**
   * Holds all the buttons in one group, so selecting one deselects the others.
   */
  private final ButtonGroup buttonGroup;
  private final JRadioButton[] buttons;
  private final JPanel panel;

  /**
   * Index i holds the value that buttons[i] stands for.
   */
  private T[] values;
  private T value;
  /**
   * Becomes true once per-button tips are set; after that a single tip no longer overwrites them.
   */
  private boolean individualToolTips;

  /**
   * Create a list of radio buttons.
   *
   * @param name component name
   * @param values user values associated with the buttons
   * @param texts texts to display on the buttons
   * @param value initial selection value
   * @param vertical set true for vertical button stack
   * @throws IllegalArgumentException if <code>values</code> and
   * <code>texts</code> have different sizes
   */
  public WRadioButtons(String name, T[] values, String[] texts, T value,
                       boolean vertical)
  {
    Event.checkIsEventDispatchThread();
    individualToolTips = false;
    if (texts.length != values.length)
      throw new IllegalArgumentException ("values & texts have different sizes");
    buttonGroup = new ButtonGroup ();
    panel = new JPanel ();
    panel.setLayout (new BoxLayout(panel, vertical ? BoxLayout.Y_AXIS :
                                          BoxLayout.X_AXIS));
    initialize (panel, name);
    // Cloned so that later changes to the caller's array cannot change which value a button stands
    // for.
    this.values = values.clone ();
    this.value = value;
    buttons = new JRadioButton[values.length];
    ActionListener listener = new ActionListener ()
    {
      @Override
      public void actionPerformed (ActionEvent e)
      {
        T newValue = getSelectedValue ();
        // Clicking the button that is already selected still fires an action, but nothing has
        // changed, so no event is sent.
        if (newValue.equals (WRadioButtons.this.value))
          return;
        WRadioButtons.this.value = newValue;
        fireValueChanged (false);
      }
    };
    for (int i = 0; i < values.length; i++)
    {
      JRadioButton button = new JRadioButton (texts[i]);
      buttons[i] = button;
      buttonGroup.add (button);
      // If the initial value equals none of the values, no button starts selected.
      if (value.equals (values[i]))
        button.setSelected (true);
      panel.add (button);
      if (! vertical)
        panel.add (Box.createHorizontalStrut (10));
      button.addActionListener (listener);
    }
  }

  private T getSelectedValue ()
  {
    Event.checkIsEventDispatchThread();
    for (int i = 0; i < buttons.length; i++)
    {
      if (buttons[i].isSelected ())
        return values[i];
    }
    return null;
  }

  public T getValue ()
  {
    return value;
  }

  public void setValue (T newValue)
  {
    Event.checkIsEventDispatchThread();
    for (int i = 0; i < values.length; i++)
    {
      if (! values[i].equals (newValue))
        continue;
      value = newValue;
      // setSelected sends no action event, so a programmatic change reaches no value listener; the
      // value is stored first in any case.
      buttons[i].setSelected (true);
      return;
    }
    throw new IllegalArgumentException ("Unrecognized value: " + newValue);
  }

  @Override
  public void setEnabled (boolean state)
  {
    Event.checkIsEventDispatchThread();
    super.setEnabled (state);
    for (JRadioButton button : buttons)
      button.setEnabled (state);
  }

  @Override
  public void requestFocusInWindow ()
  {
    Event.checkIsEventDispatchThread();
    buttons[0].requestFocusInWindow ();
  }

  @Override
  public void setToolTipText (String text)
  {
    Event.checkIsEventDispatchThread();
    super.setToolTipText (text);
    if (! individualToolTips)
    {
      for (JRadioButton button : buttons)
        button.setToolTipText (text);
    }
  }

  @Override
  public void setToolTipText (String[] text)
  {
    Event.checkIsEventDispatchThread();
    for (int i = 0; i < text.length; i++)
      buttons[i].setToolTipText (text[i]);
    individualToolTips = true;
  }
}
