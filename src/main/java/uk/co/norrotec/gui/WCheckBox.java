/*
 * Wraps a JCheckBox and keeps a Boolean that mirrors the box's selected state. A Value event is
 * fired when the box is toggled, but not when the change comes through setValue. An optional label
 * to the left and the box's own text share the mnemonic handling.
 */
package uk.co.norrotec.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import uk.co.norrotec.event.Event;

/**
 * A Swing checkbox
 */

public class WCheckBox extends WAbstractComponent<Boolean> {

    private final JCheckBox checkBox;
    private final String text;
    private Boolean value;

    public WCheckBox(String label, String text, boolean initval) {
        Event.checkIsEventDispatchThread();

        this.value = initval;
        this.checkBox = new JCheckBox(text, initval);
        initialize(checkBox, label);
        this.text = text;
        checkBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                boolean v = checkBox.isSelected();

                // Comparing with the stored value filters out selections made by setValue, which
                // updates value first.
                if (v != value) {
                    value = v;
                    fireValueChanged(false);
                }
            }
        });
    }

    /**
     * Construct and initialize a checkbox.
     * The checkbox is constructed to the right of the label given.
     * @param text the label to be displayed to the right of the checkbox.
     * @param initval the initial boolean value to be displayed
     *        (true if the check should be ticked initially).
     */
    public WCheckBox(String text, boolean initval) {
        this(null, text, initval);
    }

    public Boolean getValue() {
        return value;
    }

    public void setValue(Boolean newValue) {
        Event.checkIsEventDispatchThread();

        // value is set before the box, so the item listener sees no difference and fires no event.
        value = newValue;
        checkBox.setSelected(newValue);
    }

    @Override
    public void setMnemonic(int ch) {
        Event.checkIsEventDispatchThread();

        JLabel label = getLabel();

        // A left label takes the mnemonic. Otherwise the box's own text takes it, if there is any
        // text.
        if (label != null) {
            label.setDisplayedMnemonic(ch);
        } else if (text != null) {
            checkBox.setMnemonic(ch);
        }
    }

    @Override
    public void setMnemonic(int ch, int index) {
        Event.checkIsEventDispatchThread();

        JLabel label = getLabel();
        if (label != null) {
            // index counts across the label text and then the box text. With the label "Mode:" (5
            // characters) and an index of 7, the mnemonic goes to position 2 of the box text.
            if (index < label.getText().length()) {
                label.setDisplayedMnemonic(ch);
                label.setDisplayedMnemonicIndex(index);
                return;
            }
            index -= label.getText().length();
        }
        if (text != null) {
            checkBox.setMnemonic(ch);
            checkBox.setDisplayedMnemonicIndex(index);
        }
    }
}
