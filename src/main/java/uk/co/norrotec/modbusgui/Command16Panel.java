/*
 * Builds the Swing editor for a function 16 command: fields for slave ID, start address, value
 * count, numeric type and radix sit beside a table of values, all backed by one
 * CommandRegisterTableModel. Listeners keep the model in step with the fields and update it only
 * once an edit has settled, then re-fire each change to the panel's own listeners. setCommand
 * loads a Command16, or the defaults, into the fields and the model. setActualResults remembers
 * the last exception, and createCommand packages the current state, that exception included, into
 * a new Command16. Construction and the listener callbacks are checked to run on the event
 * dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command16Panel implements CommandPanel {

    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    /**
     * When true, every input is made read-only, but the fields still show the loaded command.
     */
    private final boolean isTester;
    /**
     * Exception from the last reported result; createCommand stores it as the new command's
     * expected outcome.
     */
    private ModbusException exception;
    private final StatusBar statusBar;
    private final JPanel outerPanel;
    private final CommandRegisterTableModel model;
    private final CommandValuePanel valuePanel;
    private final RadixSelector radixSelector;
    private final WComponent<Integer> addressField;
    private final WComponent<Integer> countField;
    private final TypeSelector typeSelector;
    private final WComponent<Integer> slaveIdField;

    /**
     * Every control starts from a fixed default except the slave ID, which is taken from the
     * general settings.
     */
    public Command16Panel(Frontend frontend, Settings settings,
        StatusBar statusBar, boolean isTester) {

        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource();
        exception = null;
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(Gui.createDialogHeading(getTitle(), 16), BorderLayout.NORTH);

        GridBagPanel panel = new GridBagPanel();
        outerPanel.add(panel, BorderLayout.CENTER);

        GridBagPanel gridbagPanel = new GridBagPanel();
        // The same constraints object is reused, so the input fields occupy the default cell and
        // the value table, placed at gridx 1, sits to their right.
        GridBagConstraints constraints = panel.createConstraints();
        panel.add(gridbagPanel, constraints);

        int tmp = (Integer) settings.getGeneral().getSlaveId().getValue();
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, tmp);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic('I');
        slaveIdField.setEditable(!isTester);
        gridbagPanel.addComponent(slaveIdField);

        addressField =
            new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of first register");
        addressField.setWidthChars(8);
        addressField.setMnemonic('A');
        addressField.setEditable(!isTester);
        gridbagPanel.addComponent(addressField);

        // Count is limited to 1 through 65535 and sets the number of values the model holds.
        countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
        countField.setToolTipText("Number of values");
        countField.setMnemonic('O');
        countField.setWidthChars(8);
        countField.setEditable(!isTester);
        gridbagPanel.addComponent(countField);

        typeSelector = new TypeSelector();
        typeSelector.setEditable(!isTester);
        gridbagPanel.addComponent(typeSelector);

        radixSelector = new RadixSelector(true);
        radixSelector.setRadix(10);
        radixSelector.setEditable(!isTester);
        gridbagPanel.addComponent(radixSelector);

        // The model is seeded from the controls' starting values, so it begins with one value at
        // address 0 in radix 10.
        model = new CommandRegisterTableModel(
            settings.getBigValue().getValue(),
            addressField.getValue(),
            typeSelector.getValue(),
            radixSelector.getValue(),
            countField.getValue(),
            true, false);
        valuePanel = new CommandValuePanel("Values", model, statusBar, true, 10);
        valuePanel.setMnemonic('V');
        constraints.gridx = 1;
        panel.add(valuePanel, constraints);

        // Slave ID and value edits do not change the model's layout, so this listener only passes
        // their events on.
        ValueListener listener = new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    Event.checkIsEventDispatchThread();
                    listeners.fireValueChanged(event);
                }
            };
        slaveIdField.addValueListener(listener);
        valuePanel.addValueListener(listener);

        typeSelector.addValueListener(
            new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    // The model is reshaped only once the selection has settled, not on each
                    // intermediate event. setEnabled(true) then applies the radix rule to the new
                    // type.
                    if (!event.isChanging()) {
                        Numeric.Type newType = typeSelector.getValue();

                        model.setType(newType);
                        setEnabled(true);
                    }
                    listeners.fireValueChanged(event);
                }
            }
        );

        radixSelector.addValueListener(
            new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    // As with type, the model takes the new radix only after the change is
                    // complete, while every event is still forwarded.
                    if (!event.isChanging())
                        model.setRadix(radixSelector.getValue());
                    listeners.fireValueChanged(event);
                }
            }
        );

        addressField.addValueListener(
            new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    // A new start address is pushed to the model once editing settles, and events
                    // fired while the value is still changing only reach the panel's listeners.
                    if (!event.isChanging())
                        model.setAddress(addressField.getValue());
                    listeners.fireValueChanged(event);
                }
            }
        );

        countField.addValueListener(
            new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    // Changing the count resizes the model, so the value table gains or loses rows
                    // to match the new count.
                    if (!event.isChanging())
                        model.setSize(countField.getValue());
                    listeners.fireValueChanged(event);
                }
            }
        );

        // Listens to the shared big-value setting, so a change made elsewhere in the settings also
        // reaches this model.
        settings.getBigValue().addValueListener(
            new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    if (!event.isChanging())
                        model.setBigValueFlags(settings.getBigValue().getValue());
                    listeners.fireValueChanged(event);
                }
            }
        );
    }

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTitle() {
        return Command16.typeName;
    }

    @Override
    public String getTag() {
        return Command16.tag;
    }

    @Override
    public String getName() {
        return "16 Write Registers";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    @Override
    public void initialize() {
    }

    /**
     * Enables or disables the GUI elements.
     * @param enable If true, then the GUI elements are enabled.
     */
    @Override
    public void setEnabled(boolean enable) {
        slaveIdField.setEnabled(enable);
        typeSelector.setEnabled(enable);

        // Float and single-bit types are shown only in decimal. For them the radix selector is
        // forced to 10 and disabled even when enable is true; other types follow enable.
        Numeric.Type type = typeSelector.getValue();

        if (type.isFloat() || type == Numeric.Type.int1) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            model.setRadix(10);
        } else {
            radixSelector.setEnabled(enable);
        }
        countField.setEnabled(enable);
        addressField.setEnabled(enable);
        valuePanel.setEnabled(enable);
    }

    /**
     * Checks the validity of all fields.
     * Returns false if any field is invalid.
     */
    @Override
    public boolean checkFields() {

        // Checks stop at the first invalid control, so later controls are not checked. stopEditing
        // ends any table edit in progress and returns false if it cannot.
        assert EventQueue.isDispatchThread();
        if (!slaveIdField.checkValue())
            return false;
        if (!typeSelector.checkValue())
            return false;
        if (!radixSelector.checkValue())
            return false;
        if (!countField.checkValue())
            return false;
        if (!addressField.checkValue())
            return false;
        if (!valuePanel.stopEditing())
            return false;
        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        slaveIdField.setValue(slaveId);
    }

    /**
     * Sets the fields to reflect the command.
     * 
     * @param command null means reset the fields to default.
     */
    @Override
    public void setCommand(Command command) {
        // Any table edit in progress is dropped first, so it is not applied to the data being
        // loaded.
        valuePanel.cancelEditing();
        if (command == null) {
            // A reset restores the defaults, taking the slave ID from the general settings, then
            // reconfigures the model from the controls and clears it with reset.
            int generalSlaveId =
                (Integer) settings.getGeneral().getSlaveId().getValue();
            slaveIdField.setValue(generalSlaveId);
            addressField.setValue(0);
            countField.setValue(1);
            typeSelector.setValue(Numeric.Type.int16);
            radixSelector.setValue(10);
            model.setAddress(0);
            model.setType(typeSelector.getValue());
            model.setRadix(radixSelector.getValue());
            model.setSize(countField.getValue());
            model.reset();
            return;
        }

        // A command of any other class makes this cast throw ClassCastException.
        Command16 cmd = (Command16) command;

        slaveIdField.setValue(cmd.getSlaveId());
        addressField.setValue(cmd.getAddress());
        // The count field follows the number of stored values; for example, a command with three
        // values shows a count of 3.
        countField.setValue(cmd.getData().length);
        typeSelector.setValue(cmd.getType());
        radixSelector.setValue(cmd.getRadix());
        // Address, type and radix reach the model before setData, so the values arrive in a model
        // already set to the command's type.
        model.setAddress(cmd.getAddress());
        model.setType(cmd.getType());
        model.setRadix(cmd.getRadix());
        model.setData(cmd.getData().clone());
    }

    @Override
    public void setActualResults(Command.Result result) {

        // A null result, or one without an exception, clears the remembered exception; a result
        // with an exception also shows it on the status bar.
        if (result == null) {
            exception = null;
        } else {
            exception = result.getException();
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    @Override
    public Command16 createCommand(String name) {

        // The name comes from the caller; every other part comes from the current controls and
        // model, with the last reported exception as the expected outcome.
        return new Command16(name, slaveIdField.getValue(),
            addressField.getValue(), typeSelector.getValue(),
            radixSelector.getValue(), model.getData(),
            exception);
    }

    @Override
    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }
}
