/*
 * Base for wrappers that pair one Swing component with an optional label and share the
 * value-listener plumbing. Subclasses must call initialize with their component before any other
 * method, because the width, enable, tooltip and focus calls all act on the stored component.
 * Enabled and editable are kept as two flags, and the component is enabled only when both are
 * true. The label follows only the enabled flag. Subclasses report value changes through
 * fireValueChanged.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;

/**
 * Wrapper for managing a Swing component and its label
 */

public abstract class WAbstractComponent<T> implements WComponent<T> {

    /**
     * Set of listeners for Value events fired by this component.
     */
    protected final ValueEventSource listeners;
    private JComponent component;
    private JLabel label;
    private boolean enabled;
    private boolean editable;

    protected WAbstractComponent() {
        listeners = new ValueEventSource();
        enabled = true;
        editable = true;
    }

    /**
     * Initializes the fields that are common to all wrappers and do some
     * additional processing that is common to all Swing components.
     * @param c the component that we're wrapping
     * @param lab the label to the left of the component
     */
    protected void initialize(JComponent c, String lab) {
        Event.checkIsEventDispatchThread();

        this.component = c;
        // A null label means no JLabel at all. An empty string gives a JLabel with no text and no
        // colon. Any other text gets a colon, so "Port" becomes "Port:".
        if (lab == null) {
            label = null;
        } else {
            if (!lab.equals("")) {
                lab += ":";
            }
            label = new JLabel(lab, JLabel.LEFT);
            // Links the label to the component, so the label's mnemonic moves focus to the
            // component.
            label.setLabelFor(c);
        }
    }

    /**
     * Get the wrapper's Swing component
     * @return the Swing component
     */
    public JComponent getComponent() {
        return component;
    }

    /**
     * Get the wrapper's label
     * @return the label
     */
    public JLabel getLabel() {
        return label;
    }

    public boolean checkValue() {
        return true;
    }

    /**
     * Test whether the contents of the component have changed but there
     * is no guarantee that the change is finished.
     * @return true if change is in progress.
     */
    public boolean isChanging() {
        return false;
    }

    /**
     * Check whether the value of the component matches the given value.
     * @param test the value to be tested for.
     * @return true if value has changed.
     */
    public boolean valueChanged(T test) {
        if (test == null) {
            return getValue() != null;
        }
        // An edit still in progress counts as a change even when the current value equals test.
        return isChanging() || !test.equals(getValue());
    }

    public void setWidth(int w) {
        Event.checkIsEventDispatchThread();

        // Widths only grow. A preferred or minimum width already above w is kept, so a preferred
        // width of 120 with w of 80 stays 120. The maximum is then pinned to the preferred size,
        // so layouts cannot stretch the component wider.
        Dimension d = component.getPreferredSize();
        if (d.width < w) {
            component.setPreferredSize(new Dimension(w, d.height));
        }
        d = component.getMinimumSize();
        if (d.width < w) {
            component.setMinimumSize(new Dimension(w, d.height));
        }
        component.setMaximumSize(component.getPreferredSize());
    }

    public void setWidthChars(int n) {
        Event.checkIsEventDispatchThread();

        setWidth(Gui.getTextWidth(n));
    }

    public void setAlignment(int align) {
    }

    /**
     * Enable or disable this component
     * @param e if true will enable, otherwise disable.
     */
    public void setEnabled(boolean e) {
        Event.checkIsEventDispatchThread();

        this.enabled = e;
        // The component is usable only when it is both enabled and editable. The label ignores the
        // editable flag.
        component.setEnabled(e && editable);
        if (label != null) {
            label.setEnabled(e);
        }
    }

    public void setEditable(boolean e) {
        this.editable = e;
        component.setEnabled(enabled && e);
        // A non-editable component is also taken out of the focus cycle.
        component.setFocusable(e);
    }

    public void setToolTipText(String text) {
        Event.checkIsEventDispatchThread();

        component.setToolTipText(text);
        if (label != null) {
            label.setToolTipText(text);
        }
    }

    public void setToolTipText(String[] text) {
    }

    public void setMnemonic(int ch) {
        if (label != null) {
            label.setDisplayedMnemonic(ch);
        }
    }

    public void setMnemonic(int ch, int index) {
        Event.checkIsEventDispatchThread();

        if (label != null) {
            label.setDisplayedMnemonic(ch);
            label.setDisplayedMnemonicIndex(index);
        }
    }

    /**
     * Request focus for this component.
     * This corresponds to the equivalent JComponent method,
     * and is executed on the AWT event dispatch thread.
     */
    public void requestFocusInWindow() {
        Event.checkIsEventDispatchThread();

        component.requestFocusInWindow();
    }

    public void setBackground(Color c) {
        component.setBackground(c);
    }

    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

    /**
     * Sends a Value event with this wrapper as its source. The changing flag tells listeners that
     * the edit may not be finished.
     */
    protected void fireValueChanged(boolean changing) {
        listeners.fireValueChanged(this, changing);
    }
}
