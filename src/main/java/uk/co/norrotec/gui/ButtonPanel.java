package uk.co.norrotec.gui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Implements a button bar.
 */
@SuppressWarnings("serial")
public class ButtonPanel extends JPanel
{

  /**
   * Create a horizontal button bar
   */
  public ButtonPanel()
  {
    super();
    // Buttons are right-aligned in a single row.
    setLayout(new FlowLayout(FlowLayout.RIGHT));
  }

  /**
   * Return an empty vertical button bar.
   * 
   * @return the new panel
   */
  public static ButtonPanel createVertical()
  {
    ButtonPanel panel = new ButtonPanel();
    // Zero rows with one column gives a single column that grows as buttons are added, with
    // equal-sized buttons spaced 5 pixels apart.
    GridLayout layout = new GridLayout(0, 1);
    layout.setVgap(5);
    panel.setLayout(layout);
    return panel;
  }

  /**
   * Add a button.
   * 
   * @param label
   *          button label
   * @param toolTipText
   *          text to display as a tooltip
   * @param listener
   *          listener
   * @return new button
   */
  public JButton addButton(String label, String toolTipText,
      ActionListener listener)
  {
    JButton button = new JButton(label);
    // Clicking the button does not take focus away from the field being edited, but it can still
    // be reached with the keyboard.
    button.setRequestFocusEnabled(false);
    if (toolTipText != null)
      button.setToolTipText(toolTipText);
    button.addActionListener(listener);
    add(button);
    return button;
  }

  /**
   * Add a button for an action.
   * 
   * @param action
   *          action for button
   * @return button
   */
  public JButton addButton(Action action)
  {
    JButton button = new JButton(action);
    button.setRequestFocusEnabled(false);
    add(button);
    return button;
  }
}
