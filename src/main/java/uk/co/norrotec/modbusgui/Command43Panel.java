/*
 * Builds the editing panel for a 43/14 Read Device Identification command and moves values between
 * a Command43 and its widgets. The constructor lays out slave ID, code, object ID and a compare
 * checkbox above a device-ID view whose kind depends on isTester: a DeviceIdPanel when false, or a
 * DeviceIdTestPanel holding expected and actual IDs when true. setCommand fills the widgets and
 * both result views from a command, or resets them for null. setActualResults keeps the result's
 * exception, which createCommand later puts into the new Command43 it builds from the widgets.
 * Changes in the four fields are re-fired to listeners added through addValueListener.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusException;

/** A panel for editing a Command43. */
public class Command43Panel implements CommandPanel {
    /** The application frontend */
    private final Frontend frontend;

    /** The general settings */
    private final Settings settings;

    /**
     * Listeners of this panel; every value event from the four input fields is re-fired through
     * this source.
     */
    private final ValueEventSource listeners;

    /** True if the command is for ModbusTester */
    private final boolean isTester;

    /** The last exception seen (found in results). */
    private ModbusException exception;

    /**
     * Receives field errors, verifier messages and exceptions found in actual results.
     */
    private final StatusBar statusBar;
    
    /**
     * Root component returned by getPanel, with the heading at the top and the fields and ID view
     * in the centre.
     */
    private final JPanel outerPanel;
    
    /**
     * Read Device ID code, chosen from 1 to 4 in a combo box.
     */
    private final WComponent<Integer> codeField;
    
    /**
     * Object ID kept as hex text; setCommand writes it in base 16 and createCommand parses it back
     * in base 16.
     */
    private final WTextField objectIdField;

    /** Field for entering and displaying expected and actual values */
    private final DeviceIdPanel deviceIdPanel;

    /**
     * Used only when isTester is true; otherwise null, and deviceIdPanel is used instead.
     */
    private final DeviceIdTestPanel deviceIdTestPanel;

    /**
     * Slave ID field, limited by the 1 and 255 given to its constructor.
     */
    private final WComponent<Integer> slaveIdField;

    /**
     * Whether expected and actual data are compared; it is always created, set and checked, but
     * shown only for a tester product.
     */
    private final WComponent<Boolean> compareData;
    
    /**
     * Constructs a panel for editing Command43 objects.
     * 
     * @param frontend The application frontend
     * @param settings The general settings
     * @param statusBar Used to show messages
     * @param isTester Whether the command is for ModbusTester
     */
    public Command43Panel(final Frontend frontend, final Settings settings,
                          final StatusBar statusBar, final boolean isTester) {
    	// The constructor, like checkFields, starts by checking that it runs on the event dispatch
    	// thread, since it creates and wires Swing components.
    	Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource();
        exception = null;
        
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(Gui.createDialogHeading("43/14 Read Device Identification",
                                               16),
                       BorderLayout.NORTH);

        final GridBagPanel gridPanel = new GridBagPanel();
        outerPanel.add(gridPanel, BorderLayout.CENTER);

        final GridBagPanel fieldPanel = new GridBagPanel();
        GridBagConstraints gbc = gridPanel.createConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gridPanel.add(fieldPanel, gbc);

        // A stored slave ID of 0 becomes 1, so a setting of 0 gives 1 and a setting of 17 stays
        // 17; setSlaveId and setCommand(null) apply the same rule.
        int slaveIdDefault = settings.getGeneral().getSlaveId().getValue();
        if (slaveIdDefault == 0)
            slaveIdDefault = 1;
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255,
                                         slaveIdDefault);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        // In tester mode every input is read-only, so the panel only shows what a command holds.
        slaveIdField.setEditable(!isTester);
        fieldPanel.addComponent(slaveIdField);

        // Values 1 to 4 pair by position with the four labels; the per-item tooltips mark 1 to 3
        // as stream access and 4 as individual access.
        codeField = new WComboBox<Integer>(
                "Code",
                new Integer[] { 1, 2, 3, 4 }, 
                new String[] { "01 Basic", "02 Regular", "03 Extended", "04 Specific" });
        codeField.setToolTipText("Read Device ID code");
        codeField.setToolTipText(new String[] { "Get basic device identification (stream access)", "Get regular device identification (stream access)", "Get extended device identification (stream access)", "Get one specific identification object (individual access)" });
        codeField.setMnemonic(KeyEvent.VK_D);
        codeField.setEditable(!isTester);
        fieldPanel.addComponent(codeField);

        objectIdField = new WTextField(statusBar, "Object ID");
        objectIdField.setValue("0");
        objectIdField.setToolTipText("Hex object ID");
        objectIdField.setWidthChars(4);
        objectIdField.setMnemonic(KeyEvent.VK_O);
        objectIdField.setEditable(!isTester);

        // The verifier is installed only outside tester mode, where deviceIdPanel is non-null, so
        // its call to deviceIdPanel.idToString is not reached in tester mode.
        if (!isTester) {
            objectIdField.setVerifier(new Verifier() {
                public String verify(final String text,
                                     final boolean isChanging) {
                    // While the text is still being edited, only the status bar is cleared and the
                    // text is returned unchanged; the hex check runs on the final value.
                    if (isChanging)
                        statusBar.clear();
                    else {
                        try {
                            // Parsed as base 16 after trimming, so " 1A " gives 26 and is
                            // accepted, while "100" gives 256 and is rejected as out of range.
                            int i = Integer.parseInt(text.trim(), 16);
                            if ((i < 0) || (i > 255))
                                throw new NumberFormatException();
                            statusBar.clear();

                            // We will be setting the field, so return
                            // the correctly formatted value.
                            return deviceIdPanel.idToString(i);
                        } catch (NumberFormatException ex) {
                            statusBar.showError("ID must be hex integer in"
                                                    + " range 00..ff");
                            // After the error is shown, null is returned instead of a formatted
                            // value.
                            return null;
                        }
                    }
                    return text;
                }
            });
        }
        fieldPanel.addComponent(objectIdField);
        
        compareData = new WCheckBox("Received Data", "Check", true);
        compareData.setToolTipText("Whether to compare expected and actual received data");
        compareData.setEditable(!isTester);
        // This tests the product, not the isTester argument, so the checkbox can be hidden even
        // though it is still checked and read.
        if (frontend.getProduct().isTester()) {
            fieldPanel.addComponent(compareData);
        }

        // Exactly one of deviceIdTestPanel and deviceIdPanel is built and the other is set to
        // null; setEnabled and both result setters branch on isTester to pick the live one.
        if (isTester) {
            deviceIdTestPanel = new DeviceIdTestPanel(
                new DeviceId(),
                new DeviceId(),
                null);
            gbc = gridPanel.createConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.insets = new Insets(2, 5, 5, 5);
            gridPanel.add(deviceIdTestPanel, gbc);
            deviceIdPanel = null;
        } else {
            deviceIdPanel = new DeviceIdPanel(
                    new DeviceId(),
                    null,
                    false,
                    statusBar,
                    8);
            gbc = gridPanel.createConstraints();
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.insets = new Insets(2, 5, 5, 5);
            gridPanel.add(deviceIdPanel, gbc);
            deviceIdTestPanel = null;
        }

        // A single listener forwards events from all four fields unchanged, so panel listeners see
        // both changing and final events.
        final ValueListener listener = new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        slaveIdField.addValueListener(listener);
        codeField.addValueListener(listener);
        objectIdField.addValueListener(listener);
        compareData.addValueListener(listener);
    }

    public JPanel getPanel() {
        return outerPanel;
    }

    public String getTitle() {
        return "43/14 Read Device Identification";
    }

    public String getTag() {
        return "cmd_43";
    }

    public String getName() {
        return "43/14 Read Device ID";
    }

    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    public void initialize() {
    }

    /**
     * Enables or disables every input plus whichever device-ID view exists for this mode.
     */
    public void setEnabled(final boolean flag) {
        slaveIdField.setEnabled(flag);
        codeField.setEnabled(flag);
        objectIdField.setEnabled(flag);
        compareData.setEnabled(flag);
        if (isTester) {
            deviceIdTestPanel.setEnabled(flag);
        } else {
            deviceIdPanel.setEnabled(flag);
        }
    }

    /**
     * Fields are checked in display order and the first failure stops the check, so later fields
     * are not checked then.
     */
    public boolean checkFields() {
    	Event.checkIsEventDispatchThread();
    	
        if (!slaveIdField.checkValue())
            return false;
        
        if (!codeField.checkValue())
            return false;
        
        if (!objectIdField.checkValue())
            return false;
        
        if (!compareData.checkValue())
            return false;
        
        return true;
    }

    /**
     * Replaces 0 with 1 in the same way as the default taken from settings.
     */
    public void setSlaveId(final int slaveId) {
        int sid = slaveId;
        if (sid == 0)
            sid = 1;

        slaveIdField.setValue(sid);
    }
    
    /**
     * A non-null command is cast to Command43, so any other Command type makes the cast throw
     * ClassCastException.
     */
    public void setCommand(final Command command) {
        if (command == null) {
            int slaveIdDefault = settings.getGeneral().getSlaveId().getValue();
            if (slaveIdDefault == 0)
                slaveIdDefault = 1;
            slaveIdField.setValue(slaveIdDefault);
            codeField.setValue(1);
            objectIdField.setValue("0");
            compareData.setValue(true);
            setActualResults(null);
            setExpectedResults(null);
        } else {
            final Command43 c = (Command43) command;
            slaveIdField.setValue(c.getSlaveId());
            codeField.setValue(c.getCode());
            // The object ID is written as lowercase hex with no padding, e.g. 10 becomes "a".
            objectIdField.setValue(Integer.toString(c.getObjectId(), 16));
            compareData.setValue(c.getCompareData());
            setActualResults(c.getActualResult());
            setExpectedResults(c.getExpectedResult());
        }
    }

    /**
     * For null, the ID view is cleared to an empty DeviceId and the stored exception is dropped,
     * so the next created command carries none.
     */
    public void setActualResults(final Command.Result results) {
        if (results == null) {
            if (isTester)
                deviceIdTestPanel.setActualDeviceId(new DeviceId());
            else
                deviceIdPanel.setDeviceId(new DeviceId());
            exception = null;
        } else {
            final Command43.Result r = (Command43.Result) results;
            if (isTester)
                deviceIdTestPanel.setActualDeviceId(r.getDeviceId());
            else
                deviceIdPanel.setDeviceId(r.getDeviceId());
            // The result's exception is kept for createCommand and also shown on the status bar
            // when present.
            exception = results.getException();
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    /**
     * Expected results are shown only in tester mode; otherwise this method does nothing.
     */
    private void setExpectedResults(final Command.Result results) {
        if (isTester) {
            if (results == null)
                deviceIdTestPanel.setExpectedDeviceId(new DeviceId());
            else {
                final Command43.Result r = (Command43.Result) results;
                deviceIdTestPanel.setExpectedDeviceId(r.getDeviceId());
            }
        }
    }

    public Command43 createCommand(final String tag) {
        // Tester mode has no deviceIdPanel, so this method is meant only for the editable panel.
        assert !isTester;
        // The object ID text is trimmed and parsed as base 16, so "1f" gives 31; text that is not
        // hex makes Integer.parseInt throw NumberFormatException.
        return new Command43(tag,
                           slaveIdField.getValue(),
                           codeField.getValue(),
                           Integer.parseInt(objectIdField.getValue().trim(),
                                            16),
                           compareData.getValue(),
                           exception,
                           deviceIdPanel.getDeviceId());
    }

    public void addValueListener(final ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(final ValueListener listener) {
        listeners.removeListener(listener);
    }
}
