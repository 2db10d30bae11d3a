/*
 * Single-line text field whose text is held and checked by a TextEditor that shares this
 * component's listeners, with a verifier chosen from allowEmpty. Pressing ENTER runs the check
 * and, if it passes, moves focus to the next component; a failed check pulls focus back. Focus
 * handling selects all the text on entry and goes back to the start on leaving, and the tool tip
 * is recomputed whenever the value changes.
 */
package uk.co.norrotec.gui;

import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Single-line text field. Editing is terminated by pressing <ENTER>,
 * or when another component gains the input focus. The class provides
 * a check method that can be called by the application to trigger
 * value acceptance.
 */
public class WTextField
extends WAbstractComponent<String>
implements Verifiable
{
  private final JTextField field;
  private final TextEditor editor;
  /**
   * True from the first focus gain until a permanent focus loss, so a temporary loss and regain
   * does not reselect the text.
   */
  private boolean hasFocus;
  /**
   * Tip set by the application, kept so that the displayed tip can be recomputed from it.
   */
  private String toolTip = null;

  /**
   * Construct single-line text field.
   *
   * @param status widget for displaying error messages
   * @param name name of the widget for use in error messages
   */
  public WTextField (StatusBar status, String name)
  {
    this (status, name, true);
  }

  /**
   * Construct single-line text field.
   *
   * @param status widget for displaying error messages
   * @param name name of the widget for use in error messages
   * @param allowEmpty true if empty value string is permitted
   */
  public WTextField (final StatusBar status, final String name,
                     boolean allowEmpty)
  {
    Event.checkIsEventDispatchThread();
    field = new JTextField ();
    editor = new TextEditor (field, "", listeners);
    // The verifier is chosen by allowEmpty and given the status bar; setVerifier can replace it
    // later.
    editor.setVerifier (allowEmpty ? new NullVerifier (status) :
                                     new NonEmptyVerifier (name, status));
    hasFocus = false;
    initialize (field, name);
    field.addActionListener (new ActionListener()
    {
      @Override
      public void actionPerformed (ActionEvent event)
      {
        if (checkValue())
          KeyboardFocusManager.getCurrentKeyboardFocusManager().
          focusNextComponent();
      }          
    });
    field.addFocusListener (new FocusListener()
    {
      @Override
      public void focusGained (FocusEvent event)
      {
        if (! hasFocus)
        {
          field.selectAll ();
          hasFocus = true;
        }
      }

      @Override
      public void focusLost (FocusEvent event)
      {
        // On a permanent loss the caret goes to 0, so the start of a long text is shown.
        if (! event.isTemporary ())
        {
          hasFocus = false;
          field.setCaretPosition (0);
        }
      }
    });
    addValueListener (new ValueListener()
    {
      @Override
      public void valueChanged(ValueEvent e)
      {
        // Every value event refreshes the tip, so it follows the current text.
        setToolTipText();
      }    
    });
  }

    @Override
    public void setAlignment (int alignment)
    {
    Event.checkIsEventDispatchThread();
    field.setHorizontalAlignment (alignment);
    }

  @Override
  public boolean checkValue ()
  {
    if (! editor.checkValue())
    {
      // Focus returns to the field so the user can correct the rejected text.
      requestFocusInWindow ();
      return false;
    }
    return true;
  }

  /**
   * Set the verifier associated with this field.
   * 
   * @param verifier new verifier for this field
   */
  public void setVerifier (Verifier verifier)
  {
    editor.setVerifier(verifier);
  }

  public String getValue ()
  {
    return editor.getValue ();
  }

  public void setValue (String string)
  {
    editor.setValue (string);
    // Refreshed here too, since the tip depends on the text that has just been set.
    setToolTipText();
  }
  
  @Override
  public boolean isChanging ()
  {
    return editor.isChanging ();
  }

  @Override
  public void setEditable (boolean state)
  {
    Event.checkIsEventDispatchThread();
    field.setEditable (state);
    // A read-only field is also removed from focus traversal, so ENTER in the previous field skips
    // it.
    field.setFocusable (state);
  }

  /**
   * Update the tool tip of the text field from the tool tip set by the
   * application, the text of the field and the width of the field.
   */
  private void setToolTipText ()
  {
    field.setToolTipText (Gui.selectToolTipText (toolTip, field.getText (),
                                                 field.getSize().width));
  }
  
  @Override
  public void setToolTipText (String toolTip)
  {
    Event.checkIsEventDispatchThread();
    this.toolTip = toolTip;
    super.setToolTipText (toolTip);
    setToolTipText();
  }

}
