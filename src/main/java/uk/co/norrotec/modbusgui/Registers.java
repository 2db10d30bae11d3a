/*
 * Keeps a slave's registers keyed by address and answers Modbus reads and writes by address,
 * throwing exception code 2 for any address it does not hold. Adding and deleting change only the
 * sorted address map. The address-ordered array, the index map and the selection are rebuilt only
 * when registersChanged runs, so callers make a batch of edits and then call it once; the CSV and
 * XML loaders do this themselves. The selected register is a shared variable that the combo model,
 * the Selector component and the index tracker all watch. The last selected index is remembered so
 * that, after a rebuild, a register near the old position can be selected again.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Csv;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

/**
 * Represents the set of registers held by a slave.
 */
public class Registers extends ModbusModel implements Xml.Savable {
	/**
	 * Maps register address to register.
	 */
	private final TreeMap<Integer, Register> registerMap;

	/**
	 * Maps register to its index in the array of registers.
	 */
	private final Map<Register, Integer> indexMap;

	/**
	 * The array of registers.
	 */
	private Register[] registers;

	/**
	 * The selected register, or null if none.
	 */
	private final Variable<Register> selectedRegister;

	/**
	 * For storing values in a combo box.
	 */
	private final ComboModel comboModel;

	/**
	 * Selected index saved from value of selectedRegister when value is not
	 * null.
	 */
	private int lastSelectedIndex;

	/**
	 * Tells listeners that list of registers has changed.
	 */
	private final ValueEventSource valueListeners;

	/**
	 * Tells listeners that registers have been added, deleted or updated.
	 */
	private final ListEventSource listListeners;

	/**
	 * Constructs object with no registers.
	 * @param addressSettings Gives address base.
	 */
	public Registers(AddressSettings addressSettings) {
		super(null);
		// The address map is copied from the settings now, and again by the listener below
		// whenever the settings fire a change, so later changes to the address settings are picked
		// up.
		setAddressMap(addressSettings.getAddressMap());
		addressSettings.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				setAddressMap(addressSettings.getAddressMap());
			}
		});
		registerMap = new TreeMap<>();
		// Keys are compared by object identity, so two registers that are equal by equals() still
		// keep separate indexes.
		indexMap = new IdentityHashMap<>();
		registers = new Register[0];
		selectedRegister = new SimpleVariable<>(null);
		comboModel = new ComboModel();
		valueListeners = new ValueEventSource();
		listListeners = new ListEventSource();
		lastSelectedIndex = -1;
		// A non-null selection records its array index. A null selection leaves lastSelectedIndex
		// unchanged, so ensureRegisterSelected can fall back to the old position.
		selectedRegister.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				Register st = selectedRegister.getValue();
				if (st != null) {
					lastSelectedIndex = getIndex(st);
				}
			}
		});
	}

	/**
	 * Exact-address lookup in the sorted map. Every ModbusModel override below goes through here,
	 * so an unknown address always surfaces as a ModbusException rather than as null.
	 */
	public Register getRegister(int address) throws ModbusException {
		Register register = registerMap.get(address);
		if (register == null) {
			// Modbus exception code 2: illegal data address
			throw new ModbusException(2);
		}
		return register;
	}

	/**
	 * Reads the array built by registersChanged, not the map, so registers added since the last
	 * rebuild are not visible here. An index at or past the end returns null; a negative index is
	 * not checked and throws ArrayIndexOutOfBoundsException.
	 */
	public Register getRegisterAt(int index) {
		return (index >= registers.length) ? null : registers[index];
	}

	/**
	 * Returns -1 for any register that was not present at the last rebuild, including ones added
	 * since; callers test for a negative result.
	 */
	public int getIndex(Register register) {
		Integer index = indexMap.get(register);
		return (index == null) ? -1 : index;
	}

	/**
	 * Returns the total number of registers.
	 * @return Number of registers.
	 */
	public int getSize() {
		return registerMap.size();
	}

	/**
	 * Ensures that an existing register is selected, if possible.
	 */
	private void ensureRegisterSelected() {
		// Example: with 5 registers and a remembered index of 7, the index is clamped to 4 and the
		// last register is selected; with the initial -1, the first register is selected. Nothing
		// happens if a register is already selected or the list is empty.
		int size = registerMap.size();
		if (selectedRegister.getValue() == null && size != 0) {
			if (lastSelectedIndex < 0) {
				lastSelectedIndex = 0;
			} else if (lastSelectedIndex >= size) {
				lastSelectedIndex = size - 1;
			}
			Register st = getRegisterAt(lastSelectedIndex);
			selectedRegister.setValue(st);
		}
	}

	/**
	 * Adds a register.
	 * @param register The register to add.
	 */
	public void addRegister(Register register) {
		// Must be called on the event dispatch thread; the same check guards the other methods
		// that change the map.
		Event.checkIsEventDispatchThread();
		int address = register.getAddress();
		// A register whose address is already in the map replaces the old entry. The array and
		// index map are not updated here, so call registersChanged after a batch of additions.
		registerMap.put(address, register);

		/*
		 * Fire a value changed event if a register in the list changes. This
		 * happens when its name is edited, and causes the combo box entry to be
		 * displayed with the new name.
		 */
		register.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent event) {
				// getIndex returns -1 until the next registersChanged, so edits to a register that
				// has not yet been indexed fire no list event.
				int index = getIndex(register);
				if (index >= 0) {
					listListeners.fireChanged(Registers.this, index, index);
				}
			}
		});
	}

	/**
	 * Deletes a register.
	 * @param register The register to delete.
	 */
	public void deleteRegister(Register register) {
		Event.checkIsEventDispatchThread();
		// Removes by address, so whatever register currently holds that address goes, even if it
		// is a different object. As with addRegister, registersChanged must follow.
		registerMap.remove(register.getAddress());
	}

	/**
	 * Deletes all the registers and starts over with an empty list.
	 */
	public void deleteAll() {
		Event.checkIsEventDispatchThread();
		registerMap.clear();
		registersChanged();
	}

	/**
	 * Fires events after list of registers has been changed. Call this method
	 * after all the calls to addRegister or deleteRegister that modify the
	 * the list.
	 */
	public void registersChanged() {
		// Clearing the selection first leaves lastSelectedIndex at the old position, because the
		// selection listener ignores null. ensureRegisterSelected below then restores a selection
		// at that position in the rebuilt array.
		selectedRegister.setValue(null);
		registers = new Register[registerMap.size()];
		indexMap.clear();
		int i = 0;
		// TreeMap iterates in ascending address order. For example, registers added at addresses
		// 40, 10 and 25 get indexes 0, 1 and 2 for 10, 25 and 40.
		for (Register register : registerMap.values()) {
			registers[i] = register;
			indexMap.put(register, i);
			++i;
		}
		// Fired only after the array and index map are complete, so list listeners read the new
		// contents.
		listListeners.fireChanged(this, -1, 0);
		ensureRegisterSelected();
		// Value listeners are told last, after the selection has been restored.
		valueListeners.fireValueChanged(this);
	}

	/**
	 * Sets whether to swap bytes and words.
	 * @param flags The flags.
	 */
	public void setBigValueFlags(BigValueFlags flags) {
		super.setBigValueFlags(flags);
	}

	// Methods overriding methods of ModbusModel

	public int[] getAddresses() {
		// Addresses come out ascending, in the same order as getValueSizes, so the two arrays pair
		// up element by element.
		int[] addresses = new int[registerMap.size()];
		int i = 0;
		for (int address : registerMap.keySet()) {
			addresses[i++] = address;
		}
		return addresses;
	}

	public int[] getValueSizes() {
		int[] sizes = new int[registerMap.size()];
		int i = 0;
		for (Register register : registerMap.values()) {
			// The size comes from the register's type, at the same position as its address in
			// getAddresses.
			sizes[i++] = register.getType().getSize();
		}
		return sizes;
	}

	/**
	 * Each accessor from here on resolves the register first, so an unknown address throws before
	 * any value is read or written.
	 */
	public int getValueSize(int address) throws ModbusException {
		return getRegister(address).getType().getSize();
	}

	public boolean isFloat(int address) throws ModbusException {
		return getRegister(address).getType().isFloat();
	}

	public void setValue(int address, long value) throws ModbusException {
		getRegister(address).setValue(value);
	}

	public void setValue(int address, double value) throws ModbusException {
		getRegister(address).setValue(value);
	}

	public long getLongValue(int address) throws ModbusException {
		return getRegister(address).getValue().getLongValue();
	}

	public double getDoubleValue(int address) throws ModbusException {
		return getRegister(address).getValue().getDoubleValue();
	}

	public boolean writable(int address) throws ModbusException {
		return getRegister(address).getWritable();
	}

	/**
	 * Adds a listener to be notified when a new list of registers has been set.
	 * @param listener The listener to add.
	 */
	public void addValueListener(ValueListener listener) {
		valueListeners.addListener(listener);
	}

	/**
	 * Removes a value listener.
	 * @param listener The listener to remove.
	 */
	public void removeValueListener(ValueListener listener) {
		valueListeners.removeListener(listener);
	}

	/**
	 * Adds a listener to be notified when a register is
	 * added, deleted or updated.
	 * @param listener The listener to add.
	 */
	public void addListListener(ListDataListener listener) {
		listListeners.addListener(listener);
	}

	/**
	 * Removes a list listener.
	 * @param listener The listener to remove.
	 */
	public void removeListListener(ListDataListener listener) {
		listListeners.removeListener(listener);
	}

	/**
	 * Saves the registers in a comma-separated value file.
	 * @param writer The writer to write to.
	 * @throws IOException If write fails.
	 */
	public void csvSave(BufferedWriter writer) throws IOException {
		// The header row comes first, then one row per register in ascending address order, which
		// is the layout csvLoad reads back.
		Register.csvSaveHeader(writer);
		for (Register register : registerMap.values()) {
			register.csvSave(writer);
		}
	}

	/**
	 * Loads the register map from a comma-separated value file.
	 * @param reader The reader to read from.
	 * @throws IOException If read fails.
	 * @throws ValueException If syntax error in input file.
	 */
	public void csvLoad(BufferedReader reader) throws IOException,
			ValueException {
		String line;
		String[] header = null;
		// lineno counts every physical line, including blank and comment lines, so error messages
		// point at the real line in the file.
		int lineno = 1;
		try {
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				// Blank lines and lines starting with # are skipped. The first remaining line is
				// the header; every later line is one register row.
				if (!line.equals("") && !line.startsWith("#")) {
					try {
						if (header == null) {
							header = Csv.splitLine(line);
							// A header that csvCheckHeader rejects is reported as a missing
							// address field.
							if (!Register.csvCheckHeader(header)) {
								throw new ValueException("Address field missing");
							}
							// Column names are compared pairwise, ignoring case, so a header
							// holding both "Name" and "name" is rejected.
							for (int i = 0; i < header.length; ++i) {
								for (int j = i + 1; j < header.length; ++j) {
									if (header[i].equalsIgnoreCase(header[j])) {
										throw new ValueException
												("Duplicate header '" + header[i] + "'");
									}
								}
							}
						} else {
							// Each row is parsed against the header's column names and goes
							// straight into the map, so a later row with the same address replaces
							// an earlier one.
							Register register =
									Register.csvLoad(header, Csv.splitLine(line));
							addRegister(register);
						}
					} catch (ValueException ex) {
						throw new ValueException(ex.getHelpId(),
								"Invalid CSV file format" +
										"\nLine " + lineno + ": " + ex.getMessage());
					}
				}
				++lineno;
			}
		} finally {
			// Runs even when loading fails partway, so rows read before the error are kept and the
			// array, indexes and selection match the map. Existing registers are not cleared
			// first, so loaded rows are merged into them.
			registersChanged();
		}
	}

	// Methods implementing Xml.Savable

	public void save(Xml.Saver saver) throws IOException {
		// Each register is written as a "register" element in address order, which is the only
		// child tag XmlLoader.startChild accepts.
		for (Register register : registerMap.values()) {
			saver.saveValue("register", register);
		}
	}

	public Xml.Loader getXmlLoader() {
		return new XmlLoader();
	}

	/**
	 * XML loader class for the Registers class.
	 */
	private class XmlLoader extends Xml.AbstractLoader {
		/**
		 * Any child tag other than "register" aborts the load with a ValueException.
		 */
		public Xml.Loader startChild(String tag) throws ValueException {
			if (!tag.equals("register")) {
				throw new ValueException(tag + ": Invalid element");
			}
			return Register.getXmlLoader(new Xml.Receiver<Register>() {
				public void receive(Register register) {
					addRegister(register);
				}
			});
		}

		/**
		 * Rebuilds the array and selection once when loading ends, since each received register
		 * was only added to the map.
		 */
		public void cleanup() {
			registersChanged();
		}
	}

	/**
	 * Returns the variable that holds the currently selected register.
	 * @return the variable.
	 */
	public Variable<Register> getSelectedRegister() {
		return selectedRegister;
	}

	/**
	 * Returns a GUI component which allows selection of the current register.
	 * @return the component.
	 */
	public Selector createSelector() {
		return new Selector();
	}

	/**
	 * GUI component which allows selection of the current register.
	 */
	public class Selector extends WAbstractComponent<String> {
		/**
		 * The selection field.
		 */
		private JComboBox combo;

		/**
		 * Constructs object using data in enclosing Registers object.
		 */
		private Selector() {
			// The combo box reads its items and selection through comboModel, so it shows the
			// rebuilt array and the shared selected register.
			combo = new JComboBox<Register>(comboModel);
			initialize(combo, "Address");

			// Width is fixed at 100 pixels; the height stays as the look and feel chose it.
			Dimension preferredSize = combo.getPreferredSize();
			combo.setPreferredSize
					(new Dimension(100, preferredSize.height));

			// The original renderer is kept for the wrapper below; if it is a JLabel, its text is
			// right-aligned.
			ListCellRenderer renderer = combo.getRenderer();
			if (renderer instanceof JLabel) {
				((JLabel)renderer).setHorizontalAlignment(SwingConstants.RIGHT);
			}
			// Wraps the original renderer to show the register's name as a tooltip. Unnamed
			// registers get none, and so does the index -1 that Swing uses for the closed combo's
			// display cell.
			combo.setRenderer(new ListCellRenderer() {
				public Component getListCellRendererComponent
						(JList list, Object value, int index,
								boolean isSelected, boolean cellHasFocus) {
					JComponent component =
							(JComponent)renderer.getListCellRendererComponent
									(list, value, index, isSelected, cellHasFocus);
					String toolTipText = null;
					if (index >= 0 && index < registers.length) {
						String name = registers[index].getName();
						if (!name.equals("")) {
							toolTipText = name;
						}
					}
					component.setToolTipText(toolTipText);
					return component;
				}
			});

			setToolTipText("Address of register");
			setMnemonic(KeyEvent.VK_A);
		}

		/**
		 * Listeners go on the shared selected-register variable, so they hear selection changes
		 * from any source, not only from this combo box.
		 */
		public void addValueListener(ValueListener listener) {
			selectedRegister.addValueListener(listener);
		}

		public void removeValueListener(ValueListener listener) {
			selectedRegister.removeValueListener(listener);
		}

		/**
		 * This component cannot be set from a string; the call always throws
		 * UnsupportedOperationException.
		 */
		public void setValue(String value) {
			throw new UnsupportedOperationException();
		}

		public String getValue() {
			// Returns the selected register's toString text, so a register must be selected when
			// this is called.
			return combo.getSelectedItem().toString();
		}
	}

	/**
	 * Combo box model for selecting a register address. Delegates data storage
	 * to enclosing Registers object.
	 */
	private class ComboModel implements ComboBoxModel {
		/**
		 * Constructs object using data in enclosing Registers object.
		 */
		private ComboModel() {
			// Every change to the selected-register variable fires a list change, so the combo box
			// sees selections made through the variable, not only those made through
			// setSelectedItem.
			selectedRegister.addValueListener(new ValueListener() {
				public void valueChanged(ValueEvent event) {
					listListeners.fireChanged(Registers.this, -1, -1);
				}
			});
		}

		/**
		 * Reads the array from the last rebuild, as getSize does.
		 */
		public Register getElementAt(int index) {
			return registers[index];
		}

		public int getSize() {
			return registers.length;
		}

		public void setSelectedItem(Object anObject) {
			// The combo box's choice is written to the shared variable, whose listeners record
			// lastSelectedIndex and fire the list change.
			selectedRegister.setValue((Register)anObject);
		}

		public Object getSelectedItem() {
			return selectedRegister.getValue();
		}

		public void addListDataListener(ListDataListener listener) {
			// Shares the event source used by addListListener, so combo box listeners and list
			// listeners get the same events.
			listListeners.addListener(listener);
		}

		public void removeListDataListener(ListDataListener listener) {
			listListeners.removeListener(listener);
		}
	}
}
