/*
 * Provides the editor for a high-level read: a register selector for the start address and a Count
 * field. The selected register is held in a Variable obtained from the shared Registers, and
 * changes to it or to the count are re-fired to this panel's own listeners. setCommand copies a
 * CommandRead into the widgets, and setActualResults keeps the exception from the last run.
 * createCommand builds a CommandRead from the selection, the count and that exception.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Variable;

/**
 * CommandReadPanel manages the pane of the simulator frontend that allows the user to enter
 * details for a high-level Read command so the command can be edited or entered.
 */
public class CommandReadPanel
implements CommandPanel {
	private final Frontend		frontend;
	private final ValueEventSource	listeners;
	private final Registers		registers;
	/**
	 * Set only by setActualResults and passed to every command createCommand builds as its
	 * expected exception.
	 */
	private ModbusException	exception;

	private final StatusBar		statusBar;

	private final GridBagPanel	panel;

	private final Registers.Selector	registerSelector;

	private final WComponent<Integer>	countField;
	/**
	 * Taken from registers rather than created here, so selection changes made elsewhere through
	 * the same Registers also reach this panel's listeners.
	 */
	private final Variable<Register>	selectedRegister;


	/**
	 * Creates a new high-level read panel.
	 * 
	 * @param frontend
	 *                    the Frontend
	 * @param settings
	 *                    the device settings
	 * @param statusBar
	 *                    the status bar
	 */
	public CommandReadPanel(Frontend frontend, Settings settings, StatusBar statusBar) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.statusBar = statusBar;
		listeners = new ValueEventSource();
		exception = null;

		registers = settings.getRegisters();
		selectedRegister = registers.getSelectedRegister();

		panel = new GridBagPanel();
		panel.addTitle("High-level Read");

		registerSelector = registers.createSelector();
		registerSelector.setEnabled(true);
		registerSelector.setToolTipText("Address of first register");
		registerSelector.setMnemonic('A');
		panel.addComponent(registerSelector);

		// The field itself limits Count to 1..65535.
		countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
		countField.setToolTipText("Number of values");
		countField.setWidthChars(8);
		countField.setMnemonic('O');
		panel.addComponent(countField);

		// Relay events
		ValueListener relay = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};
		// Both the shared selection and the count are relayed; the selector widget itself has no
		// listener here.
		selectedRegister.addValueListener(relay);
		countField.addValueListener(relay);
	}


	@Override
	public JPanel getPanel() {
		return panel;
	}


	@Override
	public String getTitle() {
		return CommandRead.typeName;
	}


	@Override
	public String getTag() {
		return CommandRead.tag;
	}


	@Override
	public String getName() {
		return CommandRead.typeName;
	}


	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_read_write");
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
		countField.setEnabled(enabled);
		registerSelector.setEnabled(enabled);
	}


	/**
	 * Validates and commits any data in subcomponents' editable fields.
	 * 
	 * @return if the above components successfully validated
	 */
	@Override
	public boolean checkFields() {
		if (!countField.checkValue()) {
			return false;
		}

		// The count is checked first, so a bad count is reported even when no register is
		// selected.
		if (selectedRegister.getValue() == null) {
			statusBar.showError("Address: Must select first register");
			return false;
		}

		return true;
	}


	/**
	 * Slave has no meaning on this command so it is ignored
	 */
	@Override
	public void setSlaveId(int slave) {
	}


	/**
	 * Update fields with the supplied values
	 */
	@Override
	public void setCommand(Command command) {
		if (command == null) {
			// A null command resets only the count; the register selection stays as it is.
			countField.setValue(1);
		} else {
			CommandRead readCommand = (CommandRead) command;

			try {
				Register register = registers.getRegister(readCommand.getAddress());
				selectedRegister.setValue(register);
			} catch (@SuppressWarnings("unused") ModbusException e) {
				// No register at that address: leave the selection unchanged
			}

			// The count is applied even when the address lookup failed.
			countField.setValue(readCommand.getCount());
		}
	}


	/**
	 * Sets the panel to display the actual results of running the command. As there
	 * is no data in the result, this simply installs the exception in the result or
	 * clears it if not supplied. Any exception is also displayed in the status bar.
	 * 
	 * @param result
	 *               the command actual result to display or null for reset
	 */
	public void setActualResults(Command.Result result) {
		if (result == null) {
			// Clearing the exception means later commands from createCommand expect no error.
			exception = null;
		} else {
			exception = result.getException();

			if (exception != null) {
				statusBar.showException(exception);
			}
		}
	}


	/**
	 * Creates a Command representing the state of the panel.
	 * 
	 * @param name
	 *             name for the command
	 * 
	 * @return a command representing the state of the panel, or null if no
	 *         register is selected
	 */
	@Override
	public CommandRead createCommand(String name) {
		Register register = selectedRegister.getValue();
		if (register == null) {
			// No selection yields no command; callers get null rather than an exception.
			return null;
		}
		// The address comes from the selected register rather than from a typed number.
		return new CommandRead(name, register.getAddress(), countField.getValue(), exception);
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
