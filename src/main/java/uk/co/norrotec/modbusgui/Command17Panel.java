/*
 * Builds and runs the editor panel for the Report Slave ID command. It shows a slave ID field and
 * a compare checkbox on the left, and byte tables with text versions of the returned data on the
 * right. The constructor lays out the widgets once. setCommand then loads a command or defaults
 * into them, sending results through setActualResults and setExpectedResults, and createCommand
 * reads them back into a new Command17. In tester mode the fields are read-only and a second table
 * and text field show expected data, with each table given the other's bytes for comparison;
 * outside tester mode those two fields stay null.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.io.UnsupportedEncodingException;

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
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * Panel for ModbusCommand 17. For use in CommandEditor.
 */
public class Command17Panel implements CommandPanel {

    private final Frontend frontend;
    private final Settings settings;
    /**
     * Holds listeners added through addValueListener; the constructor's shared listener re-fires
     * widget events through it.
     */
    private final ValueEventSource listeners;
    private final boolean isTester;
    /**
     * Exception from the last actual result shown, or null. createCommand passes it on, so it must
     * be cleared whenever the results are reset.
     */
    private ModbusException exception;
    private final StatusBar statusBar;
    private final JPanel outerPanel;
    private final ByteTablePanel dataPanel;
    /**
     * Exists only in tester mode and is null otherwise, so every use is guarded by isTester.
     */
    private final ByteTablePanel expectedDataPanel;
    private final WTextField dataField;
    /**
     * Null outside tester mode, like the expected table above.
     */
    private final WTextField expectedDataField;
    private final WComponent<Integer> slaveIdField;
    /**
     * Always created and always passed to createCommand, but added to the layout only for tester
     * products.
     */
    private final WComponent<Boolean> compareData;

    /**
     * Construct the panel
     *
     * @param frontend the frontend
     * @param settings application settings
     * @param statusBar the status bar for messages
     * @param isTester whether command is run as tester
     */

    public Command17Panel(Frontend frontend, Settings settings, 
            StatusBar statusBar, boolean isTester) {
        super();
        // Checks that construction happens on the event dispatch thread, as Swing components
        // require.
        Event.checkIsEventDispatchThread();
        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource();
        exception = null;
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(Gui.createDialogHeading("17 Report Slave ID", 16),
                BorderLayout.NORTH);
        final GridBagPanel gridPanel = new GridBagPanel();
        outerPanel.add(gridPanel, BorderLayout.CENTER);

        final GridBagPanel settingsPanel = new GridBagPanel();
        GridBagConstraints constraints = gridPanel.createConstraints();
        gridPanel.add(settingsPanel, constraints);

        // The field accepts only 1 to 255, so a stored slave ID of 0 is shown as 1: settings
        // holding 0 give an initial field value of 1.
        int slaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
        if (slaveId == 0) {
            slaveId = 1;
        }

        slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic('I');
        // Editable only outside tester mode; the compare checkbox follows the same rule.
        slaveIdField.setEditable(!isTester);
        settingsPanel.addComponent(slaveIdField);

        compareData = new WCheckBox("Received Data", "Check", true);
        compareData.setToolTipText("Whether to compare expected and actual received data");
        compareData.setEditable(!isTester);
        // Visibility depends on the product, not on the isTester argument, so the two can differ.
        if (frontend.getProduct().isTester())
            settingsPanel.addComponent(compareData);

        final GridBagPanel tablesPanel = new GridBagPanel();
        // Reuses the settings constraints with gridx moved to 1, so the tables sit in the next
        // column.
        constraints.gridx = 1;
        gridPanel.add(tablesPanel, constraints);

        // The tester layout stacks four rows: expected table, expected text, actual table and
        // actual text, each stretched horizontally.
        if (isTester) {
            expectedDataPanel =
                    new ByteTablePanel("Expected Data", 0, false, statusBar, 4);
            GridBagConstraints expectedPanelConstraints =
                    tablesPanel.createConstraints();
            expectedPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
            expectedPanelConstraints.weightx = 1.0;
            tablesPanel.add(expectedDataPanel, expectedPanelConstraints);

            // Read-only text view of the expected bytes, filled through setText.
            expectedDataField = new WTextField(statusBar, null);
            expectedDataField.setWidthChars(30);
            expectedDataField.setEditable(false);
            GridBagConstraints expectedFieldConstraints =
                    tablesPanel.createConstraints();
            expectedFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            expectedFieldConstraints.weightx = 1.0;
            tablesPanel.add(expectedDataField.getComponent(),
                    expectedFieldConstraints);

            dataPanel =
                    new ByteTablePanel("Actual Data", 0, false, statusBar, 4);
            GridBagConstraints dataPanelConstraints =
                    tablesPanel.createConstraints();
            dataPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
            dataPanelConstraints.weightx = 1.0;
            tablesPanel.add(dataPanel, dataPanelConstraints);

            dataField = new WTextField(statusBar, null);
            dataField.setWidthChars(30);
            dataField.setEditable(false);
            GridBagConstraints dataFieldConstraints =
                    tablesPanel.createConstraints();
            dataFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            dataFieldConstraints.weightx = 1.0;
            tablesPanel.add(dataField.getComponent(), dataFieldConstraints);
        } else {
            // The non-tester layout has only the received table and its text. Both expected fields
            // are set to null so that every final field is assigned on this path too.
            dataPanel =
                    new ByteTablePanel("Received Data", 0, false, statusBar, 5);
            GridBagConstraints dataPanelConstraints =
                    tablesPanel.createConstraints();
            dataPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
            dataPanelConstraints.weightx = 1.0;
            tablesPanel.add(dataPanel, dataPanelConstraints);

            dataField = new WTextField(statusBar, null);
            dataField.setWidthChars(30);
            dataField.setEditable(false);
            GridBagConstraints dataFieldConstraints =
                    tablesPanel.createConstraints();
            dataFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
            dataFieldConstraints.weightx = 1.0;
            tablesPanel.add(dataField.getComponent(), dataFieldConstraints);
            expectedDataPanel = null;
            expectedDataField = null;
        }

        // One shared listener forwards slave ID and compare flag changes to this panel's listeners
        // on the event thread.
        ValueListener listener = new ValueListener() {
            public void valueChanged(ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        slaveIdField.addValueListener(listener);
        compareData.addValueListener(listener);
    }
    
    @Override
    public JPanel getPanel() {
        return outerPanel;
    }

    @Override
    public String getTitle() {
        return "17 Report Slave ID";
    }

    @Override
    public String getTag() {
        return "cmd_17";
    }

    @Override
    public String getName() {
        return "17 Report Slave ID";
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
        compareData.setEnabled(enabled);
        dataPanel.setEnabled(enabled);
        // The expected table exists only in tester mode. The text fields are left alone because
        // they are always read-only.
        if (isTester)
            expectedDataPanel.setEnabled(enabled);
    }

    @Override
    public boolean checkFields() {
        Event.checkIsEventDispatchThread();
        // Clears old status messages first, then checks the slave ID and then the compare flag,
        // returning false at the first failure.
        statusBar.clear();
        if (!slaveIdField.checkValue())
            return false;
        if (!compareData.checkValue())
            return false;
        return true;
    }

    /**
     * Set the slave identifier field.
     */
    public void setSlaveId(int slaveId) {
        // Maps 0 to 1, as the constructor does, so the value stays inside the field's 1 to 255
        // range.
        if (slaveId == 0)
            slaveId = 1;
        slaveIdField.setValue(slaveId);
    }
    
    @Override
    public void setCommand(Command command) {
        
        // A null command resets to defaults: slave ID from settings (0 shown as 1), comparison on,
        // and both result views cleared.
        if (command == null) {
            int slaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
            if (slaveId == 0)
                slaveId = 1;
            slaveIdField.setValue(slaveId);
            compareData.setValue(true);
            
            setActualResults(null);
            setExpectedResults(null);
        } else {
            // Any other command type throws ClassCastException here.
            Command17 command17 = (Command17) command;
            slaveIdField.setValue(command17.getSlaveId());
            compareData.setValue(command17.getCompareData());

            // Each of these calls also hands its bytes to the opposite table for comparison.
            setActualResults(command17.getActualResult());
            setExpectedResults(command17.getExpectedResult());
        }
    }

    private void setText(WTextField field, byte[] data) {
        try {
            // Decodes the bytes as UTF-8; malformed sequences become replacement characters rather
            // than failing.
            field.setValue(new String(data, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch cannot run.
            throw new AssertionError("Unreachable");
        }
    }

    /**
     * Set the actual results of this command, if any.
     */
    public void setActualResults(Command.Result result) {
        // A null result empties the table and text, clears the stored exception and, in tester
        // mode, removes the comparison bytes from the expected table.
        if (result == null) {
            dataPanel.reset();
            dataField.setValue("");
            exception = null;
            if (isTester)
                expectedDataPanel.setCompareData(null);
        } else {
            // The result must be a Command17.Result. Its bytes go to the table, the text field
            // and, in tester mode, the expected table for comparison.
            byte[] data = ((Command17.Result) result).getData();
            dataPanel.setData(data);
            setText(dataField, data);
            if (isTester)
                expectedDataPanel.setCompareData(data);
            // The exception is kept for createCommand and is also shown in the status bar.
            exception = result.getException();
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    /**
     * Set the expected results of this command, if any.
     */
    private void setExpectedResults(Command.Result result) {
        // Does nothing outside tester mode, where the expected views do not exist.
        if (isTester) {
            if (result == null) {
                expectedDataPanel.reset();
                expectedDataField.setValue("");
                dataPanel.setCompareData(null);
            } else {
                byte[] data = ((Command17.Result) result).getData();
                expectedDataPanel.setData(data);
                setText(expectedDataField, data);

                // The actual table is compared against these expected bytes, mirroring what
                // setActualResults does for the expected table.
                dataPanel.setCompareData(data);

            }
        }
    }

    /**
     * Return a new command with a given name, using the field values.
     */
    public Command17 createCommand(String name) {
        // Combines the field values with the stored exception and the bytes currently held in the
        // actual or received table.
        return new Command17(name, slaveIdField.getValue(), 
                compareData.getValue(), exception, dataPanel.getData());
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
