/*
 * Shows a fixed, parallel pair of arrays in a single-selection JList, with display items on screen
 * and typed values reported as the component's value. A null entry in the values array marks a
 * separator that cannot stay selected. The selection listener moves the selection off a separator
 * in the direction the user was moving, then fires a value change only when the resulting value
 * differs. A wrapping cell renderer draws JSeparator items as themselves and applies the chosen
 * alignment to label cells.
 */
package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import uk.co.norrotec.event.Event;

/** Wrapper for a listbox displaying typed values.
 * @param <T> The value class
 */
public class WListBox<T> extends WAbstractComponent<T> {
  private final JList listBox;
  /**
   * Indexed in step with the list items; null entries are separators.
   */
  private final T[] values; 
  private T value;

  /**
   * Index of the previous settled selection, used to tell whether the user moved up or down the
   * list.
   */
  private int lastIndex;
  private int alignment = SwingConstants.LEFT;

  /** Create a new listbox.
   * @param label The listbox label
   * @param values The values to display
   * @param items The items to be displayed for the values
   */
  public WListBox(String label, T[] values, Object[] items) {
    Event.checkIsEventDispatchThread();

    // Values and items must pair one to one, because a list index is looked up directly in values.
    if (items.length != values.length)
      throw new IllegalArgumentException("vals & items have different sizes");

    listBox = new JList(items);
    listBox.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    initialize(new JScrollPane(listBox), label);
    // A copy, so later changes to the caller's array cannot break the pairing with the list items.
    this.values = values.clone();
    value = this.values.length == 0 ? null : this.values[0];
    setMaximumRowCount(5);
    lastIndex = 0;

    listBox.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent event) {
        // Waits for the final event of a drag or keyboard run, so the value is resolved only once.
        if (event.getValueIsAdjusting())
          return;

        int i = listBox.getSelectedIndex();

        T v = i < 0 ? null : WListBox.this.values[i];

        // Handle separators (null values): move the selection to the
        // nearest item, searching upwards if the selection has moved up
        // the list, otherwise downwards.
        if (v == null && i >= 0) {
          int n = i;  // index of the next selected item (if any)

          // Example: with values [A, null, B] and lastIndex 2, selecting index 1 searches upwards
          // to A; with lastIndex 0 it falls through to the downward search and finds B.
          if (i <= lastIndex) {
            // Search upwards: have we just moved up the list?
            for (; n >= 0 && WListBox.this.values[n] == null; n--)
              ;  // nothing to do

            // No item above: search downwards instead
            if (n < 0)
              n = i;
          }

          // If the upward search found an item, this loop stops at once; otherwise it scans down
          // from the separator.
          for (; n < WListBox.this.values.length && WListBox.this.values[n] == null; n++)
            ;  // nothing to do

          // With no item on either side, the separator stays selected and the value becomes null.
          if (n < WListBox.this.values.length) {
            // This re-enters the listener, which records the new item; when control returns here
            // the value already matches, so the change is fired only once.
            listBox.setSelectedIndex(n);
            i = n;
            v = WListBox.this.values[i];
          }
        }

        lastIndex = i;

        // Check whether the value has changed
        if (v == null ? value != null : !v.equals(value)) {
          value = v;
          fireValueChanged(false);
        }
      }
    });

    // Override the list cell renderer to apply the alignment, and
    // to display separators as horizontal lines.
    final ListCellRenderer renderer = listBox.getCellRenderer();

    listBox.setCellRenderer(new ListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value,
                                                    int index, boolean isSelected, boolean cellHasFocus) {
        // The separator object stored as the item is the component drawn for that row.
        if (value instanceof JSeparator)
          return (JSeparator) value;

        Component component =
          renderer.getListCellRendererComponent(list, value, index,
                                                isSelected, cellHasFocus);

        if (component instanceof JLabel)
          ((JLabel) component).setHorizontalAlignment(alignment);

        return component;
      }
    });
  }

  /** Set how many rows should be visible. If 0, set it to the number of
   * entries in the listbox.
   * @param rows The number of visible rows
   */
  public void setMaximumRowCount(int rows) {
    // For example, 0 with seven values shows all seven rows without scrolling.
    if (rows == 0)
      rows = values.length;

    listBox.setVisibleRowCount(rows);
  }

  public void setAlignment(int alignment) {
    Event.checkIsEventDispatchThread();

    this.alignment = alignment;
  }

  /** Set the tooltip to be displayed. 
   * @param lines An array of tooltip lines
   */
  public void setToolTipText(String[] lines) {
    Event.checkIsEventDispatchThread();

    Gui.setToolTipText(listBox, lines);
  }

  public T getValue() {
    return value;
  }  

  public void setValue(T value) {
    Event.checkIsEventDispatchThread();

    if (value == null) {
      this.value = null;
      listBox.clearSelection();
      return;
    }

    for (int i = 0; i < values.length; i++) {
      // Duplicate values select the first match.
      if (value.equals(values[i])) {
        // The value is stored before the selection changes, so the listener sees no difference and
        // setValue fires no event.
        this.value = value;
        listBox.setSelectedIndex(i);
        return;
      }
    }

    throw new IllegalArgumentException("Unrecognized value: " + value);
  }

}
