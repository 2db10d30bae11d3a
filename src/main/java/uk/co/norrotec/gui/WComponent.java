/*
 * Defines the operations shared by all wrapped input fields. These are a typed value with change
 * listeners, checks for validity and for an edit in progress, and controls for layout, enablement,
 * tooltips, mnemonics and focus that act on the Swing component and its optional label.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Variable;

/**
 * Wrapper for managing a Swing component and its label
 */

public interface WComponent<T> extends Variable<T> {

    /**
     * Get the component's value
     * @return the component's value.
     */
    T getValue();

    /**
     * Set the component to a given value.
     * @param newValue the value to be set.
     */
    void setValue(T newValue);

    /**
     * Test whether the contents of the component have changed but there
     * is no guarantee that the change is finished.
     * @return true if change is in progress.
     */
    boolean isChanging();

    /**
     * Check that the data in the component is a valid value.
     * @return true if value is valid.
     */
    boolean checkValue();

    /**
     * Check whether the value of the component matches the given value.
     * @param test the value to be tested for.
     * @return true if value has changed.
     */
    boolean valueChanged(T test);

    /**
     * Add a listener for events fired by this component.
     * @param listener the listener that receives events.
     */
    void addValueListener(ValueListener listener);

    /**
     * Remove a listener so that it will no longer receive events fired by
     * this component.
     * @param listener the listener that will no longer receive events.
     */
    void removeValueListener(ValueListener listener);

    /**
     * In WAbstractComponent this is null when the wrapper was created without a label.
     */
    JLabel getLabel();

    JComponent getComponent();

    /**
     * w is the width in pixels. setWidthChars takes a number of characters instead.
     */
    void setWidth(int w);

    void setWidthChars(int n);

    void setAlignment(int align);

    void setEnabled(boolean enabled);

    void setMnemonic(int ch);

    /**
     * index picks which character of the displayed text is underlined.
     */
    void setMnemonic(int ch, int index);

    void setToolTipText(String text);

    /**
     * The array form is used by WComboBox. WAbstractComponent ignores it.
     */
    void setToolTipText(String[] text);

    /**
     * Request focus for this component.
     * This corresponds to the equivalent JComponent method,
     * and is executed on the AWT event dispatch thread.
     */
    void requestFocusInWindow();

    /**
     * In WAbstractComponent, making a component non-editable also disables it and removes it from
     * focus traversal.
     */
    void setEditable(boolean editable);

    void setBackground(Color c);
}
