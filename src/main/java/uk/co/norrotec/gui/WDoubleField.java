/*
 * A numeric field that holds a double within minValue to maxValue, built on a WTextField that
 * handles display, layout and listeners. DoubleVerifier checks typed text, reports problems on the
 * status bar and normalizes the text it accepts. Each Value event from the text field then
 * reparses the text into value. setValue works the other way: it range-checks the number and
 * writes its text.
 */
package uk.co.norrotec.gui;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;

/**
 * Field for holding doubles
 */

public class WDoubleField implements WComponent<Double> {

    private final WTextField field;
    /**
     * Kept in step with the text: setValue sets it directly, and it is reparsed after each text
     * change.
     */
    private double value;
    private final StatusBar statusBar;
    private final String label;
    private final double minValue;
    private final double maxValue;
    private final DoubleVerifier verifier;

    public WDoubleField(final StatusBar statusBar, final String label,
            double minValue, double maxValue, double initval) {
        Event.checkIsEventDispatchThread();

        this.statusBar = statusBar;
        this.label = label;
        this.minValue = minValue;
        this.maxValue = maxValue;
        verifier = new DoubleVerifier();
        field = new WTextField(statusBar, label);
        // The initial value goes through setValue's range check, so an initval outside the range
        // throws.
        setValue(initval);
        field.setVerifier(verifier);
        field.addValueListener(new ValueListener() {
            public void valueChanged(ValueEvent event) {
                value = Double.parseDouble(field.getValue().trim());
            }
        });
    }

    /**
     * Construct and initialize a Double field
     * @param statusBar an object to display error messages
     * @param label the label for this field
     */
    public WDoubleField(StatusBar statusBar, String label) {
        // The default range covers every finite double, from -Double.MAX_VALUE to
        // Double.MAX_VALUE, with a starting value of 0.0.
        this(statusBar, label, -Double.MAX_VALUE, Double.MAX_VALUE, 0.0);
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double newValue) {
        Event.checkIsEventDispatchThread();

        // The bounds are inclusive. Out-of-range values throw instead of being clamped.
        if ((newValue < minValue) || (newValue > maxValue)) {
            throw new IllegalArgumentException("Value out of range: " + newValue);
        }
        value = newValue;
        field.setValue(Double.toString(value));
    }

    public boolean isChanging() {
        return field.isChanging();
    }

    public boolean valueChanged(Double test) {
        // An unfinished edit counts as a change even when the cached value equals test.
        return field.isChanging() || !test.equals(value);
    }

    public boolean checkValue() {
        return field.checkValue();
    }

    public void setAlignment(int align) {
        field.setAlignment(align);
    }

    public void setEditable(boolean e) {
        field.setEditable(e);
    }

    private class DoubleVerifier implements Verifier {

        private String rangeMessage() {
            return "Must be a number in the range "
                    + minValue + " to " + maxValue;
        }

        /**
         * Prefixes the field label when there is one, for example "Rate: Value missing".
         */
        private void reportError(String msg) {
            if (label != null) {
                msg = label + ": " + msg;
            }
            statusBar.showError(msg);
        }

        public String verify(String data, boolean quiet) {
            // Quiet checks accept any text unchanged and only clear the status bar. Full checking
            // happens only when quiet is false.
            if (quiet) {
                if (statusBar != null) {
                    statusBar.clear();
                }
                return data;
            }
            // Empty text is reported as missing rather than as a range error.
            if (data.equals("")) {
                reportError("Value missing");
                return null;
            }
            try {
                double v = Double.parseDouble(data);

                // The bounds are inclusive. With a range of 0 to 10, 10.0 passes and 10.5 is
                // rejected.
                if (!((v >= minValue) && (v <= maxValue))) {
                    reportError(rangeMessage());
                    return null;
                }
                if (statusBar != null) {
                    statusBar.clear();
                }
                // Returns the normalized form, so "1e3" becomes "1000.0" and "5" becomes "5.0".
                return Double.toString(v);
            } catch (NumberFormatException e) {
                // conversion not possible, range check not appropriate
            }
            // Text that cannot be parsed gets the same range message as an out-of-range number.
            reportError(rangeMessage());
            return null;
        }
    }

    public void setBackground(Color c) {
        field.setBackground(c);
    }

    public void requestFocusInWindow() {
        field.requestFocusInWindow();
    }

    public void setToolTipText(String text) {
        field.setToolTipText(text);
    }

    public void setToolTipText(String[] text) {
        field.setToolTipText(text);
    }

    public void setMnemonic(int ch) {
        field.setMnemonic(ch);
    }

    public void setMnemonic(int ch, int index) {
        field.setMnemonic(ch, index);
    }

    public void setEnabled(boolean enabled) {
        field.setEnabled(enabled);
    }

    public void setWidth(int w) {
        field.setWidth(w);
    }

    public void setWidthChars(int n) {
        field.setWidthChars(n);
    }

    public JComponent getComponent() {
        return field.getComponent();
    }

    public JLabel getLabel() {
        return field.getLabel();
    }

    public void addValueListener(ValueListener listener) {
        field.addValueListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        field.removeValueListener(listener);
    }
}
