package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WEditableComboBox;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.DeviceId;

/**
 * The panel that implements the device identification settings card.
 *
 */
@SuppressWarnings("synthetic-access")
public class DeviceIdSettingsPanel implements TreeCard {
	private final Frontend frontend;
	private final DeviceIdSettings deviceIdSettings;
	private WEditableComboBox objectIdField;
	private JButton applyButton;
	private JButton resetButton;
	private JButton addButton;
	private JButton deleteButton;
	private JPanel outerPanel;
	private final DeviceIdPanel deviceIdPanel;
	private final WComponent<Integer> countField;
	private final ByteTablePanel dataPanel;
	private final WTextField dataField;
	private int selectedId;
	private final StatusBar statusBar;

	private final ValueEventSource statusListeners;

	/**
	 * Creates a new device identification settings panel.
	 *
	 * @param frontend       the frontend to use
	 * @param settings       the settings used by the frontend
	 */
	public DeviceIdSettingsPanel(final Frontend frontend, final Settings settings) {
		this.frontend = frontend;

		statusListeners = new ValueEventSource();

		deviceIdSettings = settings.getDeviceId();

		selectedId = -1;

		statusBar = new StatusBar("deviceid", frontend.getHelpViewer());
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent event) {
				fireStatusChanged();
			}
		});

		/*
		 * Build the GUI
		 */

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		final JLabel heading = Gui.createDialogHeading("Device Identification");
		outerPanel.add(heading, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel p = new JPanel();
		outerPanel.add(p, BorderLayout.CENTER);
		p.setLayout(new BorderLayout());

		final ButtonPanel buttonPanel = new ButtonPanel();
		p.add(buttonPanel, BorderLayout.SOUTH);

		final GridBagPanel gridPanel = new GridBagPanel();
		p.add(gridPanel, BorderLayout.CENTER);

		/*
		 * Add the controls
		 */

		/**
		 * Object ID
		 */
		objectIdField = new WEditableComboBox(statusBar, "Object ID");
		objectIdField.setToolTipText("Hex object ID");
		objectIdField.setMnemonic(KeyEvent.VK_O);
		GridBagConstraints c = gridPanel.createConstraints();
		gridPanel.add(objectIdField.getLabel(), c);
		c.gridx = 1;
		c.gridwidth = 2;
		gridPanel.add(objectIdField.getComponent(), c);

		objectIdField.setVerifier(new Verifier() {
			@Override
			public String verify(final String value, final boolean force) {
				// A forced check accepts the text as it is, without the hex range check.
				if (force) {
					statusBar.clear("DI1");
					return value;
				}
				try {
					int intValue = Integer.parseInt(value, 16);
					if ((intValue >= 0x00) && (intValue <= 0xff)) {
						statusBar.clear("DI2");
						// The value is returned in the panel's own ID format, so combo entries
						// compare equal to the strings built by setComboItems.
						return deviceIdPanel.idToString(intValue);
					}
				}
				catch (NumberFormatException nfe) {
					// Ignore
				}
				statusBar.showError("ID must be hex integer in range 00..ff");
				return null;
			}
		});

		/*
		 * Panel for the Add and Delete buttons
		 */
		final ButtonPanel addRemovePanel = ButtonPanel.createVertical();
		c.gridx = 3;
		c.gridwidth = 1;
		gridPanel.add(addRemovePanel, c);

		/*
		 * Device ID control
		 */

		deviceIdPanel = new DeviceIdPanel(deviceIdSettings.getDeviceId().clone(), null, true, statusBar, 10);
		deviceIdPanel.setToolTipText("Data to send - as hex bytes");
		c = gridPanel.createConstraints();
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gridPanel.add(deviceIdPanel, c);

		/**
		 * Data for Report Slave ID:
		 */
		final JLabel dataLabel = new JLabel("Data for Report Slave ID:");
		dataLabel.setToolTipText("Data to send in response to Command 17 - Report Slave ID command");
		c = gridPanel.createConstraints();
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gridPanel.add(dataLabel, c);

		/**
		 * Count control
		 */
		countField = new WIntegerField(statusBar, "Count", 0, 255, 0);
		countField.setToolTipText("Number of data bytes to send");
		countField.setWidthChars(6);
		countField.setMnemonic(KeyEvent.VK_C);
		c = gridPanel.createConstraints();
		gridPanel.add(countField.getLabel(), c);
		c.gridx = 1;
		gridPanel.add(countField.getComponent(), c);

		/**
		 * Table control
		 */

		dataPanel = new ByteTablePanel(null, 0, true, statusBar, 5);
		c.gridx = 2;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gridPanel.add(dataPanel, c);

		/**
		 * Text control
		 */
		dataField = new WTextField(statusBar, "Text");
		dataField.setWidthChars(30);
		dataField.setToolTipText("Data to send - as text");
		dataField.setMnemonic(KeyEvent.VK_T);
		c = gridPanel.createConstraints();
		gridPanel.add(dataField.getLabel(), c);
		c.gridx = 1;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		gridPanel.add(dataField.getComponent(), c);

		dataField.setVerifier(new Verifier() {
			@Override
			public String verify(final String text, final boolean force) {
				final byte[] bytes;
				try {
					bytes = text.getBytes("UTF-8");
					// The count field allows 0..255, so the UTF-8 encoding must fit in 255 bytes.
					// This limits bytes, not characters: multi-byte characters count more than
					// once.
					if (bytes.length > 255) {
						statusBar.showError("Value too long: must be < 256 characters");
						return null;
					}

					dataPanel.setData(bytes);
					countField.setValue(bytes.length);

					// Unless forced, the text is round-tripped through UTF-8, which normalises
					// anything that does not encode cleanly.
					return (force) ? text : new String(bytes, "UTF-8");
				}
				catch (final UnsupportedEncodingException e) {
					// This shouldn't happen
					throw new AssertionError("Unreachable");
				}
			}
		});

		/*
		 * Add buttons
		 */
		applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				if (checkValues()) {
					putValuesToModel();
				}
			}
		});

		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				getValuesFromModel();
			}
		});
		resetButton.setMnemonic(KeyEvent.VK_R);

		buttonPanel.addButton(getHelpAction());

		addButton = addRemovePanel.addButton("Add", null, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				if (!objectIdField.checkValue()) {
					return;
				}
				// The ID is added only when the panel has no entry selected for it, so an ID that
				// already exists is never added twice. The new ID comes from selectedId, which the
				// combo box listener sets once the typed value is committed.
				if (deviceIdPanel.getSelectedId() < 0) {
					deviceIdPanel.addId(selectedId);
					deviceIdPanel.setSelectedId(selectedId);
					// Reload the combo list so that it includes the new ID, then restore the
					// selection.
					setComboItems();
					enableApplyResetButtons(false);
					enableAddRemoveButtons(false);
				}
			}
		});
		addButton.setMnemonic(KeyEvent.VK_A);
		addButton.setToolTipText("Add object definition");

		deleteButton = addRemovePanel.addButton("Delete", null, new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				if (!objectIdField.checkValue()) {
					return;
				}
				// Deletes only the entry selected in the panel. With no selection (-1), nothing is
				// deleted.
				int id = deviceIdPanel.getSelectedId();
				if (id >= 0) {
					deviceIdPanel.removeId(id);
					setComboItems();
					enableApplyResetButtons(false);
					enableAddRemoveButtons(false);
				}
			}
		});
		deleteButton.setMnemonic(KeyEvent.VK_D);
		deleteButton.setToolTipText("Delete object definition");

		/*
		 * Add listeners
		 */

		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(final BackendState state) {
				// Settings can only be edited when the backend is a stopped slave that is not also
				// a master. The same condition is repeated in both button-enabling methods.
				final boolean enabled = state.isSlave && !state.isMaster && state.isStopped;
				objectIdField.setEnabled(enabled);
				deviceIdPanel.setEnabled(enabled);
				countField.setEnabled(enabled);
				dataPanel.setEnabled(enabled);
				dataField.setEnabled(enabled);
				enableApplyResetButtons(false);
				enableAddRemoveButtons(false);
			}
		});

		// Object ID combo box value changes
		objectIdField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent event) {
				if (!event.isChanging()) {
					String s = objectIdField.getValue();
					// An empty combo value maps to -1, meaning no object is selected; otherwise
					// the text is parsed as hex (e.g. "1a" gives 26). The verifier keeps committed
					// values within 00..ff.
					int id = (s.equals("")) ? -1 : Integer.parseInt(s.trim(), 16);
					// update deviceIdPanel selected ID if it has changed
					if (id != selectedId) {
						selectedId = id;
						deviceIdPanel.setSelectedId(id);
					}
				}
				else {
					statusBar.clear("DI3");
				}
				enableApplyResetButtons(false);
				enableAddRemoveButtons(event.isChanging());
			}
		});

		// Device ID control value changes
		deviceIdPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent event) {
				if (event.isChanging()) {
					statusBar.clear("DI4");
				}
				enableApplyResetButtons(event.isChanging());
				enableAddRemoveButtons(false);
				// Update Object ID combo box if selected ID changed
				int id = deviceIdPanel.getSelectedId();
				// A negative ID means the panel has no selection. Leaving the combo box alone in
				// that case keeps a typed ID that does not exist yet, so Add can still use it.
				if ((id >= 0) && (id != selectedId)) {
					selectedId = id;
					objectIdField.setValue(deviceIdPanel.idToString(id));
				}
			}
		});

		// Count control value changes
		countField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent event) {
				if (!event.isChanging()) {
					// Resizing the byte table follows the count only once editing has finished.
					// The text field is then rebuilt from the resized data.
					dataPanel.setSize(countField.getValue());
					updateDataField(dataPanel.getData());
					enableApplyResetButtons(false);
				}
			}
		});

		// Data panel value changes
		dataPanel.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent event) {
				// The byte table is the single source for the data. The count and text controls
				// are both refreshed from it.
				byte[] data = dataPanel.getData();
				countField.setValue(data.length);
				updateDataField(data);
				enableApplyResetButtons(event.isChanging());
			}
		});

		// Data text field value changes
		dataField.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent event) {
				try {
					// Text edits are encoded to UTF-8 and pushed into the byte table and count,
					// keeping all three controls consistent.
					byte data[] = dataField.getValue().getBytes("UTF-8");
					dataPanel.setData(data);
					countField.setValue(data.length);
					enableApplyResetButtons(event.isChanging());
				}
				catch (final UnsupportedEncodingException e) {
					// This shouldn't happen
					throw new AssertionError("Unreachable");
				}
			}
		});

		/*
		 * Listen for changes to the device identification settings model
		 */
		deviceIdSettings.addValueListener(new ValueListener() {
			// A change to the model from anywhere reloads the controls, discarding any unapplied
			// edits.
			@Override
			public void valueChanged(final ValueEvent event) {
				getValuesFromModel();
			}
		});

		// Fills the controls from the model after all listeners are registered, so their enable
		// states are set up correctly.
		getValuesFromModel();
	}

	/**
	 * Loads the object IDs of the device ID into the object ID combo box.
	 *
	 */
	private void setComboItems() {
		List<String> items = new ArrayList<String>();
		for (int id : deviceIdPanel.getDeviceId().getIds()) {
			items.add(deviceIdPanel.idToString(id));
		}
		objectIdField.setItems(items);
		objectIdField.setValue(deviceIdPanel.idToString(selectedId));
	}

	/**
	 * Enables or disables the Add and Delete buttons
	 *
	 * @param changing true to indicate that controls are changing, false if changing
	 *                 has finished
	 */
	private void enableAddRemoveButtons(final boolean changing) {
		// While a value is still being edited, both buttons stay enabled. Once editing is
		// finished, only the one that fits the current selection stays enabled: Add when nothing
		// is selected, Delete when an ID is selected.
		boolean enabled = frontend.isSlave() && !frontend.isMaster() && frontend.isStopped();
		// This local variable shadows the selectedId field and reads the panel's own selection.
		int selectedId = deviceIdPanel.getSelectedId();
		addButton.setEnabled(enabled && (changing || (selectedId < 0)));
		deleteButton.setEnabled(enabled && (changing || (selectedId >= 0)));
	}

	/**
	 * Enables or disables the Apply and Reset buttons.
	 *
	 * @param changing true to indicate that controls are changing, false if changing
	 *                 has finished
	 */
	private void enableApplyResetButtons(final boolean changing) {
		// While editing is in progress, Apply and Reset stay enabled even before any difference
		// from the model can be compared.
		final boolean enable = frontend.isSlave() && !frontend.isMaster() && frontend.isStopped()
				&& (changing || valuesChanged());
		Gui.setEnabled(applyButton, enable);
		Gui.setEnabled(resetButton, enable);
		// The status listeners are notified every time, so the card container can re-query
		// hasUnappliedChanges and hasError.
		fireStatusChanged();
	}

	@Override
	public JPanel getPanel() {
		return outerPanel;
	}

	@Override
	public String getTag() {
		return "deviceid";
	}

	@Override
	public String getName() {
		return "Device Identification";
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("settings#device_id_settings");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public JButton getDefaultButton() {
		return applyButton;
	}

	@Override
	public void initialize() {
	}

	@Override
	public boolean hasUnappliedChanges() {
		return valuesChanged();
	}

	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}

	/**
	 * Checks the device ID controls. If a check fails, a message is added to
	 * the status bar.
	 *
	 * @return true if all checks passed, false if the user has been notified of a
	 *         failure
	 */
	public boolean checkValues() {
		return deviceIdPanel.checkValues();
	}

	/**
	 * Updates the textual representation of the data.
	 *
	 * @param data the data bytes to use
	 */
	private void updateDataField(final byte[] data) {
		try {
			dataField.setValue(new String(data, "UTF-8"));
		}
		catch (final UnsupportedEncodingException e) {
			// This shouldn't happen
			throw new AssertionError("Unreachable");
		}
	}

	/**
	 * Copies values from the model to the UI controls.
	 */
	public void getValuesFromModel() {
		// The model is read and the Swing controls are updated here, so this must run on the event
		// dispatch thread.
		Event.checkIsEventDispatchThread();

		statusBar.clear("DI5");
		// The panel edits a clone, so nothing reaches the settings model until Apply is pressed.
		// valuesChanged relies on this to detect edits.
		deviceIdPanel.setDeviceId(deviceIdSettings.getDeviceId().clone());
		byte[] data = deviceIdSettings.getCmd17Data();
		countField.setValue(data.length);
		dataPanel.setData(data);
		updateDataField(data);
		// After a reload, object 0 is selected by default, whatever IDs the model holds.
		selectedId = 0;
		// The combo items must be built before the panel selection is set, so that the combo value
		// and the panel selection agree.
		setComboItems();
		deviceIdPanel.setSelectedId(selectedId);
		enableApplyResetButtons(false);
		enableAddRemoveButtons(false);
	}

	/**
	 * Copies values from the UI controls to the model.
	 */
	public void putValuesToModel() {
		// A clone is stored, so later edits in the panel do not change the applied settings. The
		// data goes first: setDeviceId fires the event that reloads every control from the model.
		deviceIdSettings.setCmd17Data(dataPanel.getData());
		deviceIdSettings.setDeviceId(deviceIdPanel.getDeviceId().clone());
		enableApplyResetButtons(false);
	}

	/**
	 * Determines whether any values on the panel have been changed.
	 *
	 * @return true if any controls have been changed
	 */
	public boolean valuesChanged() {
		final DeviceId deviceId = deviceIdSettings.getDeviceId();
		final byte[] data = deviceIdSettings.getCmd17Data();
		// Data is compared by content, so an identical array counts as unchanged.
		return (!deviceId.equals(deviceIdPanel.getDeviceId())
				|| !Arrays.equals(data, dataPanel.getData()));
	}

	/**
	 * Fires a status change event.
	 */
	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	/**
	 * Adds a listener that is informed when the panel's status changes.
	 *
	 * @param listener the listener to add
	 */
	@Override
	public void addStatusListener(final ValueListener listener) {
		statusListeners.addListener(listener);
	}

	/**
	 * Removes a previously added listener.
	 *
	 * @param listener the listener to remove
	 */
	@Override
	public void removeStatusListener(final ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
