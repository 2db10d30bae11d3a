/*
 * Shows a DeviceId as a three-column table in a scroll pane: hex ID, name and value. Rows follow
 * the order of the DeviceId's getIds list. Edits to the name and value columns go through
 * WCellEditor to verify, which calls Model.fromString to write into the DeviceId and fire events
 * on the value listener source. The selected row is kept as an ID in selectedId; a selection
 * listener updates it and fires a value event when it changes. The DeviceId must be replaced or
 * changed through setDeviceId, addId or removeId so the model is refreshed.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.util.ValueException;

/**
 * A scrollable table to show the contents of a MODBUS Device Identification
 * Object.
 */

public class DeviceIdPanel extends JPanel implements TableVerifier {

	private final JTable				table;
	private final Model					model;
	private final StatusBar				statusBar;

	private static final int			COLUMNS	= 3;
	private final boolean				editable;

	/**
	 * Edits are written into this object in place; it is not copied on the way in or out.
	 */
	private DeviceId					deviceId;
	/**
	 * Fires for selection changes and for accepted cell edits, and is also handed to each
	 * WCellEditor.
	 */
	private final ValueEventSource		listeners;

	private boolean						isChanging;
	/**
	 * Holds the selected ID, not the row index; -1 means no selection.
	 */
	private int							selectedId;

	/**
	 * A separate copy of the enabled flag, read by isCellEditable, so disabling the panel blocks
	 * editing without disabling the table itself.
	 */
	private boolean						enabled;

	/**
	 * Create the scrollable table.
	 * 
	 * @param deviceId
	 *            object containing the data to be viewed/edited
	 * @param title
	 *            title of the scrollable table
	 * @param editable
	 *            true if editable
	 * @param statusBar
	 *            used to report errors
	 * @param visibleRows
	 *            number of rows visible at a time
	 */
	public DeviceIdPanel(DeviceId deviceId, String title, boolean editable,
			StatusBar statusBar, int visibleRows) {
		this.deviceId = deviceId;
		this.editable = editable;
		this.statusBar = statusBar;
		listeners = new ValueEventSource();

		model = new Model();
		table = new WTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		enabled = true;
		selectedId = -1;

		InputMap inputMap = table
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// While the table or a child has focus, Enter runs the selectNextColumn action, replacing
		// the Enter binding in this input map.
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
				"selectNextColumn");
		table.setRowSelectionAllowed(false);
		table.setModel(model);
		setupColumns();
		// The viewport height is visibleRows times the row height, for example 5 rows of 16 px
		// give 80 px; the width is fixed at 350.
		table.setPreferredScrollableViewportSize(new Dimension(350,
				visibleRows * table.getRowHeight()));
		setLayout(new BorderLayout());

		if (title != null) {
			add(new JLabel(title + ":"), BorderLayout.NORTH);
		}

		add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER),
				BorderLayout.CENTER);

		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						// Intermediate events, such as during a mouse drag, are skipped, so only
						// the settled selection is handled.
						if (e.getValueIsAdjusting()) {
							return;
						}

						int row = table.getSelectedRow();
						ArrayList ids = DeviceIdPanel.this.deviceId
								.getIds();
						int id;

						if (row < 0) {
							id = -1;
						} else {
							// The row index maps to an ID through getIds, the same lookup
							// Model.getValueAt uses.
							id = (Integer) ids.get(row);
						}

						// An event fires only when the ID actually changes. Selection changes made
						// by setSelectedId set selectedId first, so they compare equal here and
						// fire nothing.
						if (id != selectedId) {
							selectedId = id;
							listeners.fireValueChanged(new ValueEvent(this));
						}
					}
				});
	}

	/**
	 * Verify the new value of a cell.
	 * 
	 * @param value
	 *            new value of the cell
	 * @param row
	 *            row number of the cell
	 * @param column
	 *            column number of the cell
	 * @param cancelled
	 *            true if the user cancelled the edit
	 * @return the new value if verifed ok, otherwise null
	 */

	public String verify(String value, int row, int column, boolean cancelled) {
		// A cancelled edit is accepted unchanged; only a stale error message is cleared.
		if (cancelled) {
			statusBar.clear();
			return value;
		}

		try {
			// fromString stores the value as it checks it, so an accepted value is already in the
			// DeviceId when null-or-value is returned to the editor.
			model.fromString(value, row, column);
			statusBar.clear();
			return value;
		} catch (ValueException e) {
			statusBar.showException(e);
			return null;
		}
	}

	private void setupColumns() {
		for (int i = 0; i < COLUMNS; ++i) {
			TableColumn column = table.getColumnModel().getColumn(i);
			WTableCellRenderer renderer = new WTableCellRenderer();
			column.setCellRenderer(renderer);

			// The ID column is centred, about four characters wide, and never gets an editor.
			if (i == 0) {
				renderer.setHorizontalAlignment(SwingConstants.CENTER);
				column.setMaxWidth(Gui.getTextWidth(4));
			} else if (editable) {
				WCellEditor editor = new WCellEditor(listeners);
				editor.setVerifier(this);
				column.setCellEditor(editor);
			}
		}
	}

	/**
	 * Stop editing the currently selected cell, if any.
	 * 
	 * @return false if the current data is invalid and cannot be stopped.
	 */

	public boolean stopEditing() {
		TableCellEditor editor = table.getCellEditor();

		if (editor != null) {
			// Returns false when the editor refuses to stop, for example when its verifier rejects
			// the current text.
			return editor.stopCellEditing();
		}
		return true;
	}

	/**
	 * Cancel editing the current cell, discarding any changes.
	 */
	private void cancelEditing() {
		TableCellEditor editor = table.getCellEditor();

		if (editor != null) {
			editor.cancelCellEditing();
		}
	}

	DeviceId getDeviceId() {
		return deviceId;
	}

	void setDeviceId(DeviceId deviceId) {
		Event.checkIsEventDispatchThread();
		// A pending edit is dropped before the swap because fromString finds its ID by row index
		// and would write into the new DeviceId.
		cancelEditing();
		this.deviceId = deviceId;
		// Reset to -1 so the following setSelectedId(0) is not skipped by its early return when ID
		// 0 was already selected.
		selectedId = -1;
		model.fireTableDataChanged();
		// Selects ID 0 if the new object has it; otherwise the selection is cleared.
		setSelectedId(0);
	}

	void addId(int id) {
		assert id >= 0;

		// A new ID starts with an empty value, and the whole table is refreshed because the row
		// count and order come from getIds.
		deviceId.put(id, "");
		model.fireTableDataChanged();
	}

	void removeId(int id) {
		assert id >= 0;

		// Stores null for the ID and then refreshes the whole table.
		deviceId.put(id, null);
		model.fireTableDataChanged();
	}

	/**
	 * Get the ID of the currently selected row, if any.
	 * 
	 * @return the currently selected ID, or -1 if none.
	 */

	public int getSelectedId() {
		return selectedId;
	}

	/**
	 * Select the row of the given ID.
	 * 
	 * @param id
	 *            ID to be selected; if it is not present, the selection is
	 *            cleared.
	 */

	public void setSelectedId(int id) {
		if (id == selectedId) {
			return;
		}

		// The raw ArrayList has only indexOf(Object), so id is boxed and matched as a value. For
		// example, IDs [0, 1, 2, 5] give row 3 for id 5.
		int row = deviceId.getIds().indexOf(id);

		if (row < 0) {
			selectedId = -1;
			row = table.getSelectedRow();
			// Setting selectedId before changing the selection makes the selection listener see no
			// change, so programmatic selection fires no value event.
			table.getSelectionModel().removeSelectionInterval(row, row);
		} else {
			selectedId = id;
			table.getSelectionModel().setSelectionInterval(row, row);
			// The selected row is scrolled into view, which helps when the new ID lies beyond the
			// visible rows.
			table.scrollRectToVisible(table.getCellRect(row, 0, true));
		}
	}

	/**
	 * Stop any current edit, verifying its value.
	 */

	public boolean checkValues() {
		return stopEditing();
	}

	/**
	 * Set the component's enabled property without affecting the enabled
	 * property of the table. The effect is to enable or disable editing by the
	 * user without affecting the display colour.
	 * 
	 * @param enabled
	 *            true to indicate "Edit" should be available.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Only the panel's own flag changes; the table keeps its enabled state and colours.
		super.setEnabled(enabled);
	}

	/**
	 * Holds no data of its own: every call reads the current DeviceId, so after the DeviceId
	 * changes the table needs fireTableDataChanged to pick up new rows.
	 */
	class Model extends AbstractTableModel {

		public int getColumnCount() {
			return COLUMNS;
		}

		public int getRowCount() {
			return DeviceIdPanel.this.deviceId.getIds().size();
		}

		public String getValueAt(int row, int column) {
			int id = (Integer) DeviceIdPanel.this.deviceId.getIds().get(row);

			switch (column) {
			case 0:
				return idToString(id);
			case 1:
				return DeviceIdPanel.this.deviceId.getName(id);
			case 2:
				return DeviceIdPanel.this.deviceId.get(id);
			default:
				throw new AssertionError("Unreachable");
			}
		}

		/**
		 * Set the value of a cell. Calls fromString, which does all the work.
		 * 
		 * @param newValue
		 *            new value of the cell, as a String
		 * @param row
		 *            row number of the cell
		 * @param column
		 *            column number of the cell
		 */

		@Override
		public void setValueAt(Object newValue, int row, int column) {
			try {
				fromString((String) newValue, row, column);
			} catch (ValueException e) {
				// ValueException is a checked exception, so it is wrapped here. When the value
				// came through verify, it is already stored, and this second fromString finds it
				// equal and returns without firing again.
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Set the value of a cell, given as a String, and notify the value
		 * listeners if it changed.
		 * 
		 * @param newValue
		 *            new value of the cell, as a String
		 * @param row
		 *            row number of the cell
		 * @param column
		 *            column number of the cell
		 * @throws ValueException
		 *             if the new value is too long.
		 */
		void fromString(String newValue, int row, int column)
				throws ValueException {
			// Column 0 reaches the default branch and is ignored.
			int id = (Integer) DeviceIdPanel.this.deviceId.getIds().get(row);

			switch (column) {
			case 1:
				if (!newValue.equals(DeviceIdPanel.this.deviceId.getName(id))) {
					DeviceIdPanel.this.deviceId.setName(id, newValue);
					listeners.fireValueChanged(new ValueEvent(this));
				}
				break;

			case 2:
				if (newValue.equals(DeviceIdPanel.this.deviceId.get(id))) {
					return;
				}

				try {
					// The limit is on UTF-8 byte length: 255 ASCII characters pass, 256 fail, and
					// characters that encode to several bytes reach the limit sooner.
					if (newValue.getBytes("UTF-8").length > 255) {
						throw new ValueException("Value too long: "
								+ "must be < 256 characters");
					}
				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this branch cannot run.
					throw new AssertionError("Unreachable");
				}

				DeviceIdPanel.this.deviceId.put(id, newValue);
				listeners.fireValueChanged(new ValueEvent(this));
				break;

			default:
				break;
			}
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0:
				return "ID";
			case 1:
				return "Name";
			case 2:
				return "Value";
			default:
				return "";
			}
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Column 0 is never editable, and the other columns are editable only when the panel
			// is both editable and enabled.
			return DeviceIdPanel.this.enabled
					&& DeviceIdPanel.this.editable && column != 0;
		}
	}

	public String idToString(int id) {
		if (id < 0) {
			return "";
		} else {
			// Two-digit lowercase hex with zero padding, for example 10 becomes "0a" and 255
			// becomes "ff"; IDs above 255 get more digits.
			return String.format("%02x", id);
		}
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
