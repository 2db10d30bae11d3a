/*
 * Builds the editing panel for Modbus function 23, which writes one block of holding registers and
 * reads another in a single request. The constructor places the slave, write and read address and
 * count, type and radix fields, plus a compare checkbox shown only for tester products, on the
 * left. On the right it places a write table above a read table, each backed by its own
 * CommandRegisterTableModel. Listeners copy finished field edits into the matching model and
 * re-fire every event to this panel's own listeners. setCommand loads a Command23 or defaults into
 * fields and models, and createCommand reads them back with the last exception and read data.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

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
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

/**
 * All construction and validation expect the Swing event dispatch thread, as the checks in the
 * constructor and checkFields enforce.
 */
public class Command23Panel implements CommandPanel {
	private final Frontend frontend;
	private final Settings settings;
	/**
	 * Outside listeners registered on this panel; every field, selector, table and settings event
	 * is forwarded through it, so a holder learns of any edit.
	 */
	private final ValueEventSource listeners;
	/**
	 * When true, the inputs are read-only and expected read data is loaded into the read model.
	 */
	private final boolean isTester;
	/**
	 * Exception from the most recent actual result, kept so createCommand can store it in the new
	 * command; cleared whenever results are reset.
	 */
	private ModbusException exception;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final CommandRegisterTableModel readModel;
	private final CommandRegisterTableModel writeModel;
	private final CommandValuePanel readPanel;
	private final CommandValuePanel writePanel;
	private final RadixSelector radixSelector;
	private final WComponent<Integer> readAddressField;
	private final WComponent<Integer> readCountField;
	private final WComponent<Integer> writeAddressField;
	private final WComponent<Integer> writeCountField;
	private final TypeSelector typeSelector;
	private final WComponent<Integer> slaveIdField;
	private final WComponent<Boolean> compareData;

	public Command23Panel(Frontend frontend, Settings settings, StatusBar statusBar,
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
		outerPanel.add(Gui.createDialogHeading("23 Read/Write Multiple Holding Registers",
				16), BorderLayout.NORTH);
		GridBagPanel topPanel = new GridBagPanel();
		outerPanel.add(topPanel, BorderLayout.CENTER);

		GridBagPanel leftPanel = new GridBagPanel();
		GridBagConstraints con = topPanel.createConstraints();
		topPanel.add(leftPanel, con);
		// display the Modbus slave/unit ID
		int defaultSlaveId =
				(Integer) settings.getGeneral().getSlaveId().getValue();
		// A stored slave ID of 0 falls outside the field's 1..255 range, so it is shown as 1.
		if (defaultSlaveId == 0) {
			defaultSlaveId = 1;
		}
		slaveIdField =
				new WIntegerField(statusBar, "Slave ID", 1, 255,
						defaultSlaveId);
		slaveIdField.setToolTipText("Slave identifier");
		slaveIdField.setWidthChars(4);
		slaveIdField.setMnemonic(KeyEvent.VK_I);
		// Inputs are editable only outside tester mode; the same rule is applied to each field
		// below.
		slaveIdField.setEditable(!isTester);
		leftPanel.addComponent(slaveIdField);
		writeAddressField =
				new WIntegerField(statusBar, "Write Address", 0, 65535, 0);
		writeAddressField.setToolTipText("Address of first register to write to");
		writeAddressField.setEditable(!isTester);
		leftPanel.addComponent(writeAddressField);
		writeCountField = new WIntegerField(statusBar, "Write Count", 1,
				65535, 1);
		writeCountField.setToolTipText("Number of values to write");
		writeCountField.setEditable(!isTester);
		leftPanel.addComponent(writeCountField);
		readAddressField = new WIntegerField(statusBar, "Read Address", 0, 65535, 0);
		readAddressField.setToolTipText("Address of first register to read from");
		readAddressField.setEditable(!isTester);
		leftPanel.addComponent(readAddressField);
		readCountField =
				new WIntegerField(statusBar, "Read Count", 1, 65535, 1);
		readCountField.setToolTipText("Number of values to read");
		readCountField.setEditable(!isTester);
		leftPanel.addComponent(readCountField);

		typeSelector = new TypeSelector();
		typeSelector.setEditable(!isTester);
		leftPanel.addComponent(typeSelector);
		radixSelector = new RadixSelector(true);
		radixSelector.setRadix(10);
		radixSelector.setEditable(!isTester);
		leftPanel.addComponent(radixSelector);

		compareData = new WCheckBox("Received Data", "Check", true);
		compareData.setToolTipText("Whether to compare expected and actual received data");
		compareData.setEditable(!isTester);
		// The checkbox is always created so its value can be read and stored, but it is only added
		// to the layout when the product is a tester; this test uses the product, not the isTester
		// argument.
		if (frontend.getProduct().isTester()) {
			leftPanel.addComponent(compareData);
		}

		JPanel commandPanel = new JPanel();
		con.gridx = 1;
		topPanel.add(commandPanel, con);
		commandPanel.setLayout(new BoxLayout(commandPanel, BoxLayout.Y_AXIS));

		// Both models are seeded from the current field values and the big-value setting, so the
		// tables match the fields before any listener has fired.
		readModel =
				new CommandRegisterTableModel(settings.getBigValue().getValue(),
						readAddressField.getValue(), typeSelector.getValue(),
						radixSelector.getValue(), readCountField.getValue(), false,
						isTester);
		readPanel =
				new CommandValuePanel("Read Data", readModel, statusBar, false, 5);
		writeModel =
				new CommandRegisterTableModel(settings.getBigValue().getValue(),
						writeAddressField.getValue(),
						typeSelector.getValue(),
						radixSelector.getValue(), writeCountField.getValue(),
						true, false);
		writePanel =
				new CommandValuePanel("Write Data",
						writeModel, statusBar, !isTester, 5);
		writePanel.setMnemonic(KeyEvent.VK_D);
		// Added before the read panel so the write table sits above it in the vertical box.
		commandPanel.add(writePanel);
		commandPanel.add(readPanel);

		// Shared listener for inputs whose changes need no model update; it only forwards the
		// event.
		ValueListener valueListener = new ValueListener() {
			public void valueChanged(ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};
		slaveIdField.addValueListener(valueListener);
		writePanel.addValueListener(valueListener);
		compareData.addValueListener(valueListener);

		// Type, radix, address and count listeners update the models only once an edit is
		// finished, not while it is changing, but forward every event. A type change also calls
		// setEnabled(true), which may pin the radix to 10.
		typeSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					Numeric.Type type = typeSelector.getValue();
					readModel.setType(type);
					writeModel.setType(type);
					setEnabled(true);
				}
				listeners.fireValueChanged(event);
			}
		});
		radixSelector.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					int radix = radixSelector.getValue();
					readModel.setRadix(radix);
					writeModel.setRadix(radix);
				}
				listeners.fireValueChanged(event);
			}
		});
		writeAddressField.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					writeModel.setAddress(writeAddressField.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});
		writeCountField.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					writeModel.setSize(writeCountField.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});
		readAddressField.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					readModel.setAddress(readAddressField.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});
		readCountField.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					readModel.setSize(readCountField.getValue());
				}
				listeners.fireValueChanged(event);
			}
		});
		// Big-value flags come from the settings object rather than from a field on this panel,
		// and both models follow them.
		settings.getBigValue().addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				if (!event.isChanging()) {
					BigValueFlags flags = settings.getBigValue().getValue();
					readModel.setBigValueFlags(flags);
					writeModel.setBigValueFlags(flags);
				}
				listeners.fireValueChanged(event);
			}
		});
	}

	public JPanel getPanel() {
		return outerPanel;
	}

	public String getTitle() {
		return "23 Read/Write Multiple Holding Registers";
	}

	public String getTag() {
		return "cmd_23";
	}

	public String getName() {
		return "23 Read/Write Registers";
	}

	public Action getHelpAction() {
		return frontend.getHelpAction("commands#commands_basic");
	}

	public void initialize() {
	}

	/**
	 * For float types and int1 the radix is forced to 10 in the selector and both models, and the
	 * selector stays disabled whatever isEnabled is; for example, picking a float type while hex
	 * is shown switches both tables back to decimal.
	 */
	public void setEnabled(boolean isEnabled) {
		slaveIdField.setEnabled(isEnabled);
		compareData.setEnabled(isEnabled);
		typeSelector.setEnabled(isEnabled);
		Numeric.Type type = typeSelector.getValue();
		if (type.isFloat() || (type == Numeric.Type.int1)) {
			radixSelector.setEnabled(false);
			radixSelector.setRadix(10);
			readModel.setRadix(10);
			writeModel.setRadix(10);
		} else {
			radixSelector.setEnabled(isEnabled);
		}
		writePanel.setEnabled(isEnabled);
		readAddressField.setEnabled(isEnabled);
		readCountField.setEnabled(isEnabled);
		writeAddressField.setEnabled(isEnabled);
		writeCountField.setEnabled(isEnabled);
		readPanel.setEnabled(isEnabled);
	}

	/**
	 * Stops at the first failing check. stopEditing ends any cell edit in progress in the write
	 * table, and a false result fails the whole check. The status bar is cleared only when every
	 * check passes.
	 */
	public boolean checkFields() {
		Event.checkIsEventDispatchThread();
		if (!slaveIdField.checkValue()) {
			return false;
		}
		if (!typeSelector.checkValue()) {
			return false;
		}
		if (!radixSelector.checkValue()) {
			return false;
		}
		if (!compareData.checkValue()) {
			return false;
		}
		if (!writePanel.stopEditing()) {
			return false;
		}
		if (readAddressField.checkValue() && readCountField.checkValue()
				&& writeAddressField.checkValue() && writeCountField.checkValue()) {
			statusBar.clear();
			return true;
		} else {
			return false;
		}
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
	 * Any pending write-table edit is cancelled first so it cannot be applied over the data loaded
	 * below. Models are set explicitly alongside the fields rather than relying on the field
	 * listeners.
	 */
	public void setCommand(Command cmd) {
		writePanel.cancelEditing();
		if (cmd == null) {
			int defaultSlaveId =
				(Integer) settings.getGeneral().getSlaveId().getValue();
			if (defaultSlaveId == 0) {
				defaultSlaveId = 1;
			}
			slaveIdField.setValue(defaultSlaveId);
			readAddressField.setValue(0);
			readModel.setAddress(0);
			readCountField.setValue(1);
			writeAddressField.setValue(0);
			writeModel.setAddress(0);
			writeCountField.setValue(1);
			compareData.setValue(true);

			// Defaults are int16 values shown in radix 10.
			Numeric.Type type = Numeric.Type.int16;
			typeSelector.setValue(type);
			writeModel.setType(type);
			readModel.setType(type);
			radixSelector.setValue(10);
			writeModel.setRadix(10);
			readModel.setRadix(10);

			// Sizes are applied after type and radix; reset then clears the write data, and
			// results of both kinds are cleared.
			writeModel.setSize(writeCountField.getValue());
			writeModel.reset();
			readModel.setSize(readCountField.getValue());

			setActualResults(null);
			setExpectedResults(null);

		} else {
			Command23 cmd23 = (Command23) cmd;
			slaveIdField.setValue(cmd23.getSlaveId());
			readAddressField.setValue(cmd23.getReadAddress());
			readModel.setAddress(cmd23.getReadAddress());
			readCountField.setValue(cmd23.getReadCount());
			writeAddressField.setValue(cmd23.getWriteAddress());
			writeModel.setAddress(cmd23.getWriteAddress());
			// The write count comes from the length of the stored write data, not from a separate
			// count.
			writeCountField.setValue(cmd23.getWriteData().length);
			compareData.setValue(cmd23.getCompareData());
			typeSelector.setValue(cmd23.getType());
			writeModel.setType(cmd23.getType());
			readModel.setType(cmd23.getType());
			radixSelector.setValue(cmd23.getRadix());
			writeModel.setRadix(cmd23.getRadix());
			readModel.setRadix(cmd23.getRadix());
			// A copy of the array is handed to the model so table edits do not alter the stored
			// command's data.
			writeModel.setData(cmd23.getWriteData().clone());
			setActualResults(cmd23.getActualResult());
			setExpectedResults(cmd23.getExpectedResult());
		}
	}

	/**
	 * null clears the read table and the saved exception; otherwise the read data is shown, and
	 * any exception is reported on the status bar and kept for createCommand.
	 */
	public void setActualResults(Command.Result result) {
		if (result == null) {
			readModel.reset();
			exception = null;
		} else {
			Command23.Result result23 = (Command23.Result) result;
			readModel.setData(result23.getReadData());
			exception = result.getException();
			if (exception != null) {
				statusBar.showException(exception);
			}
		}
	}

	/**
	 * Expected data is loaded only in tester mode; otherwise the read model's expected data is
	 * left untouched.
	 */
	private void setExpectedResults(Command.Result result) {
		if (isTester) {
			if (result == null) {
				readModel.resetExpected();
			} else {
				Command23.Result result23 = (Command23.Result) result;
				readModel.setExpectedData(result23.getReadData());
			}
		}
	}

	/**
	 * Creates a complete Command23 object based on the supplied name and the
	 * panel settings.
	 *
	 * @param name the command name
	 * @return the Command23 object
	 */
	public Command23 createCommand(String name) {
		// Write data comes from the write model and read data from the read model, so edits
		// already committed to the tables are included.
		return new Command23(name, slaveIdField.getValue(),
				readAddressField.getValue(), readCountField.getValue(),
				writeAddressField.getValue(),
				writeModel.getData(),
				typeSelector.getValue(), radixSelector.getValue(),
				compareData.getValue(), exception,
				readModel.getData());
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
