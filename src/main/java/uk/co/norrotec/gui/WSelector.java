/*
 * Wraps a combo box whose items come from a list model and whose selection is held in a Variable,
 * which other code may share. The combo box model is built from both the list model and the
 * variable. Changes to the variable are forwarded to this component's listeners, except those made
 * through setValue, which a flag suppresses.
 */
package uk.co.norrotec.gui;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.Variable;

/**
 * Drop-down list that lets the user select an item.
 *
 * @param <T> type of values managed by the component
 */

public class WSelector<T> extends WAbstractComponent<T>
{
  private final ListModel listModel;
  private final Variable<T> selectedValue;
  private final WComboBoxModel comboModel;
  private final JComboBox comboBox;

  /**
   * True only while setValue is updating the variable, so the event that update causes is not
   * forwarded.
   */
  private boolean setting;

  /**
   * Create a selector.
   *
   * @param name name of the component
   * @param listModel model containing the list of available options
   * @param selectedValue value object to receive new values from user choices
   */
  public WSelector(String name, ListModel listModel, Variable<T> selectedValue)
  {
    this.listModel = listModel;
    this.selectedValue = selectedValue;
    comboModel = new WComboBoxModel<>(listModel, selectedValue);
    comboBox = new JComboBox<>(comboModel);
    initialize (comboBox, name);
    setAlignment(SwingConstants.LEFT);
    setting = false;
    selectedValue.addValueListener (new ValueListener ()
    {
      @Override
      public void valueChanged (ValueEvent event)
      {
        // Forwards the variable's own event object, so a change made on the variable elsewhere
        // reaches this component's listeners.
        if (! setting)
          listeners.fireValueChanged (event);
      }
    });
  }

  /**
   * Create a selector. The value object is created internally.
   * The initial value is set to the first value in the
   * <code>listModel</code>, or null if it is empty.
   * 
   * @param name name of the component
   * @param listModel model containing the list of available options
   */
  public WSelector (String name, ListModel listModel)
  {
    // An empty list model gives a null initial value.
    this (name, listModel, new SimpleVariable (listModel.getSize () == 0 ?
                                                 null : listModel.getElementAt(0)));
  }
  
  /**
   * Set the value of the selector.
   * 
   * @param value new selection value
   */
  public void setValue (T value)
  {
    // The flag is raised for just this call, so this component's listeners do not hear about
    // values the application itself set.
    setting = true;
    selectedValue.setValue (value);
    setting = false;
  }
  
  /**
   * Return the current Value of the selector. This a convenience method;
   * the returned value is the same as returned by <code>getValue</code>
   * of the value variable given in the constructor. 
   * 
   * @return current value
   */
  public T getValue ()
  {
    return selectedValue.getValue ();
  }

  /**
   * Set the maximum number of items to display in the drop-down list.
   * A value of zero sets the maximum to the size of the list
   * (all items displayed, no scrolling).
   * 
   * @param maxRows new maximum number of items
   */
  public void setMaximumRowCount (int maxRows)
  {
    // Zero becomes the list size at the time of the call: with 7 items, all 7 show at once, but a
    // list that grows later will scroll again.
    if (maxRows == 0)
      maxRows = listModel.getSize ();
    comboBox.setMaximumRowCount (maxRows);
  }

  @Override
  public void setAlignment (int alignment)
  {
    ListCellRenderer renderer = comboBox.getRenderer ();
    // Only a label-based renderer can be aligned; any other renderer is left as it is.
    if (renderer instanceof JLabel)
      ((JLabel)renderer).setHorizontalAlignment (alignment);
  }
}
