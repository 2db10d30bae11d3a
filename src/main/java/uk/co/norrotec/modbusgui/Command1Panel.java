/*
 * Builds and runs the editor panel for the Read Coils command. It has slave ID, address, count and
 * compare fields beside a value panel backed by a CommandDiscreteTableModel. Edits to address and
 * count rebase and resize the model once editing settles, and every field change is re-fired to
 * this panel's listeners. setCommand loads a command or defaults into the fields and model.
 * setActualResults fills the model's actual data, setExpectedResults fills its expected data in
 * tester mode, and createCommand reads everything back into a new Command1.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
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
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * Panel for ModbusCommand 1. For use in CommandEditor.
 */
public class Command1Panel implements CommandPanel {

    private final Frontend frontend;
    private final Settings settings;
    private final ValueEventSource listeners;
    private final boolean isTester;
    /**
     * Exception from the last actual result, or null; it is carried into createCommand.
     */
    private ModbusException exception;
    private final StatusBar statusBar;
    private final JPanel outerPanel;
    /**
     * Holds both actual and expected coil values. Its base and size follow the address and count
     * fields.
     */
    private final CommandDiscreteTableModel model;
    private final CommandValuePanel valuePanel;
    private final WComponent<Integer> addressField;
    private final WComponent<Integer> countField;
    private final WComponent<Integer> slaveIdField;
    private final WComponent<Boolean> compareData;

    /**
     * Construct the panel
     *
     * @param frontend
     *            the frontend
     * @param settings
     *            application settings
     * @param statusBar
     *            the status bar for messages
     * @param isTester
     *            whether command is run as tester
     */
    public Command1Panel(Frontend frontend, Settings settings, StatusBar statusBar, boolean isTester) {
        super();
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;

        listeners = new ValueEventSource();
        exception = null;
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(Gui.createDialogHeading("1 Read Coils", 16), BorderLayout.NORTH);
        final GridBagPanel gridPanel = new GridBagPanel();
        outerPanel.add(gridPanel, BorderLayout.CENTER);

        final GridBagPanel settingsPanel = new GridBagPanel();
        GridBagConstraints constraints = gridPanel.createConstraints();
        gridPanel.add(settingsPanel, constraints);

        // The field accepts slave IDs 1 to 255, so a stored 0 is shown as 1.
        int slaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
        if (slaveId == 0)
            slaveId = 1;

        slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic('I');
        slaveIdField.setEditable(!isTester);
        settingsPanel.addComponent(slaveIdField);

        // Covers the full range 0 to 0xFFFF and starts at 0.
        addressField = new WIntegerField(statusBar, "Address", 0, 0xFFFF, 0);
        addressField.setToolTipText("Address of first coil");
        addressField.setWidthChars(8);
        addressField.setMnemonic('A');
        addressField.setEditable(!isTester);
        settingsPanel.addComponent(addressField);

        // Starts at 1; a count of 0 is outside the allowed range.
        countField = new WIntegerField(statusBar, "Count", 1, 0xFFFF, 1);
        countField.setToolTipText("Number of coils");
        countField.setWidthChars(8);
        countField.setMnemonic('O');
        countField.setEditable(!isTester);
        settingsPanel.addComponent(countField);

        compareData = new WCheckBox("Received Data", "Check", true);
        compareData.setToolTipText("Whether to compare expected and actual received data");
        compareData.setEditable(!isTester);
        // Shown only for tester products, but always passed to createCommand.
        if (frontend.getProduct().isTester())
            settingsPanel.addComponent(compareData);

        // Seeded from the fields' initial values, address 0 and count 1, so the model matches them
        // before any event fires.
        model = new CommandDiscreteTableModel(addressField.getValue(), countField.getValue(), false,
                isTester);
        valuePanel = new CommandValuePanel("Received Data", model, statusBar, false, 10);
        constraints.gridx = 1;
        gridPanel.add(valuePanel, constraints);

        {
            // Slave ID and compare flag share one listener that only forwards events, because
            // neither affects the model.
            ValueListener listener = new ValueListener() {
                @Override
                public void valueChanged(ValueEvent event) {
                    Event.checkIsEventDispatchThread();
                    listeners.fireValueChanged(event);
                }
            };

            slaveIdField.addValueListener(listener);
            compareData.addValueListener(listener);
        }

        addressField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // While the value is still changing the model keeps its old base. It is updated
                // once the edit completes, but every event is still forwarded.
                if (!event.isChanging())
                    model.setBase(addressField.getValue());
                listeners.fireValueChanged(event);
            }
        });

        countField.addValueListener(new ValueListener() {
            @Override
            public void valueChanged(ValueEvent event) {
                // As with the address, the model is resized only on a non-changing event; for
                // example, a final value of 10 gives a model of size 10.
                if (!event.isChanging())
                    model.setSize(countField.getValue());
                listeners.fireValueChanged(event);
            }
        });
    }

    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTitle() {
        return "1 Read Coils";
    }

    @Override
    public String getTag() {
        return "cmd_1";
    }

    @Override
    public String getName() {
        return "1 Read Coils";
    }

    @Override
    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    @Override
    public void initialize() {
        // No special tasks
    }

    @Override
    public void setEnabled(boolean enabled) {
        slaveIdField.setEnabled(enabled);
        countField.setEnabled(enabled);
        addressField.setEnabled(enabled);
        compareData.setEnabled(enabled);
        valuePanel.setEnabled(enabled);
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        // Checks slave ID, count, address and compare flag in that order and returns false at the
        // first failure.
        if (!slaveIdField.checkValue())
            return false;
        if (!countField.checkValue())
            return false;
        if (!addressField.checkValue())
            return false;
        if (!compareData.checkValue())
            return false;
        return true;
    }

    @Override
    public void setSlaveId(int slaveId) {
        // Maps 0 to 1 to stay inside the field's range.
        if (slaveId == 0)
            slaveId = 1;
        slaveIdField.setValue(slaveId);
    }

    @Override
    public void setCommand(Command command) {
        // A null command resets the fields to defaults and sets the model to base 0 and size 1
        // directly, so the table matches without relying on the field listeners.
        if (command == null) {
            int slaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
            if (slaveId == 0)
                slaveId = 1;
            slaveIdField.setValue(slaveId);
            addressField.setValue(0);
            countField.setValue(1);
            compareData.setValue(true);

            model.setBase(0);
            model.setSize(1);

            setActualResults(null);
            setExpectedResults(null);
        } else {
            // An argument that is not a Command1 throws ClassCastException.
            Command1 command1 = (Command1) command;
            slaveIdField.setValue(command1.getSlaveId());
            addressField.setValue(command1.getAddress());
            countField.setValue(command1.getCount());
            compareData.setValue(command1.getCompareData());

            // Base and size are set before the results are loaded, so the data goes into a model
            // already set up for this command's range.
            model.setBase(command1.getAddress());
            model.setSize(command1.getCount());

            setActualResults(command1.getActualResult());
            setExpectedResults(command1.getExpectedResult());
        }
    }

    /**
     * Set the actual results of this command, if any.
     */
    @Override
    public void setActualResults(Command.Result result) {
        if (result == null) {
            // A null result clears the model's actual data and the stored exception. A non-null
            // result must be a Command1.Result.
            model.reset();
            exception = null;
        } else {
            Command1.Result typedResult = (Command1.Result) result;
            model.setData(typedResult.getData());
            exception = result.getException();
            // A non-null exception is shown in the status bar as well as being kept.
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    /**
     * Set the expected results of this command, if any.
     */
    private void setExpectedResults(Command1.Result result) {
        // Expected data is kept only in tester mode.
        if (isTester) {
            if (result == null) {
                model.resetExpected();
            } else {
                model.setExpectedData(result.getData());
            }
        }
    }

    /**
     * Return a new command with a given name, using the field values.
     */
    @Override
    public Command1 createCommand(String name) {
        // The model's current data and the stored exception go into the new command along with the
        // field values.
        return new Command1(name, slaveIdField.getValue(), addressField.getValue(), countField
                .getValue(), compareData.getValue(), exception, model.getData());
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
