package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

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
 * GUI panel implementing a high-level Write command.
 * <p>
 * The following values can be set:
 * <ul>
 * <li>Start register
 * <li>Number of values (1 to 65535).
 * </ul>
 */
public class CommandWritePanel implements CommandPanel {
	private final Frontend frontend;
	private final ValueEventSource listeners;
	private final Registers registers;
	private ModbusException exception;
	private final StatusBar statusBar;
	private final GridBagPanel panel;
	private final Registers.Selector registerSelector;
	private final WComponent<Integer> countField;
	private final Variable<Register> selectedRegister;

	public CommandWritePanel(Frontend frontend, Settings settings,
			StatusBar status) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		statusBar = status;
		listeners = new ValueEventSource();
		exception = null;
		registers = settings.getRegisters();
		selectedRegister = registers.getSelectedRegister();
		panel = new GridBagPanel();
		panel.addTitle("High-level Write");
		registerSelector = registers.createSelector();
		registerSelector.setEnabled(true);
		registerSelector.setToolTipText("Address of first register");
		registerSelector.setMnemonic(KeyEvent.VK_A);
		panel.addComponent(registerSelector);
		// The count is limited to 1 to 65535 and defaults to 1.
		countField = new WIntegerField(status, "Count", 1, 65535, 1);
		countField.setToolTipText("Number of values");
		countField.setWidthChars(8);
		countField.setMnemonic(KeyEvent.VK_O);
		panel.addComponent(countField);
		ValueListener listener = new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};
		// Changes to the shared selected register or to the count are forwarded to this panel's
		// listeners, so the caller can react to any edit.
		selectedRegister.addValueListener(listener);
		countField.addValueListener(listener);
	}

	/**
	 * Get GUI panel.
	 * 
	 * @return GUI panel
	 */
	@Override
	public JPanel getPanel() {
		return panel;
	}

	/**
	 * Get title.
	 */
	@Override
	public String getTitle() {
		return CommandWrite.typeName;
	}

	/**
	 * Get tag.
	 */
	@Override
	public String getTag() {
		return CommandWrite.tag;
	}

	/**
	 * Get name.
	 * 
	 * @return name
	 */
	@Override
	public String getName() {
		return CommandWrite.typeName;
	}

	/**
	 * Get help action.
	 * 
	 * @return action
	 */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_read_write");
	}

	/**
	 * Initialize GUI after creation. Nothing to do for this panel.
	 */
	@Override
	public void initialize() {
	}

	/**
	 * Set enabled status of all controls in this card.
	 * 
	 * @param enabled
	 *            whether controls are to be enabled
	 */
	@Override
	public void setEnabled(boolean enabled) {
		countField.setEnabled(enabled);
		registerSelector.setEnabled(enabled);
	}

	/**
	 * Check all fields for validity. If a field is in error, the error is
	 * indicated in the status bar.
	 * 
	 * @return true if all fields are OK (no detected errors), false on error.
	 */
	@Override
	public boolean checkFields() {
		if (!countField.checkValue()) {
			return false;
		}
		// The register check follows the count check, so only the first error found is shown.
		if (selectedRegister.getValue() == null) {
			statusBar.showError("Address: Must select first register");
			return false;
		}
		return true;
	}

	/**
	 * Slave ID is not used by this panel.
	 * 
	 * @param slaveId
	 *            new slave ID
	 */
	@Override
	public void setSlaveId(int slaveId) {
	}

	/**
	 * Capture parameter values from command.
	 * 
	 * @param cmd
	 *            command to use as a source of parameters
	 */
	@Override
	public void setCommand(Command cmd) {
		if (cmd == null) {
			// A null command resets the count but leaves the register selection as it was.
			countField.setValue(1);
		}
		else {
			CommandWrite command = (CommandWrite) cmd;
			try {
				// If the saved address no longer matches any register, the previous selection is
				// kept and may differ from the command's address.
				Register reg = registers.getRegister(command.getAddress());
				selectedRegister.setValue(reg);
			} catch (ModbusException ex) {
				// No register at this address: leave selection unchanged.
			}
			countField.setValue(command.getCount());
		}
	}

	/**
	 * Capture actual result from command, and display it.
	 * 
	 * @param actual
	 *            actual result to display
	 */
	@Override
	public void setActualResults(Command.Result actual) {
		if (actual == null) {
			exception = null;
		}
		else {
			// The exception is stored so that a command created from this panel expects the
			// outcome last seen.
			exception = actual.getException();
			if (exception != null) {
				statusBar.showException(exception);
			}
		}
	}

	/**
	 * Create command based on panel settings, and using a given command name.
	 * 
	 * @param name
	 *            command name
	 * 
	 * @return new command, or null if no register is selected
	 */
	@Override
	public CommandWrite createCommand(String name) {
		Register reg = selectedRegister.getValue();
		if (reg == null) {
			return null;
		}
		// The expected outcome of the new command is the last actual exception passed to
		// setActualResults, or null meaning no error.
		return new CommandWrite(name, reg.getAddress(), countField.getValue(),
				exception);
	}

	/**
	 * Add a value listener to the panel.
	 * 
	 * @param listener
	 *            listener to be added
	 */
	@Override
	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	/**
	 * Remove a value listener from the panel.
	 * 
	 * @param listener
	 *            listener to be removed
	 */
	@Override
	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
