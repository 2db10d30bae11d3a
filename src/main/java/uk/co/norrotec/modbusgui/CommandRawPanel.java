/*
 * Builds the editor for a command that sends a user-entered byte sequence and shows the bytes that
 * come back. The constructor places a Count field beside a column of byte tables. It wires
 * listeners that keep the Count field and the send table in step, and every change is re-fired to
 * listeners added through addValueListener. setCommand loads a CommandRaw into the widgets,
 * setExpectedResults and setActualResults fill the result tables, and createCommand reads the
 * widgets back into a new CommandRaw. In tester mode the send side is read-only, and a third table
 * shows the expected received data beside the actual data.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;

import javax.swing.Action;
import javax.swing.BoxLayout;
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

public class CommandRawPanel
implements CommandPanel {
	private final Frontend		frontend;
	private final ValueEventSource	listeners;
	/**
	 * Fixed at construction; it decides whether expectedReceivePanel exists and whether the send
	 * side can be edited.
	 */
	private final boolean		isTester;
	/**
	 * Exception from the last result passed to setActualResults, or null; createCommand stores it
	 * in the new command.
	 */
	private ModbusException	exception;

	private final StatusBar		statusBar;

	private final JPanel		outerPanel;

	private final ByteTablePanel	sendPanel;
	private final ByteTablePanel	receivePanel;
	/**
	 * Null unless isTester, so every use of it is guarded by that flag.
	 */
	private final ByteTablePanel	expectedReceivePanel;

	private final WComponent<Integer>	countField;
	private final WComponent<Boolean>	compareData;


	/**
	 * Creates a new CommandRawPanel.
	 * 
	 * @param frontend
	 *                      the Frontend
	 * @param statusBar
	 *                      the status bar
	 * @param isTester
	 *                      true if running in tester mode
	 */
	public CommandRawPanel(Frontend frontend, StatusBar statusBar, boolean isTester) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();
		exception = null;

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(Gui.createDialogHeading("Send Raw Data",
				16), BorderLayout.NORTH);

		final GridBagPanel panel = new GridBagPanel();
		outerPanel.add(panel, BorderLayout.CENTER);

		// Sub-panel to hold count field and compare data checkbox
		final GridBagPanel countPanel = new GridBagPanel();
		GridBagConstraints constraints = panel.createConstraints();
		panel.add(countPanel, constraints);

		// The field itself limits Count to 1..65541; the listeners below keep it in step with the
		// length of the send table.
		countField = new WIntegerField(statusBar, "Count", 1, 65541, 1);
		countField.setToolTipText("Number of data bytes to send");
		countField.setWidthChars(6);
		countField.setMnemonic('O');
		// In tester mode the send data cannot be changed, so the count is read-only as well.
		countField.setEditable(!isTester);
		countPanel.addComponent(countField);

		compareData = new WCheckBox("Received Data", "Check", true);
		compareData.setToolTipText("Whether to compare expected and actual received data");
		compareData.setEditable(!isTester);
		// Compare data option only shown by the tester product
		if (frontend.getProduct().isTester()) {
			countPanel.addComponent(compareData);
		}

		final JPanel tablesPanel = new JPanel();
		constraints.gridx = 1;
		panel.add(tablesPanel, constraints);
		tablesPanel.setLayout(new BoxLayout(tablesPanel, BoxLayout.Y_AXIS));

		// The send table is editable only outside tester mode; the last argument is 4 in tester
		// mode and 5 otherwise, as with the receive tables below.
		sendPanel = new ByteTablePanel("Send data", 1, !isTester, statusBar, isTester ? 4 : 5);

		tablesPanel.add(sendPanel);

		// Tester mode stacks three tables (send, expected, actual), otherwise two (send,
		// received).
		if (isTester) {
			expectedReceivePanel = new ByteTablePanel("Expected Received Data", 0, false,
				statusBar, 4);
			tablesPanel.add(expectedReceivePanel);

			receivePanel = new ByteTablePanel("Actual Received Data", 0, false,
				statusBar, 4);
			tablesPanel.add(receivePanel);
		} else {
			receivePanel = new ByteTablePanel("Received Data", 0, false,
				statusBar, 5);
			tablesPanel.add(receivePanel);
			expectedReceivePanel = null;
		}

		// Relay events
		final ValueListener relay = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};
		
		// Only the checkbox uses the plain relay; the send table and Count field get listeners
		// below that both synchronise and relay.
		compareData.addValueListener(relay);

		/*
		 * Synchronise the send data table and the Count field
		 */
		sendPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// Update count field if user has finished editing
				if (!event.isChanging()) {
					countField.setValue(sendPanel.getData().length);
				}
				listeners.fireValueChanged(event);
			}
		});
		countField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// Update send table if user has finished editing
				if (!event.isChanging()) {
					// Resizing follows the finished count, e.g. raising Count from 3 to 6 gives
					// the table six cells.
					sendPanel.setSize(countField.getValue());
				}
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
		return "Send Raw Data";
	}


	@Override
	public String getTag() {
		return "cmd_raw";
	}


	@Override
	public String getName() {
		return "Send Raw Data";
	}


	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}


	@Override
	public void initialize() {
	}


	/**
	 * Sets the enabled state of subcomponents.
	 * 
	 * @param enabled
	 *                true if the panel should be enabled, false if disabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		sendPanel.setEnabled(enabled);
		countField.setEnabled(enabled);
		compareData.setEnabled(enabled);
		receivePanel.setEnabled(enabled);

		// expectedReceivePanel is null outside tester mode, hence the guard.
		if (isTester) {
			expectedReceivePanel.setEnabled(enabled);
		}
	}


	/**
	 * Validates and commits any data in subcomponents' editable fields.
	 * 
	 * @return true if all the above components successfully validated and the
	 *         subcomponents have been correctly updated.
	 */
	@Override
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();

		// The table's in-progress cell edit is committed first, so its final contents are in place
		// before the Count field is checked.
		if (!sendPanel.stopEditing()) {
			return false;
		}

		if (!countField.checkValue()) {
			return false;
		}

		if (!compareData.checkValue()) {
			return false;
		}

		return true;
	}


	/*
	 * Slave has no meaning for this command
	 */
	@Override
	public void setSlaveId(int slave) {
	}


	/**
	 * Update fields with the supplied values
	 */
	@Override
	public void setCommand(Command command) {
		// A null command resets to a blank one-byte command with comparison on and both result
		// areas cleared.
		if (command == null) {
			countField.setValue(1);
			compareData.setValue(true);
			sendPanel.setSize(1);
			sendPanel.reset();
			setExpectedResults(null);
			setActualResults(null);
		} else {
			CommandRaw commandRaw = (CommandRaw) command;
			// The count is set before the table data, and the table is filled from a copy so edits
			// in the table do not change the command's own array.
			countField.setValue(commandRaw.getSendData().length);
			compareData.setValue(commandRaw.getCompareData());
			sendPanel.setData(commandRaw.getSendData().clone());
			// Expected results are set before actual ones; each call hands its bytes to the other
			// table as compare data.
			setExpectedResults(commandRaw.getExpectedResult());
			setActualResults(commandRaw.getActualResult());	
		}
	}


	/**
	 * Sets the panel to display the actual results of running the command. The
	 * received data is displayed and any exception in the result is installed and
	 * shown in the status bar.
	 * 
	 * @param result
	 *               the command actual result to display or null for reset
	 */
	public void setActualResults(Command.Result result) {
		if (result == null) {
			receivePanel.reset();
			exception = null;
			if (isTester) {
				// With no actual data, the expected table has nothing to compare against.
				expectedReceivePanel.setCompareData(null);
			}
		} else {
			// The cast assumes the result came from a CommandRaw.
			byte[] receiveData = ((CommandRaw.Result) result).getReceiveData();
			receivePanel.setData(receiveData);
			if (isTester) {
				// Actual bytes become the compare data of the expected table, mirroring
				// setExpectedResults, which gives the expected bytes to the actual table.
				expectedReceivePanel.setCompareData(receiveData);
			}
			// Stored even when null, so a later createCommand records whether the last run failed.
			exception = result.getException();
			if (exception != null) {
				statusBar.showException(exception);
			}
		}
	}


	/**
	 * This is all applicable to a tester only.
	 * Sets the panel to display the expected results of running the command. If this
	 * is not tester the expected receive data is not displayed
	 * 
	 * @param result
	 *               the command expected result to display or null for reset
	 */
	private void setExpectedResults(Command.Result result) {
		// Outside tester mode there is no expected table, so expected results are ignored.
		if (isTester) {
			if (result == null) {
				expectedReceivePanel.reset();
				receivePanel.setCompareData(null);
			} else {
				byte[] receiveData = ((CommandRaw.Result) result).getReceiveData();
				expectedReceivePanel.setData(receiveData);
				receivePanel.setCompareData(receiveData);
			}
		}
	}

	
	public CommandRaw createCommand(String name) {
		// The stored exception and the receive table's current bytes go into the command along
		// with the send data and checkbox state.
		return new CommandRaw(name, sendPanel.getData(), compareData.getValue(), exception,
				receivePanel.getData());
	}


	/**
	 * Adds a {@link ValueListener} to be notified of changes to this panel.
	 * 
	 * @param listener
	 *                 the ValueListener to add
	 */
	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}


	/**
	 * Removes a {@link ValueListener} from this panel.
	 * 
	 * @param listener
	 *                 the ValueListener to remove
	 */
	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
