/*
 * Builds the "Polling" settings card, where two checkboxes and an integer field edit copies of
 * three shared general-settings variables. Edits reach those variables only when Apply is pressed.
 * Every edit clears the status bar and enables Apply and Reset whenever any field differs from its
 * variable; both buttons copy values across and then disable themselves. Listeners on the
 * variables push outside changes back into the fields, and a backend-state listener enables the
 * card only in master mode. Status listeners hear every button-state or status-bar change, so a
 * container can re-query hasUnappliedChanges and hasError.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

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
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.util.Variable;

public class PollingSettingsPanel implements TreeCard {
	private Frontend frontend;
	private Variable<Boolean> singleValue;
	private Variable<Boolean> continuePolling;
	private Variable<Integer> passDelay;
	private WComponent<Boolean> singleValueCheckBox;
	private WComponent<Boolean> continuePollingCheckBox;
	private WComponent<Integer> passDelayField;
	private JButton applyButton;
	private JButton resetButton;
	private JPanel outerPanel;
	private StatusBar statusBar;
	private ValueEventSource statusListeners;

	public PollingSettingsPanel(Frontend frontend, Settings settings) {
		// Every Swing component below is created and wired here, so construction is restricted to
		// the event dispatch thread.
		Event.checkIsEventDispatchThread(); // ensure correct thread

		this.frontend = frontend;
		statusListeners = new ValueEventSource();

		GeneralSettings general = settings.getGeneral();
		singleValue = general.getSingleValue();
		continuePolling = general.getContinuePolling();
		passDelay = general.getPassDelay();

		// Status-bar changes are re-fired through this card's own listeners, so observers of the
		// card see errors appear and clear.
		statusBar = new StatusBar("master", frontend.getHelpViewer());
		statusBar.addStatusListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				fireStatusChanged();
			}
		});

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		JLabel label = Gui.createDialogHeading("Polling");
		outerPanel.add(label, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel panel = new JPanel();
		outerPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout());

		final ButtonPanel buttonPanel = new ButtonPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);

		GridBagPanel gridPanel = new GridBagPanel();
		panel.add(gridPanel, BorderLayout.CENTER);

		// One listener serves all three fields: any edit removes a stale message and recomputes
		// the button state by comparing each field with its variable.
		ValueListener listener = new ValueListener() {
			public void valueChanged(ValueEvent e) {
				statusBar.clear();
				setButtonsEnabled(valuesChanged());
			}
		};

		singleValueCheckBox = new WCheckBox("Grouping", "Single Values",
			false);
		singleValueCheckBox.setToolTipText(
			"Whether to transfer values individually or in groups");
		singleValueCheckBox.setMnemonic(KeyEvent.VK_G);
		singleValueCheckBox.addValueListener(listener);
		gridPanel.addComponent(singleValueCheckBox);

		continuePollingCheckBox = new WCheckBox("Error Handling",
			"Continue Polling", false);
		continuePollingCheckBox.setToolTipText(
			"Whether to continue polling after error response from slave");
		continuePollingCheckBox.setMnemonic(KeyEvent.VK_E);
		continuePollingCheckBox.addValueListener(listener);
		gridPanel.addComponent(continuePollingCheckBox);

		// Accepts whole milliseconds from 0 up to Integer.MAX_VALUE; the field reports bad input
		// on the status bar passed in.
		passDelayField = new WIntegerField(statusBar, "Pass Delay", 0,
			Integer.MAX_VALUE, 500);
		passDelayField.setToolTipText(
			"Delay (in milliseconds) between each pass through the registers");
		passDelayField.setMnemonic(KeyEvent.VK_P);
		passDelayField.setWidthChars(10);
		passDelayField.addValueListener(listener);
		gridPanel.addComponent(passDelayField);

		// The variables are written only when every field validates; on failure they keep their
		// old values and the buttons stay enabled.
		applyButton = buttonPanel.addButton("Apply", null, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (checkValues())
					putValuesToModel();
			}
		});

		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				getValuesFromModel();
			}
		});
		resetButton.setMnemonic(KeyEvent.VK_R);

		buttonPanel.addButton(getHelpAction());

		// Leaving master mode disables fields and buttons; on returning, the buttons come back
		// only if edits are still pending.
		frontend.addBackendStateListener(new BackendState.Listener() {
			public void stateChanged(BackendState backendState) {
				boolean isMaster = backendState.isMaster;
				singleValueCheckBox.setEnabled(isMaster);
				continuePollingCheckBox.setEnabled(isMaster);
				passDelayField.setEnabled(isMaster);
				setButtonsEnabled(isMaster && valuesChanged());
			}
		});

		// An outside change to a variable overwrites its field, so any unapplied edit to that
		// field is lost.
		singleValue.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				singleValueCheckBox.setValue(singleValue.getValue());
			}
		});

		continuePolling.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				continuePollingCheckBox.setValue(continuePolling.getValue());
			}
		});

		passDelay.addValueListener(new ValueListener() {
			public void valueChanged(ValueEvent e) {
				passDelayField.setValue(passDelay.getValue());
			}
		});

		// Fields start equal to the variables, which leaves both buttons disabled.
		getValuesFromModel();
	}

	public JPanel getPanel() {
		return outerPanel;
	}

	public String getTag() {
		return "master";
	}

	public String getName() {
		return "Polling";
	}

	public String getToolTipText() {
		return null;
	}

	public Action getHelpAction() {
		return frontend.getHelpAction("settings#polling_settings");
	}

	public void initialize() {
	}

	public boolean hasUnappliedChanges() {
		return valuesChanged();
	}

	public boolean hasError() {
		return statusBar.hasError();
	}

	public JButton getDefaultButton() {
		return applyButton;
	}

	/**
	 * The short-circuit stops at the first invalid field, so only that field's check runs and
	 * reports.
	 */
	private boolean checkValues() {
		return singleValueCheckBox.checkValue()
			&& continuePollingCheckBox.checkValue()
			&& passDelayField.checkValue();
	}

	/**
	 * Status listeners fire on every call so a container can refresh its view of unapplied
	 * changes.
	 */
	private void setButtonsEnabled(boolean enable) {
		Gui.setEnabled(applyButton, enable);
		Gui.setEnabled(resetButton, enable);
		fireStatusChanged();
	}

	/**
	 * The status bar is cleared first so an earlier error message does not outlive the reset.
	 */
	private void getValuesFromModel() {
		statusBar.clear();
		singleValueCheckBox.setValue(singleValue.getValue());
		continuePollingCheckBox.setValue(continuePolling.getValue());
		passDelayField.setValue(passDelay.getValue());
		setButtonsEnabled(false);
	}

	/**
	 * Each write fires that variable's listener, which sets the field back to the value it already
	 * holds.
	 */
	private void putValuesToModel() {
		singleValue.setValue(singleValueCheckBox.getValue());
		continuePolling.setValue(continuePollingCheckBox.getValue());
		passDelay.setValue(passDelayField.getValue());
		setButtonsEnabled(false);
	}

	/**
	 * True if any field differs from its variable; for example, a pass-delay field of 1000 against
	 * a variable of 500 gives true.
	 */
	private boolean valuesChanged() {
		return singleValueCheckBox.valueChanged(singleValue.getValue())
			|| continuePollingCheckBox
				.valueChanged(continuePolling.getValue())
			|| passDelayField.valueChanged(passDelay.getValue());
	}

	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
