/*
 * Swing card that edits one slave register chosen from the register model. The constructor builds
 * a heading, a grid of edit fields, a button panel and a status bar, and wires listeners so that
 * every field edit re-checks whether Apply and Reset should be enabled. The shared `register`
 * field holds the register being edited: selectRegister moves a model listener onto it,
 * getValuesFromModel copies its attributes into the fields, and the Apply listener validates them
 * and writes them back through putValuesToModel. Status bar changes and button-state changes are
 * forwarded to this card's own status listeners, and the constructor and Apply handler both check
 * that they run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WDoubleField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * GUI to edit slave registers.
 */
public class RegisterEdit implements TreeCard
{
    /** Owning frontend */
    private final Frontend frontend;

    /** Register model */
    private final Registers registers;

    /** Selector for register */
    private final Registers.Selector registerSelector;

    /** Field for register name */
    private final WComponent<String> nameField;

    /** Field for register unit */
    private final WComponent<String> unitField;

    /** Field for offset */
    private final WComponent<Double> offsetField;

    /** Field for scale */
    private final WComponent<Double> scaleField;

    /** Field for register value */
    private final WNumericField valueField;

    /** Selector for register type */
    private final TypeSelector typeSelector;

    /** Selector for display radix */
    private final RadixSelector radixSelector;

    /** Enabler for writing */
    private final WComponent<Boolean> writableCheckBox;

    /** Button to apply changes */
    private final JButton applyButton;

    /** Button to reset field values */
    private final JButton resetButton;

    /** Outer panel */
    private final JPanel outerPanel;

    /** Status bar */
    private final StatusBar statusBar;

    /** Listener for model changes */
    private final ValueListener modelListener;

    /** Selected register */
    private final Variable<Register> selectedRegister;

    /** Current register */
    private Register register;

    /** Status listeners */
    private final ValueEventSource statusListeners;

    /**
     * Create register edit GUI.
     * 
     * @param frontend
     *            owning frontend
     * @param registers
     *            register model
     */
    public RegisterEdit(Frontend frontend, Registers registers)
    {
        // Construction must run on the event dispatch thread because it creates Swing components
        // and adds listeners to shared model objects.
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.registers = registers;
        // Created before the status bar listener below is added, since that listener fires through
        // this source.
        statusListeners = new ValueEventSource();
        statusBar = new StatusBar("regedit", frontend.getHelpViewer());
        // Any status bar change is passed on to this card's status listeners, so the owner can
        // refresh error or change state.
        statusBar.addStatusListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                fireStatusChanged();
            }
        });

        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());

        JLabel label = Gui.createDialogHeading("Edit Register");
        outerPanel.add(label, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        JPanel centerPanel = new JPanel();
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BorderLayout());

        ButtonPanel buttonPanel = new ButtonPanel();
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        // The selected-register variable is shared with the model; `register` stays null until
        // selectRegister runs, so every field starts disabled.
        selectedRegister = registers.getSelectedRegister();
        register = null;

        GridBagPanel fieldPanel = new GridBagPanel();
        centerPanel.add(fieldPanel, BorderLayout.CENTER);

        // Kept disabled here; setEnabled enables it once the model holds at least one register.
        registerSelector = registers.createSelector();
        registerSelector.setEnabled(false);
        fieldPanel.addComponent(registerSelector);

        nameField = new WTextField(statusBar, "Name");
        nameField.setToolTipText("Optional name for register");
        nameField.setMnemonic(KeyEvent.VK_N);
        nameField.setEnabled(false);
        nameField.setWidthChars(20);
        fieldPanel.addComponent(nameField);

        unitField = new WTextField(statusBar, "Unit");
        unitField.setToolTipText("Optional unit for value");
        unitField.setEnabled(false);
        unitField.setMnemonic(KeyEvent.VK_U);
        unitField.setWidthChars(10);
        fieldPanel.addComponent(unitField);

        typeSelector = new TypeSelector();
        typeSelector.setEnabled(false);
        fieldPanel.addComponent(typeSelector);
        // A type change retargets the value field's numeric type and then re-runs setEnabled,
        // because float and int1 types force a decimal radix, which in turn affects scale and
        // offset.
        typeSelector.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                statusBar.clear("re4");
                Numeric.Type value = typeSelector.getValue();
                valueField.setType(value);
                enableScaleOffset();
                setEnabled();
            }
        });

        radixSelector = new RadixSelector(true);
        radixSelector.setEnabled(false);
        fieldPanel.addComponent(radixSelector);
        // A new radix goes straight into the value field; enableScaleOffset then resets scale and
        // offset if the radix is neither 10 nor 0.
        radixSelector.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                valueField.setRadix(radixSelector.getRadix());
                enableScaleOffset();
            }
        });

        offsetField = new WDoubleField(statusBar, "Offset");
        offsetField.setToolTipText("Offset to be used when displaying value");
        offsetField.setEnabled(false);
        offsetField.setMnemonic(KeyEvent.VK_O);
        offsetField.setWidthChars(10);
        fieldPanel.addComponent(offsetField);
        // The offset is pushed into the value field at once, so the shown value reflects it before
        // Apply is pressed.
        offsetField.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                valueField.setOffset(offsetField.getValue());
            }
        });

        scaleField = new WDoubleField(statusBar, "Scale");
        scaleField.setToolTipText("Scale to be used when displaying value");
        scaleField.setEnabled(false);
        scaleField.setMnemonic(KeyEvent.VK_S);
        scaleField.setWidthChars(10);
        fieldPanel.addComponent(scaleField);
        // Like the offset, the scale is applied to the value field immediately for display.
        scaleField.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                valueField.setScale(scaleField.getValue());
            }
        });

        valueField = new WNumericField(statusBar, "Value");
        // The value field starts as int16 until the type selector's listener sets the type of a
        // loaded register.
        valueField.setType(Numeric.Type.int16);
        valueField.setToolTipText("Value in register");
        valueField.setMnemonic(KeyEvent.VK_V);
        valueField.setWidthChars(10);
        valueField.setEnabled(false);
        fieldPanel.addComponent(valueField);

        writableCheckBox = new WCheckBox("Write", "Enable", false);
        writableCheckBox.setToolTipText("Whether value can written to by master");
        writableCheckBox.setMnemonic(KeyEvent.VK_W);
        writableCheckBox.setEnabled(false);
        fieldPanel.addComponent(writableCheckBox);

        // Apply validates and writes the fields; Reset reloads them from the register, discarding
        // edits, then recomputes enabledness.
        applyButton = buttonPanel.addButton("Apply", null, new ApplyButtonListener());
        resetButton = buttonPanel.addButton("Reset", null, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                getValuesFromModel();
                setEnabled();
            }
        });
        resetButton.setMnemonic(KeyEvent.VK_R);
        buttonPanel.addButton(getHelpAction());

        // Shared by every edit field: after any edit, Apply and Reset are enabled only while
        // valuesChanged finds a difference from the register, and the "re5" status is cleared.
        ValueListener changeListener = new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                statusBar.clear("re5");
                setButtonsEnabled(valuesChanged());
            }
        };

        nameField.addValueListener(changeListener);
        unitField.addValueListener(changeListener);
        valueField.addValueListener(changeListener);
        typeSelector.addValueListener(changeListener);
        radixSelector.addValueListener(changeListener);
        offsetField.addValueListener(changeListener);
        scaleField.addValueListener(changeListener);
        writableCheckBox.addValueListener(changeListener);

        // Attached only to the current register by selectRegister; any change in that register
        // reloads all fields, overwriting unapplied edits.
        modelListener = new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                getValuesFromModel();
                setEnabled();
            }
        };

        // When the model's selection changes, the model listener is moved to the newly selected
        // register.
        selectedRegister.addValueListener(new ValueListener()
        {
            @Override
            public void valueChanged(ValueEvent event)
            {
                selectRegister();
            }
        });

        frontend.addBackendStateListener(new BackendState.Listener()
        {
            @Override
            public void stateChanged(BackendState state)
            {
                // The type can only be changed while the backend is stopped, even when a register
                // is selected; setEnabled checks the backend state too.
                typeSelector.setEnabled(register != null && state.isStopped);
            }
        });

        // Any change to the set of registers clears the "re1" status message.
        registers.addValueListener(statusBar.getClearListener("re1"));
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#getPanel()
     */
    @Override
    public JPanel getPanel()
    {
        return outerPanel;
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#getTag()
     */
    @Override
    public String getTag()
    {
        return "register.edit";
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#getName()
     */
    @Override
    public String getName()
    {
        return "Edit Register";
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#getHelpAction()
     */
    @Override
    public Action getHelpAction()
    {
        // Help for this card opens the register editing section.
        return frontend.getHelpAction("registers#register_editing");
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#getDefaultButton()
     */
    @Override
    public JButton getDefaultButton()
    {
        // Apply is offered as this card's default button.
        return applyButton;
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#getToolTipText()
     */
    @Override
    public String getToolTipText()
    {
        return null;
    }

    /**
     * Selects current register.
     */
    private void selectRegister()
    {
        // Compared by identity, so reselecting the same register keeps unapplied edits. The old
        // register loses the model listener first so its later changes no longer reload the form.
        // When the selection becomes null the fields keep their old values but setEnabled disables
        // them.
        Register selected = selectedRegister.getValue();
        if (selected != register) {
            if (register != null) {
                register.removeValueListener(modelListener);
            }

            register = selected;

            if (register != null) {
                register.addValueListener(modelListener);
                getValuesFromModel();
            }

            setEnabled();
        }
    }

    /**
     * Sets enabledness of GUI components.
     */
    private void setEnabled()
    {
        boolean hasRegister = register != null;

        // The register selector depends only on the model being non-empty, not on a register being
        // selected.
        registerSelector.setEnabled(registers.getSize() != 0);
        nameField.setEnabled(hasRegister);
        unitField.setEnabled(hasRegister);
        offsetField.setEnabled(hasRegister);
        scaleField.setEnabled(hasRegister);
        valueField.setEnabled(hasRegister);
        // The type may change only while the backend is stopped, matching the backend state
        // listener.
        typeSelector.setEnabled(hasRegister && frontend.isStopped());

        Numeric.Type type = typeSelector.getValue();
        // Float and int1 types offer no radix choice, so both the selector and the value field are
        // forced to radix 10.
        if (type.isFloat() || type == Numeric.Type.int1) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            valueField.setRadix(10);
        } else {
            radixSelector.setEnabled(hasRegister);
        }

        // Called after the radix is settled, so scale and offset enablement sees the final radix.
        enableScaleOffset();

        writableCheckBox.setEnabled(hasRegister);
    }

    /**
     * Enables or disables scale and offset. Scale and offset are disabled and
     * set to 1.0 and 0.0 if the current radix is not decimal or auto.
     */
    private void enableScaleOffset()
    {
        // Example: a register with scale 2.0 switched to radix 16 has the scale field set to 1.0,
        // so valuesChanged reports a change and Apply would store scale 1.0.
        int radix = radixSelector.getRadix();
        boolean enabled = radix == 10 ||
                radix == 0;

        if (enabled) {
            offsetField.setEnabled(register != null);
            scaleField.setEnabled(register != null);
        } else {
            offsetField.setValue(0.0);
            scaleField.setValue(1.0);

            valueField.setOffset(0.0);
            valueField.setScale(1.0);

            offsetField.setEnabled(false);
            scaleField.setEnabled(false);
        }
    }

    /**
     * Initializes GUI. Called when GUI becomes active.
     */
    @Override
    public void initialize()
    {
        // Called when the card becomes active, so a selection made while it was inactive is picked
        // up and the button state is recomputed.
        selectRegister();
        setButtonsEnabled(valuesChanged());
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#hasUnappliedChanges()
     */
    @Override
    public boolean hasUnappliedChanges()
    {
        return valuesChanged();
    }

    /**
     * @see uk.co.norrotec.gui.TreeCard#hasError()
     */
    @Override
    public boolean hasError()
    {
        return statusBar.hasError();
    }

    /**
     * Checks field updates.
     */
    private boolean checkValues()
    {
        // The && chain stops at the first field whose check fails; later fields are not checked.
        return nameField.checkValue() && unitField.checkValue() && valueField.checkValue()
                && typeSelector.checkValue() && radixSelector.checkValue() && offsetField.checkValue()
                && scaleField.checkValue() && writableCheckBox.checkValue();
    }

    /**
     * Sets button enabledness.
     * 
     * @param enabled
     *            whether button is enabled
     */
    private void setButtonsEnabled(boolean enabled)
    {
        Gui.setEnabled(applyButton, enabled);
        Gui.setEnabled(resetButton, enabled);
        // Fired after every button-state change so the owner can re-query hasUnappliedChanges.
        fireStatusChanged();
    }

    /**
     * Gets register values from model.
     */
    private void getValuesFromModel()
    {
        // With no register the fields keep their values, but the buttons are still disabled below.
        statusBar.clear("re2");

        if (register != null) {
            nameField.setValue(register.getName());
            unitField.setValue(register.getUnit());
            typeSelector.setValue(register.getType());

            int radix = register.getRadix();
            radixSelector.setRadix(radix);
            valueField.setRadix(radix);

            double offset = register.getOffset();
            double scale = register.getScale();

            offsetField.setValue(offset);
            scaleField.setValue(scale);

            // Offset and scale reach the value field before the value itself is set, so it is
            // shown with this register's scaling.
            valueField.setOffset(offset);
            valueField.setScale(scale);

            // If setting the type selector fired its listener, the value field already has the
            // register's type at this point.
            valueField.setValue(register.getValue());

            writableCheckBox.setValue(register.getWritable());
        }

        // The fields now match the register, so there is nothing to apply or reset.
        setButtonsEnabled(false);
    }

    /**
     * Puts register values to model.
     */
    private void putValuesToModel()
    {
        // All edited attributes are written in one setValues call; the buttons are then disabled
        // because the fields match the register again.
        if (register != null) {
            register.setValues(nameField.getValue(), valueField.getValue(), unitField.getValue(),
                    radixSelector.getRadix(), offsetField.getValue(), scaleField.getValue(),
                    writableCheckBox.getValue());
        }

        setButtonsEnabled(false);
    }

    /**
     * Checks whether any values have changed.
     * 
     * @return true if any values have changed
     */
    private boolean valuesChanged()
    {
        // With no register there is nothing to compare, so no change is reported and Apply and
        // Reset stay disabled.
        if (register == null)
            return false;

        // Radix and writable are compared directly, the other fields through their valueChanged
        // checks against the register's current values; evaluation stops at the first difference.
        return nameField.valueChanged(register.getName()) || unitField.valueChanged(register.getUnit())
                || valueField.valueChanged(register.getValue()) || radixSelector.getRadix() != register.getRadix()
                || offsetField.valueChanged(register.getOffset()) || scaleField.valueChanged(register.getScale())
                || writableCheckBox.getValue() != register.getWritable();
    }

    /**
     * Listener for apply button.
     */
    private class ApplyButtonListener implements ActionListener
    {
        @Override
        public void actionPerformed(ActionEvent event)
        {
            // The Apply handler reads and writes shared GUI and model state, so it checks that it
            // runs on the event dispatch thread.
            Event.checkIsEventDispatchThread();

            // Shouldn't happen
            if (register == null)
                return;

            // Any field that fails its check aborts Apply without writing anything.
            if (!checkValues())
                return;

            try {
                // The register's address and the size of the value field's current type are
                // validated together; a ValueException skips putValuesToModel, so the model is
                // left untouched.
                int address = register.getAddress();
                int size = valueField.getType().getSize();
                registers.checkRegisterSize(address, size);
                putValuesToModel();
                statusBar.clear("re3");
            } catch (ValueException ex) {
                // The error carries the exception's help id so the status bar can link to matching
                // help.
                statusBar.showError(ex.getHelpId(), "Invalid register definition\n" + ex.getMessage());
            }
        }
    }

    /**
     * Notifies status listeners with this card as the event source.
     */
    private void fireStatusChanged()
    {
        statusListeners.fireValueChanged(this);
    }

    /**
     * Lets the owner follow status and unapplied-change updates from this card.
     */
    public void addStatusListener(ValueListener listener)
    {
        statusListeners.addListener(listener);
    }

    /**
     * Removes a listener added by addStatusListener.
     */
    public void removeStatusListener(ValueListener listener)
    {
        statusListeners.removeListener(listener);
    }
}
