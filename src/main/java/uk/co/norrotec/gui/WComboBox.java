/*
 * Wraps a JComboBox built from two parallel arrays: vals holds the value each row stands for, and
 * items holds what each row displays. A null value marks a separator row. An action listener
 * handles selection changes, steps over separators, and fires a Value event only when the chosen
 * value differs from the stored one. A custom renderer draws separators as themselves and applies
 * the chosen horizontal alignment to ordinary label cells.
 */
package uk.co.norrotec.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;

import uk.co.norrotec.event.Event;

/**
 * Wrapper for managing a Swing combobox and its label
 */

public class WComboBox<T> extends WAbstractComponent<T> {

    private final JComboBox comboBox;
    /**
     * Indexed in the same order as the combo box rows. It holds a copy of the caller's array, so
     * later changes to that array do not affect it.
     */
    private final T[] values;
    private T value;
    /**
     * Row selected last time, compared with the new row to tell whether the selection moved up or
     * down.
     */
    private int lastIndex;
    private int alignment = JLabel.LEFT;

    /**
     * Base constructor for a combo box that holds arbitrary values.
     * Initializes the fields that are common to all instances.
     * @param label the label to the left of the combo box.
     * @param vals an array of values that can be selected.
     * An item in vals can be null, in which case the corresponding item in
     * items must be JSeparator (which will be displayed as a line separating
     * values).
     * @param items an array of values suitable for adding to a combo box.
     */
    public WComboBox(String label, T[] vals, Object[] items) {
        Event.checkIsEventDispatchThread();

        if (items.length != vals.length) {
            throw new IllegalArgumentException(
                    "vals & items have different sizes");
        }
        comboBox = new JComboBox();
        initialize(comboBox, label);
        this.values = vals.clone();
        // Starts at the first value without firing an event, because the listener is added only
        // after the items.
        value = (values.length == 0) ? null : values[0];
        for (Object item : items) {
            comboBox.addItem(item);
        }
        lastIndex = 0;
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index;
                T val;

                index = comboBox.getSelectedIndex();
                val = (index < 0) ? null : values[index];
                if ((val == null) && (index >= 0)) {
                    // Skip nulls (ie: separators) when navigating forwards or
                    // backwards.
                    int i = index;

                    // When moving up or reselecting, search upward for a real value, falling back
                    // to the original index if only separators lie above, and then search
                    // downward. For example, with values [A, null, B], lastIndex 2 and a pick of
                    // row 1, the upward search stops at row 0, so A is selected. setSelectedIndex
                    // re-enters this listener, and the inner call updates value, so the outer
                    // comparison then finds no change.
                    if (i <= lastIndex) {
                        while ((i >= 0) && values[i] == null) {
                            i--;
                        }
                        if (i < 0) {
                            i = index;
                        }
                    }
                    while (i < values.length && values[i] == null) {
                        i++;
                    }
                    // If only separators follow, the separator stays selected and val stays null.
                    if (i < values.length) {
                        // skipped separators, set to new value
                        comboBox.setSelectedIndex(i);
                        index = i;
                        val = values[index];
                    }
                }
                lastIndex = index;
                // The comparison handles null, so a move onto or off a null value also counts as a
                // change.
                if ((val == null) ? value != null : !val.equals(value)) {
                    value = val;
                    fireValueChanged(false);
                }
            }
        });
        @SuppressWarnings("unchecked")
        ListCellRenderer renderer = comboBox.getRenderer();
        @SuppressWarnings("unchecked")
        ListCellRenderer newRenderer = new ListCellRenderer() {
            public Component getListCellRendererComponent(
                    JList list, Object value, int index, boolean isSelected,
                    boolean cellHasFocus) {
                // Separator items are JSeparator components and are returned directly, so they
                // draw as a line.
                if (value instanceof JSeparator) {
                    return (Component)value;
                }
                Component c = renderer.getListCellRendererComponent(
                        list, value, index, isSelected, cellHasFocus);
                if (c instanceof JLabel) {
                    ((JLabel)c).setHorizontalAlignment(alignment);
                }
                return c;
            }
        };

        comboBox.setRenderer(newRenderer);
    }

    /**
     * Set the number of rows visible in the popup menu of this combo box.
     * @param rows the number of rows to be initially displayed.
     * If zero, the number of rows will be the same as the number of items
     * in the list (so the popup menu will not need a scrollbar).
     */
    public void setMaximumRowCount(int rows) {
        // Zero shows every row at once. For example, 8 values give an 8-row popup.
        if (rows == 0) {
            rows = values.length;
        }
        comboBox.setMaximumRowCount(rows);
    }

    public void setAlignment(int align) {
        Event.checkIsEventDispatchThread();

        // The renderer reads this each time it draws, so the new alignment applies to rows drawn
        // after this call.
        alignment = align;
    }

    @Override
    public void setToolTipText(String text[]) {
        Event.checkIsEventDispatchThread();

        Gui.setToolTipText(comboBox, text);
    }

    /**
     * Get the selected value
     * @return the selected value.
     */
    public T getValue() {
        return value;
    }

    /**
     * Set the combo box to a given value.
     * @param newValue the value to be set.
     * @throws IllegalArgumentException if value is not in the list used for
     * the combo box.
     */
    public void setValue(T newValue) {
        Event.checkIsEventDispatchThread();

        if (newValue == null) {
            value = null;
            comboBox.setSelectedIndex(-1);
            return;
        }
        // Matching uses equals. value is set before the index, so the listener finds no change and
        // setValue fires no event.
        for (int i = 0; i < values.length; i++) {
            if (newValue.equals(values[i])) {
                value = newValue;
                comboBox.setSelectedIndex(i);
                return;
            }
        }
        throw new IllegalArgumentException("Unrecognized value: " + newValue);
    }
}
