/*
 * Builds the editing panel for Modbus function 2, which reads a range of discrete inputs from a
 * slave. The constructor lays out slave, address and count fields, plus a compare checkbox shown
 * only for tester products, beside a table backed by a CommandDiscreteTableModel. Address and
 * count listeners resize or rebase the model once an edit finishes, and every event is forwarded
 * to this panel's own listeners. setCommand loads a Command2 or defaults into fields and model,
 * and createCommand reads them back with the last exception and received data.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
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
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * All construction and validation expect the Swing event dispatch thread.
 */
public class Command2Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	/**
	 * Exception from the latest actual result, stored into commands built by createCommand and
	 * cleared when results are reset.
	 */
	private ModbusException exception;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final CommandDiscreteTableModel model;
	private final CommandValuePanel valuePanel;
	private final WComponent<Integer> addressField;
	private final WComponent<Integer> countField;
	private final WComponent<Integer> slaveIdField;
	private final WComponent<Boolean> compareData;

	public Command2Panel(Frontend frontend, Settings settings, StatusBar statusBar,
			boolean isTester) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		listeners = new ValueEventSource();
		exception = null;
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		outerPanel.add(Gui.createDialogHeading("2 Read Discrete Inputs",
				16), BorderLayout.NORTH);
		GridBagPanel topPanel = new GridBagPanel();
		outerPanel.add(topPanel, BorderLayout.CENTER);

		GridBagPanel leftPanel = new GridBagPanel();
		GridBagConstraints con = topPanel.createConstraints();
		topPanel.add(leftPanel, con);
		// A stored slave ID of 0 falls outside the field's 1..255 range, so 1 is used instead.
		int defaultSlaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
		if (defaultSlaveId == 0) {
			defaultSlaveId = 1;
		}
		slaveIdField =
				new WIntegerField(statusBar, "Slave ID", 1, 255, defaultSlaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		slaveIdField.setEditable(!isTester);
		leftPanel.addComponent(slaveIdField);
		addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
		addressField.setToolTipText("Address of first discrete input");
		addressField.setWidthChars(8);
		addressField.setMnemonic(KeyEvent.VK_A);
		addressField.setEditable(!isTester);
		leftPanel.addComponent(addressField);
		countField =
				new WIntegerField(statusBar, "Count", 1, 65535, 1);
		countField.setToolTipText("Number of discrete inputs");
		countField.setWidthChars(8);
		countField.setMnemonic(KeyEvent.VK_O);
		countField.setEditable(!isTester);
		leftPanel.addComponent(countField);
		compareData = new WCheckBox("Received Data", "Check", true);
		compareData.setToolTipText("Whether to compare expected and actual received data");
		compareData.setEditable(!isTester);
		// The checkbox is always created so its value is stored, but it is only shown when the
		// product is a tester.
		if (frontend.getProduct().isTester()) {
			leftPanel.addComponent(compareData);
		}

		// Seeded from the field defaults, address 0 and count 1, so the table starts in step with
		// the fields.
		model =
				new CommandDiscreteTableModel(addressField.getValue(),
						countField.getValue(), false, isTester);
		valuePanel =
				new CommandValuePanel("Received Data", model, statusBar, false, 10);
		con.gridx = 1;
		topPanel.add(valuePanel, con);

		// Slave ID and checkbox changes need no model update, so this listener only forwards the
		// event.
		ValueListener valueListener = new ValueListener() {
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};
		slaveIdField.addValueListener(valueListener);
		compareData.addValueListener(valueListener);

		// The model is updated only once an edit finishes, but every event, including in-progress
		// ones, is forwarded.
		addressField.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					model.setBase(addressField.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});
		countField.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					model.setSize(countField.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});
	}

	public JPanel getPanel() {
		return outerPanel;
	}

	public String getTitle() {
		return "2 Read Discrete Inputs";
	}

	public String getTag() {
		return "cmd_2";
	}

	public String getName() {
		return "2 Read Discrete Inputs";
	}

	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}

	public void initialize() {
	}

	public void setEnabled(boolean isEnabled) {
		slaveIdField.setEnabled(isEnabled);
		countField.setEnabled(isEnabled);
		addressField.setEnabled(isEnabled);
		compareData.setEnabled(isEnabled);
		valuePanel.setEnabled(isEnabled);
	}

	/**
	 * Checks run in order and stop at the first invalid field.
	 */
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();
		if (!slaveIdField.checkValue()) {
			return false;
		}
		if (!countField.checkValue()) {
			return false;
		}
		if (!addressField.checkValue()) {
			return false;
		}
		if (!compareData.checkValue()) {
			return false;
		}
		return true;
	}

	/**
	 * 0 is mapped to 1 to stay within the field's 1..255 range.
	 */
	public void setSlaveId(int slaveId) {
		if (slaveId == 0) {
			slaveId = 1;
		}
		slaveIdField.setValue(slaveId);
	}

	/**
	 * A null command restores defaults: slave ID from settings, address 0, count 1, compare on,
	 * with both kinds of result cleared. The model's base and size are set explicitly alongside
	 * the fields rather than relying on the field listeners.
	 */
	public void setCommand(Command cmd) {
		if (cmd == null) {
			int defaultSlaveId = (Integer) settings.getGeneral().getSlaveId().getValue();
			if (defaultSlaveId == 0) {
				defaultSlaveId = 1;
			}
			slaveIdField.setValue(defaultSlaveId);
			addressField.setValue(0);
			countField.setValue(1);
			compareData.setValue(true);
			model.setBase(0);
			model.setSize(1);
			setActualResults(null);
			setExpectedResults(null);
		} else {
			Command2 cmd2 = (Command2) cmd;
			slaveIdField.setValue(cmd2.getSlaveId());
			addressField.setValue(cmd2.getAddress());
			countField.setValue(cmd2.getCount());
			compareData.setValue(cmd2.getCompareData());
			model.setBase(cmd2.getAddress());
			model.setSize(cmd2.getCount());
			setActualResults(cmd2.getActualResult());
			setExpectedResults(cmd2.getExpectedResult());
		}
	}

	/**
	 * null clears the table and the saved exception; otherwise the received data is shown, and any
	 * exception is reported on the status bar and kept for createCommand.
	 */
	public void setActualResults(Command.Result result) {
		if (result == null) {
			model.reset();
			exception = null;
		} else {
			Command2.Result result2 = (Command2.Result) result;
			model.setData(result2.getData());
			exception = result.getException();
			if (exception != null) {
				statusBar.showException(exception);
			}
		}
	}

	/**
	 * Expected data is loaded only in tester mode; otherwise the model's expected data is left
	 * untouched.
	 */
	private void setExpectedResults(Command.Result result) {
		if (isTester) {
			if (result == null) {
				model.resetExpected();
			} else {
				Command2.Result result2 = (Command2.Result) result;
				model.setExpectedData(result2.getData());
			}
		}
	}

	/**
	 * Creates a complete Command2 object based on the supplied name and the
	 * panel settings.
	 * 
	 * @param name the command name
	 * @return the Command2 object
	 */
	public Command2 createCommand(String name) {
		// Received data comes from the model, so the last actual result is stored with the new
		// command.
		return new Command2(name, slaveIdField.getValue(),
				addressField.getValue(),
				countField.getValue(),
				compareData.getValue(), exception, model.getData());
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
