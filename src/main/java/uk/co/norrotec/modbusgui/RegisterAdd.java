/*
 * A Swing card for defining a batch of registers with identical settings at consecutive addresses.
 * The constructor must run on the event dispatch thread; it builds the fields and wires listeners
 * that keep the value field's type, radix, offset and scale in step with the selectors. A backend
 * state listener allows editing only while the backend is stopped. The Add button checks every
 * field and then creates the requested number of registers, stepping the address by the big-value
 * flags for the register size. It notifies the register set once and moves the address field on,
 * while status bar changes are passed on to this card's status listeners.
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
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

/**
 * Allows user to add new registers.
 */
public class RegisterAdd implements TreeCard {

    /**
     * Supplies the help viewer, help actions and the stopped state that decides whether the scale
     * and offset fields are enabled.
     */
    private final Frontend frontend;
    private final Registers registers;
    private final WComponent<Integer> numberField;
    private final WComponent<Integer> addressField;
    private final WComponent<String> nameField;
    private final WComponent<String> unitField;
    private final WComponent<Double> offsetField;
    private final WComponent<Double> scaleField;
    private final WNumericField valueField;
    private final TypeSelector typeSelector;
    private final RadixSelector radixSelector;
    private final WComponent<Boolean> writableCheckBox;
    private final JPanel outerPanel;
    private final JButton addButton;
    private final JButton resetButton;
    private final StatusBar statusBar;
    /**
     * Listeners registered through addStatusListener, fired whenever the status bar reports a
     * status change.
     */
    private final ValueEventSource statusListeners;

    public RegisterAdd(Frontend frontend, Registers registers) {
        Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.registers = registers;
        statusListeners = new ValueEventSource();
        statusBar = new StatusBar("regadd", frontend.getHelpViewer());
        // Status bar changes are relayed so that whoever hosts the card can re-query hasError.
        statusBar.addStatusListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                fireStatusChanged();
            }
        });
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JLabel heading = Gui.createDialogHeading("Add Registers");
        outerPanel.add(heading, BorderLayout.NORTH);
        outerPanel.add(statusBar, BorderLayout.SOUTH);

        // Holder for the two parts of the card below the heading
        JPanel centerPanel = new JPanel();
        outerPanel.add(centerPanel, BorderLayout.CENTER);
        centerPanel.setLayout(new BorderLayout());

        // Buttons at the bottom of the card
        ButtonPanel buttonPanel = new ButtonPanel();
        centerPanel.add(buttonPanel, BorderLayout.SOUTH);

        GridBagPanel fieldPanel = new GridBagPanel();
        centerPanel.add(fieldPanel, BorderLayout.CENTER);

        numberField =
            new WIntegerField(statusBar,
                              "Quantity",
                              1,
                              0x10000,
                              1);
        numberField.setToolTipText("How many registers to add");
        numberField.setMnemonic(KeyEvent.VK_Q);
        numberField.setWidthChars(10);
        fieldPanel.addComponent(numberField);

        addressField =
            new WIntegerField(statusBar,
                              "Address",
                              0,
                              Integer.MAX_VALUE,
                              0);
        addressField.setToolTipText("Address of register");
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setWidthChars(10);
        fieldPanel.addComponent(addressField);

        nameField =
            new WTextField(statusBar, "Name");
        nameField.setToolTipText("Optional name for register");
        nameField.setMnemonic(KeyEvent.VK_N);
        nameField.setWidthChars(20);
        fieldPanel.addComponent(nameField);

        unitField =
            new WTextField(statusBar, "Unit");
        unitField.setToolTipText("Optional unit for value");
        unitField.setMnemonic(KeyEvent.VK_U);
        unitField.setWidthChars(10);
        fieldPanel.addComponent(unitField);

        // Type selector
        typeSelector = new TypeSelector();
        fieldPanel.addComponent(typeSelector);
        // The listener refers to radixSelector and valueField, which are assigned further down the
        // constructor; it reads them through the enclosing instance only when fired, so no type
        // change may be fired before those assignments run.
        typeSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                statusBar.clear("ra2");
                Numeric.Type type =
                    typeSelector.getValue();
                // Float types and int1 can only be shown in decimal, so the radix is forced to 10
                // and locked; for example, picking a float type after choosing radix 16 returns
                // both selector and value field to decimal.
                if (type.isFloat() || type == Numeric.Type.int1) {
                    radixSelector.setEnabled(false);
                    radixSelector.setRadix(10);
                    valueField.setRadix(10);
                }
                else {
                    radixSelector.setEnabled(true);
                }
                valueField.setType(type);
                // Re-evaluated because the radix may just have been forced back to 10, which can
                // re-enable scale and offset.
                enableScaleOffset();
            }
        });

        // Radix for display
        radixSelector = new RadixSelector(true);
        fieldPanel.addComponent(radixSelector);
        // A switch to a non-decimal radix also resets and disables scale and offset through
        // enableScaleOffset.
        radixSelector.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                valueField.setRadix(radixSelector.getRadix());
                enableScaleOffset();
            }
        });

        offsetField =
            new WDoubleField(statusBar, "Offset");
        offsetField.setToolTipText("Offset to be used when displaying value");
        offsetField.setMnemonic(KeyEvent.VK_O);
        offsetField.setWidthChars(10);
        fieldPanel.addComponent(offsetField);
        // Keeps the value field's display offset equal to the offset field, so the shown value
        // updates as the offset is edited.
        offsetField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                valueField.setOffset(offsetField.getValue());
            }
        });

        scaleField =
            new WDoubleField(statusBar, "Scale");
        // Scale starts at 1, the same neutral value used by setDefaults and enableScaleOffset.
        scaleField.setValue(1d);
        scaleField.setToolTipText("Scale to be used when displaying value");
        scaleField.setMnemonic(KeyEvent.VK_S);
        scaleField.setWidthChars(10);
        fieldPanel.addComponent(scaleField);
        scaleField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                valueField.setScale(scaleField.getValue());
            }
        });

        // Value
        valueField =
            new WNumericField(statusBar, "Value");
        // Starts as int16, the same type setDefaults restores.
        valueField.setType(Numeric.Type.int16);
        valueField.setToolTipText("Value in register");
        valueField.setMnemonic(KeyEvent.VK_V);
        valueField.setWidthChars(17);
        fieldPanel.addComponent(valueField);

        // Writable
        writableCheckBox =
            new WCheckBox("Write", "Enable", false);
        writableCheckBox.setToolTipText(
            "Whether value can written to by master");
        writableCheckBox.setMnemonic(KeyEvent.VK_W);
        fieldPanel.addComponent(writableCheckBox);

        // This button is also returned by getDefaultButton, so pressing Enter on the card adds
        // registers.
        addButton =
            buttonPanel.addButton("Add",
                                  "Add register definition",
                                  new AddButtonListener());
        resetButton =
            buttonPanel.addButton("Reset", null, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    setDefaults();
                }
            });
        resetButton.setMnemonic(KeyEvent.VK_R);
        // Uses the same help action as getHelpAction.
        buttonPanel.addButton(getHelpAction());

        // Listen for changes to backend state
        frontend.addBackendStateListener(new BackendState.Listener() {
            @Override
            public void stateChanged(BackendState state) {
                numberField.setEnabled(state.isStopped);
                addressField.setEnabled(state.isStopped);
                nameField.setEnabled(state.isStopped);
                unitField.setEnabled(state.isStopped);
                valueField.setEnabled(state.isStopped);
                typeSelector.setEnabled(state.isStopped);
                Numeric.Type type =
                    typeSelector.getValue();
                // Whatever the backend state, float and int1 types keep the radix locked at
                // decimal, matching the type selector listener.
                if (type.isFloat() || type == Numeric.Type.int1) {
                    radixSelector.setEnabled(false);
                    radixSelector.setRadix(10);
                    valueField.setRadix(10);
                }
                else {
                    radixSelector.setEnabled(state.isStopped);
                }
                // Scale and offset depend on both the backend state and the radix, so they are
                // handled by the shared helper rather than set here.
                enableScaleOffset();
                writableCheckBox.setEnabled(state.isStopped);
                Gui.setEnabled(addButton, state.isStopped);
            }
        });

        // When registers change, clear any previous message
        registers.addValueListener(statusBar.getClearListener("ra1"));
    }

    /**
     * Clears and disables offset and scale if radix is not decimal.
     */
    private void enableScaleOffset() {
        int radix = radixSelector.getRadix();
        // Radix 0 is treated like decimal, so both allow scaling and an offset.
        if (radix == 10 || radix == 0) {
            // Even with a decimal radix, the fields stay disabled unless the backend is stopped.
            offsetField.setEnabled(frontend.isStopped());
            scaleField.setEnabled(frontend.isStopped());
        }
        else {
            // For a non-decimal radix, for example 16, values are shown raw, so offset becomes 0
            // and scale 1.
            offsetField.setValue(0d);
            scaleField.setValue(1d);
            // The value field is updated directly as well as the offset and scale fields, so it
            // does not rely on their listeners firing.
            valueField.setOffset(0d);
            valueField.setScale(1d);
            offsetField.setEnabled(false);
            scaleField.setEnabled(false);
        }
    }

    /**
     * Gets the main component for this card.
     *
     * @return  the main component
     */
    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    /**
     * Gets the tag used to identify the card.
     *
     * @return  the tag
     */
    @Override
    public String getTag() {
        return "register.add";
    }

    /**
     * Gets the name to be used to identify the card.
     *
     * @return  the name
     */
    @Override
    public String getName() {
        return "Add Registers";
    }

    /**
     * Gets the action that shows help information for this card.
     *
     * @return  the help action
     */
    @Override
    public Action getHelpAction() {
        // Opens the help topic for adding registers.
        return frontend.getHelpAction("registers#registers_adding");
    }

    /**
     * Gets the button that clicking Return (Enter) will activate for this card.
     *
     * @return  the default button
     */
    @Override
    public JButton getDefaultButton() {
        return addButton;
    }

    /**
     * Gets the tooltip text for the card selector button.
     *
     * @return the tooltip text
     */
    @Override
    public String getToolTipText() {
        // No tooltip is provided for the card selector button.
        return null;
    }

    /**
     * Initializes the card.
     */
    @Override
    public void initialize() {
    }

    /**
     * Checks whether card has changes that have not yet been applied.
     *
     * @return  true if there unapplied changes
     */
    @Override
    public boolean hasUnappliedChanges() {
        // Registers are added as soon as Add is clicked, so nothing is ever left pending.
        return false;
    }

    /**
     * Checks whether there are error messages.
     *
     * @return  true if there are error messages
     */
    @Override
    public boolean hasError() {
        // Error state is whatever the status bar currently holds, such as the message from a
        // rejected add.
        return statusBar.hasError();
    }

    /**
     * Restores every field to its starting state, including the value field's offset, scale and
     * radix, which are set directly alongside their controlling fields.
     */
    private void setDefaults() {
        numberField.setValue(1);
        addressField.setValue(0);
        nameField.setValue("");
        unitField.setValue("");
        Numeric.Type defaultType = Numeric.Type.int16;
        typeSelector.setValue(defaultType);
        radixSelector.setRadix(10);
        offsetField.setValue(0d);
        scaleField.setValue(1d);
        valueField.setOffset(0d);
        valueField.setScale(1d);
        valueField.setRadix(10);
        // The value is reset to zero created from the default type, so its type matches the
        // selected type.
        valueField.setValue(defaultType.createValue(0L));
        writableCheckBox.setValue(false);
    }

    private boolean checkValues() {
        // Evaluation is short-circuited: checking stops at the first field whose check fails, and
        // later fields are not checked.
        return numberField.checkValue()
                && addressField.checkValue()
                && nameField.checkValue()
                && unitField.checkValue()
                && valueField.checkValue()
                && typeSelector.checkValue()
                && radixSelector.checkValue()
                && offsetField.checkValue()
                && scaleField.checkValue()
                && writableCheckBox.checkValue();

    }

    /**
     * Handles events from the "Add" button.
     */
    private class AddButtonListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            // The register set is changed only from the event dispatch thread.
            Event.checkIsEventDispatchThread();

            // If any field fails its check, the click is abandoned before any register is touched.
            if (checkValues() == false) {
                return;
            }

            // Unpack all the fields
            int count = numberField.getValue();
            int address = addressField.getValue();
            String name = nameField.getValue();
            String unit = unitField.getValue();
            int radix = radixSelector.getRadix();
            double offset = offsetField.getValue();
            double scale = scaleField.getValue();
            boolean writable = writableCheckBox.getValue();
            // These flags set how far the address advances for each register, depending on its
            // size.
            BigValueFlags bigValueFlags = registers.getBigValueFlags();

            // Add the registers
            int firstAddress;
            int lastAddress;
            try {
                // The whole range is checked before the loop, so a rejected range is reported
                // before any register is created.
                registers.checkNewRegisters(address, valueField.getType().
                        getSize(), count);
                firstAddress = address;
                lastAddress = address;
                // Each pass adds one register and records its address as the last one; for
                // example, if addressIncrement returned 2, address 100 with a count of 3 would
                // give registers at 100, 102 and 104, and the address field would then show 106.
                for (int index = 0; index < count; ++index) {
                    Register register = new Register(address);
                    register.setName(name);
                    register.setUnit(unit);
                    // The value is fetched from the value field on each pass, so every register is
                    // given the field's current value.
                    register.setValue(valueField.getValue());
                    register.setRadix(radix);
                    register.setOffset(offset);
                    register.setScale(scale);
                    register.setWritable(writable);
                    registers.addRegister(register);
                    lastAddress = address;
                    // The step comes from the new register's own type size, converted into an
                    // address increment by the big-value flags.
                    address += bigValueFlags.addressIncrement(
                        register.getType().getSize());
                }
                // Listeners are notified once for the whole batch rather than once per register.
                registers.registersChanged();
                // Update address field to be the next address to continue
                // counts
                addressField.setValue(address);

                // A single register is reported by its address; a batch is reported by its first
                // and last addresses.
                statusBar.showInfo(
                    count == 1 ? "Register " + firstAddress + " added"
                        : "Registers " + firstAddress + " to " +
                                     lastAddress + " added");
            }
            catch (ValueException ex) {
                // The help id from the exception is passed to the status bar along with its
                // message.
                statusBar.showError(ex.getHelpId(),
                                    "Invalid register definition\n"
                                    + ex.getMessage());
            }
        }
    }

    private void fireStatusChanged() {
        // This card is passed as the source of the event.
        statusListeners.fireValueChanged(this);
    }

    /**
     * Adds a status change listener.
     *
     * @param listener the listener to add
     */
    @Override
    public void addStatusListener(ValueListener listener) {
        // Listeners added here are told whenever the status bar's status changes.
        statusListeners.addListener(listener);
    }

    /**
     * Removes a status change listener.
     *
     * @param listener the listener to remove
     */
    @Override
    public void removeStatusListener(ValueListener listener) {
        // Stops the listener receiving status changes from this card.
        statusListeners.removeListener(listener);
    }

}
