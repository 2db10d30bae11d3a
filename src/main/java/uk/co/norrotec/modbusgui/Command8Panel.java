/*
 * Builds the Swing form for viewing and editing a diagnostics command and converts between it and
 * Command8 objects. The constructor lays out a GridBagLayout of label and field rows; in tester
 * mode the input fields are read-only and expected and actual received data are shown side by
 * side. setCommand copies a command into the fields, setActualResults shows a run's outcome, and
 * createCommand reads the fields back into a new Command8. Edits to any input are re-fired to
 * listeners registered through addValueListener, and radix changes also re-base every numeric
 * field. Event-dispatch-thread checks guard construction, listener callbacks and checkFields.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/** The panel used to edit a diagnostic command */
public class Command8Panel implements CommandPanel {

  private final Frontend frontend;
  private final Settings settings;
  private final ValueEventSource listeners;
  private final boolean isTester;
  /**
   * Exception from the last actual result shown; createCommand copies it into the new command's
   * expected result.
   */
  private ModbusException exception;
  private final StatusBar statusBar;
  private final JPanel panel;
  private final WComponent<Integer> subFunctionField;
  private final WIntegerField sendDataField;
  private final WComponent<Boolean> compareData;
  private final WIntegerField rcvdDataField;
  private final WIntegerField expectedRcvdDataField;
  private final RadixSelector radixSelector;
  private final WComponent<Integer> slaveIdField;
  private final JLabel actualLabel;
  private final JLabel expectedLabel;

  public Command8Panel(Frontend frontend, Settings settings, StatusBar statusBar, boolean isTester) {
    Event.checkIsEventDispatchThread();
    this.frontend = frontend;
    this.settings = settings;
    this.statusBar = statusBar;
    this.isTester = isTester;
    listeners = new ValueEventSource();
    exception = null;

    panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    gbc.weightx = 0.0;
    gbc.weighty = 0.0;
    // The shared constraints are mutated row by row: gridy advances after each row, labels sit in
    // column 0 and inputs span columns 1 and 2.
    gbc.insets = new Insets(3, 5, 3, 5);
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;

    JLabel heading = Gui.createDialogHeading(Command8.typeName, 16);
    gbc.gridwidth = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    panel.add(heading, gbc);
    gbc.gridy++;

    // A slave ID of 0 from settings is replaced by 1 because the field's range starts at 1;
    // setSlaveId and setCommand apply the same rule.
    int slaveId = settings.getGeneral().getSlaveId().getValue();
    if (slaveId == 0)
      slaveId = 1;
    slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
    slaveIdField.setToolTipText("Slave identifier");
    slaveIdField.setWidthChars(4);
    slaveIdField.setMnemonic(KeyEvent.VK_I);
    slaveIdField.setEditable(!isTester);
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    panel.add(slaveIdField.getLabel(), gbc);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    panel.add(slaveIdField.getComponent(), gbc);
    gbc.gridy++;

    // The listed codes skip 5 to 9, matching the set the XML loader accepts, so a loaded
    // sub-function always has an entry here.
    subFunctionField =
        new WComboBox<>("Sub-function", new Integer[] {0, 1, 2, 3, 4, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20}, new String[] {"00 Query Data", "01 Restart Comm",
            "02 Diagnostic Register", "03 Change ASCII Delimiter", "04 Listen Only",
            "10 Clear Counters", "11 Bus Message Count", "12 Bus Comm Error Count",
            "13 Bus Exception Count", "14 Slave Message Count", "15 Slave No Response Count",
            "16 Slave NAK Count", "17 Slave Busy Count", "18 Bus Char Overrun Count",
            "19 Overrun Error Count", "20 Clear Overrun Counter"});
    subFunctionField.setToolTipText("Diagnostic sub-function code");
    subFunctionField.setToolTipText(new String[] {"00 Return Query Data",
        "01 Restart Comm Option", "02 Return Diagnostic Register",
        "03 Change ASCII Input Delimiter", "04 Force Listen Only Mode", "10 Clear Counters",
        "11 Return Bus Message Count", "12 Return Bus Comm Error Count",
        "13 Return Bus Exception Count", "14 Return Slave Message Count",
        "15 Return Slave No Response Count", "16 Return Slave NAK Count",
        "17 Return Slave Busy Count", "18 Return Bus Character Overrun Count",
        "19 Return Overrun Error Count", "20 Clear Overrun Counter"});
    subFunctionField.setMnemonic(KeyEvent.VK_F);
    subFunctionField.setEditable(!isTester);
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    panel.add(subFunctionField.getLabel(), gbc);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    panel.add(subFunctionField.getComponent(), gbc);
    gbc.gridy++;

    radixSelector = new RadixSelector(false);
    radixSelector.setRadix(0);
    radixSelector.setEditable(!isTester);
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    panel.add(radixSelector.getLabel(), gbc);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    panel.add(radixSelector.getComponent(), gbc);
    gbc.gridy++;

    sendDataField = new WIntegerField(statusBar, "Send Data", 0, 0xffff, 0);
    // Numeric fields take their radix from the selector after it has been set, so all of them
    // start in the same radix.
    sendDataField.setRadix(radixSelector.getValue());
    sendDataField.setToolTipText("Data to send in request");
    sendDataField.setMnemonic('D', 5);
    sendDataField.setEditable(!isTester);
    gbc.gridx = 0;
    gbc.gridwidth = 1;
    panel.add(sendDataField.getLabel(), gbc);
    gbc.gridx = 1;
    gbc.gridwidth = 2;
    panel.add(sendDataField.getComponent(), gbc);
    gbc.gridy++;

    // The checkbox is created in every case but placed on the panel only when the product is a
    // tester; when hidden it is still enabled, checked and read by createCommand, keeping true by
    // default or the value from setCommand.
    compareData = new WCheckBox("Received Data", "Check", true);
    compareData.setToolTipText("Whether to compare expected and actual received data");
    compareData.setEditable(!isTester);
    if (frontend.getProduct().isTester()) {
      gbc.gridx = 0;
      gbc.gridwidth = 1;
      panel.add(compareData.getLabel(), gbc);
      gbc.gridx = 1;
      gbc.gridwidth = 2;
      panel.add(compareData.getComponent(), gbc);
      gbc.gridy++;
    }

    rcvdDataField = new WIntegerField(statusBar, "Received Data", 0, 0xffff, 0);
    rcvdDataField.setRadix(radixSelector.getValue());
    rcvdDataField.setToolTipText("Data received in response");
    rcvdDataField.setEditable(false);
    rcvdDataField.setWidthChars(17);
    // Tester mode adds a header row and puts expected data in column 1 and actual in column 2;
    // otherwise the single received field spans both columns and the tester-only fields stay null,
    // which is why later uses are guarded by isTester.
    if (isTester) {
      expectedRcvdDataField = new WIntegerField(statusBar, null, 0, 0xffff, 0);
      expectedRcvdDataField.setRadix(radixSelector.getValue());
      expectedRcvdDataField.setToolTipText("Expected data received in response");
      expectedRcvdDataField.setEditable(false);
      expectedRcvdDataField.setWidthChars(17);
      actualLabel = new JLabel("Actual Result");
      expectedLabel = new JLabel("Expected Result");
      gbc.gridwidth = 1;
      gbc.gridx = 1;
      panel.add(expectedLabel, gbc);
      gbc.gridx = 2;
      panel.add(actualLabel, gbc);
      gbc.gridy++;

      gbc.gridx = 0;
      panel.add(rcvdDataField.getLabel(), gbc);
      gbc.gridx = 1;
      panel.add(expectedRcvdDataField.getComponent(), gbc);
      gbc.gridx = 2;
      panel.add(rcvdDataField.getComponent(), gbc);
      gbc.gridy++;
    } else {
      actualLabel = null;
      expectedLabel = null;
      expectedRcvdDataField = null;
      gbc.gridx = 0;
      gbc.gridwidth = 1;
      panel.add(rcvdDataField.getLabel(), gbc);
      gbc.gridx = 1;
      gbc.gridwidth = 2;
      panel.add(rcvdDataField.getComponent(), gbc);
      gbc.gridy++;
    }

    // One listener relays changes from the four input fields so panel listeners see every edit.
    ValueListener vl = new ValueListener() {
      public void valueChanged(ValueEvent e) {
        Event.checkIsEventDispatchThread();
        listeners.fireValueChanged(e);
      }
    };

    slaveIdField.addValueListener(vl);
    subFunctionField.addValueListener(vl);
    sendDataField.addValueListener(vl);
    compareData.addValueListener(vl);

    radixSelector.addValueListener(new ValueListener() {
      public void valueChanged(ValueEvent e) {
        Event.checkIsEventDispatchThread();
        statusBar.clear();
        // Fields are re-based only once the radix change has settled; intermediate events are
        // still forwarded below.
        if (!e.isChanging()) {
          int radix = radixSelector.getValue();
          sendDataField.setRadix(radix);
          rcvdDataField.setRadix(radix);
          if (isTester)
            expectedRcvdDataField.setRadix(radix);
        }
        listeners.fireValueChanged(e);
      }
    });
  }

  public JPanel getPanel() {
    return panel;
  }

  public String getTitle() {
    return Command8.typeName;
  }

  public String getTag() {
    return Command8.tag;
  }

  public String getName() {
    return Command8.typeName;
  }

  public Action getHelpAction() {
    return frontend.getHelpAction("commands#commands_basic");
  }

  public void initialize() {}

  public void setEnabled(boolean enabled) {
    slaveIdField.setEnabled(enabled);
    subFunctionField.setEnabled(enabled);
    sendDataField.setEnabled(enabled);
    compareData.setEnabled(enabled);
    rcvdDataField.setEnabled(enabled);
    if (isTester)
      expectedRcvdDataField.setEnabled(enabled);
    radixSelector.setEnabled(enabled);
  }

  /**
   * Stops at the first invalid field; the radix selector and the read-only received data are not
   * checked.
   */
  public boolean checkFields() {
    Event.checkIsEventDispatchThread();
    if (!slaveIdField.checkValue())
      return false;
    if (!subFunctionField.checkValue())
      return false;
    if (!sendDataField.checkValue())
      return false;
    if (!compareData.checkValue())
      return false;
    return true;
  }

  /** @param slaveId The new slave ID */
  public void setSlaveId(int slaveId) {
    if (slaveId == 0)
      slaveId = 1;
    slaveIdField.setValue(slaveId);
  }

  /**
   * Resets to the same values the constructor starts with, then clears both results.
   */
  public void setCommand(Command command) {
    if (command == null) {
      int slaveId = settings.getGeneral().getSlaveId().getValue();
      if (slaveId == 0)
        slaveId = 1;
      slaveIdField.setValue(slaveId);
      subFunctionField.setValue(0);
      radixSelector.setValue(0);
      sendDataField.setRadix(0);
      sendDataField.setValue(0);
      compareData.setValue(true);
      rcvdDataField.setRadix(0);
      if (isTester)
        expectedRcvdDataField.setRadix(0);
      setExpectedResults(null);
      setActualResults(null);
    } else {
      // The cast expects a Command8; any other command type fails here.
      Command8 cmd = (Command8) command;
      slaveIdField.setValue(cmd.getSlaveId());
      subFunctionField.setValue(cmd.getSubFunction());
      // The radix is applied to each numeric field before its value is set, so values show in the
      // command's radix.
      int radix = cmd.getRadix();
      radixSelector.setValue(radix);
      sendDataField.setRadix(radix);
      sendDataField.setValue(cmd.getSendData());
      compareData.setValue(cmd.getCompareData());
      rcvdDataField.setRadix(radix);
      if (isTester)
        expectedRcvdDataField.setRadix(radix);
      // Expected results go in first because setActualResults compares against the expected
      // field's current value.
      setExpectedResults(cmd.getExpectedResult());
      setActualResults(cmd.getActualResult());
    }
  }

  public void setActualResults(Command.Result result) {
    // Null clears the shown data and the stored exception, so a later createCommand records no
    // exception.
    if (result == null) {
      rcvdDataField.setValue(0);
      rcvdDataField.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
      exception = null;
    } else {
      Command8.Result res = (Command8.Result) result;
      rcvdDataField.setValue(res.getRcvdData());
      if (isTester) {
        // The comparison uses the values held by the fields; e.g. expected 0x0010 and actual
        // 0x0011 turn the actual field to the error colour, while equal values restore the
        // inactive colour.
        int rcvdData = rcvdDataField.getValue();
        int expectedRcvdata = expectedRcvdDataField.getValue();
        rcvdDataField.setBackground(rcvdData != expectedRcvdata ? Gui.COLOUR_BACKGROUND_ERROR
            : Gui.COLOUR_BACKGROUND_INACTIVE);
      }
      exception = result.getException();
      if (exception != null)
        statusBar.showException(exception);
    }
  }

  /** @param result The expected result */
  private void setExpectedResults(Command.Result result) {
    // Outside tester mode there is no expected field, so this does nothing.
    if (isTester) {
      if (result == null)
        expectedRcvdDataField.setValue(0);
      else {
        Command8.Result res = (Command8.Result) result;
        expectedRcvdDataField.setValue(res.getRcvdData());
      }
    }
  }

  /** @return A new command based on this panel */
  public Command8 createCommand(String name) {
    // The received data and exception currently displayed become the new command's expected
    // result, so creating a command after a run makes that run's outcome the expectation; e.g. a
    // reply of 0x1234 is stored as expected rcvddata 0x1234.
    return new Command8(name, slaveIdField.getValue(), subFunctionField.getValue(), radixSelector
        .getValue(), sendDataField.getValue(), compareData.getValue(), exception, rcvdDataField
        .getValue());
  }

  public void addValueListener(ValueListener l) {
    listeners.addListener(l);
  }

  public void removeValueListener(ValueListener l) {
    listeners.removeListener(l);
  }
}
