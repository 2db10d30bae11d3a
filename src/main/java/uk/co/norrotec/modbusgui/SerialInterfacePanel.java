/*
 * Builds a settings panel of six selectors for a serial port and copies values between them and a
 * SerialSettings object passed in as a plain Object. Every selector reports edits through one
 * shared listener, which forwards them to the panel's own listeners. The caller checks input with
 * checkValues, compares with valuesChanged, and copies with getValuesFromModel and
 * putValuesToModel. putValuesToModel fires the settings' change event only after all fields are
 * set.
 */
package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WEditableComboBox;
import uk.co.norrotec.gui.WRadioButtons;

/**
 * GUI panel for displaying serial interface settings.
 */
public class SerialInterfacePanel implements SettingsSubPanel {
	/**
	 * Names of bit rates.
	 */
	private static final String[] SPEED_NAMES = {
			"1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"
	};

	/**
	 * Bit rates.
	 */
	private static final Integer[] SPEED_VALUES = {
			1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200
	};

	/**
	 * Names of parities.
	 */
	private static final String[] PARITY_NAMES = {
			"None", "Odd", "Even"
	};

	/**
	 * Values of parities.
	 */
	private static final String[] PARITY_VALUES = {
			"none", "odd", "even"
	};

	/**
	 * Names of data bit values.
	 */
	private static final String[] DATA_BITS_NAMES = {"7", "8"};

	/**
	 * Values of data bits.
	 */
	private static final Integer[] DATA_BITS_VALUES = {7, 8};

	/**
	 * Names of stop bit values.
	 */
	private static final String[] STOP_BITS_NAMES = {"1", "2"};

	/**
	 * Values of stop bits.
	 */
	private static final Integer[] STOP_BITS_VALUES = {1, 2};

	/**
	 * Names of RTS mode choices.
	 */
	private static final String[] RTS_NAMES = {"High", "Flow control", "RS485"};

	/**
	 * Values of RTS mode choices.
	 */
	private static final String[] RTS_VALUES = {"high", "flow", "rs485"};

	/**
	 * The front end to which this object belongs.
	 */
	private final Frontend frontend;

	/**
	 * Selects the serial port.
	 */
	private WEditableComboBox portSelector;

	/**
	 * Selects the speed.
	 */
	private WComponent<Integer> speedSelector;

	/**
	 * Selects the parity.
	 */
	private WComponent<String> paritySelector;

	/**
	 * Selects the number of data bits.
	 */
	private WComponent<Integer> databitsSelector;

	/**
	 * Selects the number of stop bits.
	 */
	private WComponent<Integer> stopbitsSelector;

	/**
	 * Selects the RTS control mode.
	 */
	private WComponent<String> rtsSelector;

	/**
	 * For displaying error messages.
	 */
	private final StatusBar statusBar;

	/**
	 * The panel.
	 */
	private GridBagPanel panel;

	/**
	 * Sends events when values change.
	 */
	private final ValueEventSource listeners;

	/**
	 * Constructs panel.
	 * @param frontend The frontend to which the panel belongs.
	 * @param statusBar For displaying error messages.
	 */
	public SerialInterfacePanel(final Frontend frontend,
								final StatusBar statusBar) {
		// Must be built on the event dispatch thread, and the forwarding listener checks the
		// thread again on every event.
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.statusBar = statusBar;
		listeners = new ValueEventSource();
		panel = new GridBagPanel();

		// One listener serves all six selectors, so an edit in any field reaches the panel's
		// listeners the same way.
		final ValueListener listener = new ValueListener() {
			public void valueChanged(final ValueEvent event) {
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		// The same flag goes to every radio-button group, and each group also gets the first entry
		// of its value array as its initial value.
		final boolean optional = false;

		portSelector = new WEditableComboBox(statusBar, "Port");
		portSelector.setWidthChars(6);
		portSelector.setToolTipText("Name of serial port");
		portSelector.setMnemonic(KeyEvent.VK_P);
		portSelector.addValueListener(listener);
		// The port list is fetched again each time the drop-down opens, so ports that appear later
		// are offered. getPortNames returns null when serial support is missing.
		portSelector.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(final PopupMenuEvent event) {
				portSelector.setItems(uk.co.norrotec.modbusgui.SerialInterface.getPortNames());
			}

			public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
			}

			public void popupMenuCanceled(final PopupMenuEvent e) {
			}
		});
		panel.addComponent(portSelector);

		// Names and values are parallel arrays: position i of the names is shown for position i of
		// the values, so choosing "9600" yields the Integer 9600.
		speedSelector = new WComboBox<Integer>
				("Speed", SPEED_VALUES, SPEED_NAMES);
		speedSelector.setWidthChars(7);
		speedSelector.setAlignment(SwingConstants.RIGHT);
		speedSelector.setToolTipText("Speed in bits/second");
		speedSelector.setMnemonic(KeyEvent.VK_S);
		speedSelector.addValueListener(listener);
		panel.addComponent(speedSelector);

		// Shows "None", "Odd" and "Even" but stores the lower-case values, with "none" as the
		// initial value.
		paritySelector = new WRadioButtons<String>
				("Parity", PARITY_VALUES, PARITY_NAMES, PARITY_VALUES[0],
						optional);
		paritySelector.setToolTipText("Parity");
		paritySelector.setMnemonic(KeyEvent.VK_Y);
		paritySelector.addValueListener(listener);
		panel.addComponent(paritySelector);

		databitsSelector = new WRadioButtons<Integer>
				("Data Bits", DATA_BITS_VALUES, DATA_BITS_NAMES,
						DATA_BITS_VALUES[0], optional);
		databitsSelector.setToolTipText("Number of data bits");
		databitsSelector.setMnemonic(KeyEvent.VK_D);
		databitsSelector.addValueListener(listener);
		panel.addComponent(databitsSelector);

		stopbitsSelector = new WRadioButtons<Integer>
				("Stop Bits", STOP_BITS_VALUES, STOP_BITS_NAMES,
						STOP_BITS_VALUES[0], optional);
		stopbitsSelector.setToolTipText("Number of stop bits");
		stopbitsSelector.setMnemonic(KeyEvent.VK_O);
		stopbitsSelector.addValueListener(listener);
		panel.addComponent(stopbitsSelector);

		// Display names map to stored values by position: "High" to "high", "Flow control" to
		// "flow", and "RS485" to "rs485".
		rtsSelector = new WRadioButtons<String>
				("RTS Control", RTS_VALUES, RTS_NAMES, RTS_VALUES[0],
						optional);
		rtsSelector.setToolTipText("What to do with RTS control line");
		// The per-choice tooltips follow the same order as RTS_NAMES.
		rtsSelector.setToolTipText(new String[]{
				"Leave high - OK for most purposes",
				"Use for RTS/CTS hardware handshaking",
				"Use for RS485 converter control"
		});
		rtsSelector.setMnemonic(KeyEvent.VK_C);
		rtsSelector.addValueListener(listener);
		panel.addComponent(rtsSelector);

		panel.addFiller();
		// The empty border is 5 pixels at the top, 20 at the left and right, and none at the
		// bottom.
		panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
	}

	public JPanel getPanel() {
		return panel;
	}

	public boolean checkValues() {
		// An invalid or empty port is reported on the status bar with help id I119, the same id
		// SerialInterface.open throws for an empty port. Otherwise the selectors are checked in
		// order, and the first failure stops the rest.
		if (!portSelector.checkValue() || portSelector.getValue().equals("")) {
			statusBar.showError("I119", "No serial port specified");
			return false;
		} else {
			return portSelector.checkValue() &&
					speedSelector.checkValue() &&
					paritySelector.checkValue() &&
					databitsSelector.checkValue() &&
					stopbitsSelector.checkValue() &&
					rtsSelector.checkValue();
		}
	}

	public void getValuesFromModel(final Object object) {
		// The object must be a SerialSettings; anything else fails the cast.
		SerialSettings settings = (SerialSettings)object;
		portSelector.setValue(settings.getPortName());
		speedSelector.setValue(settings.getSpeed());
		paritySelector.setValue(settings.getParity());
		databitsSelector.setValue(settings.getDataBits());
		stopbitsSelector.setValue(settings.getStopBits());
		rtsSelector.setValue(settings.getRts());
	}

	public void putValuesToModel(final Object object) {
		SerialSettings settings = (SerialSettings)object;
		settings.setPortName(portSelector.getValue());
		settings.setSpeed(speedSelector.getValue());
		settings.setParity(paritySelector.getValue());
		settings.setDataBits(databitsSelector.getValue());
		settings.setStopBits(stopbitsSelector.getValue());
		settings.setRts(rtsSelector.getValue());
		// All six fields are set before the single change event, so listeners never see a partly
		// updated set of settings.
		settings.fireValueChanged();
	}

	public boolean valuesChanged(final Object object) {
		SerialSettings settings = (SerialSettings)object;
		// True if any field differs. The port comparison is left to the selector; the other fields
		// compare the stored settings with the selectors' current values.
		return portSelector.valueChanged(settings.getPortName())
				|| settings.getSpeed() != speedSelector.getValue()
				|| !settings.getParity().equals(paritySelector.getValue())
				|| settings.getDataBits() != databitsSelector.getValue()
				|| settings.getStopBits() != stopbitsSelector.getValue()
				|| !settings.getRts().equals(rtsSelector.getValue());
	}

	public String getName() {
		return "Serial";
	}

	public void setEnabled(final boolean enabled,
						   final BackendState state) {
		Event.checkIsEventDispatchThread();
		// The port can be changed only while the backend is stopped. The other parameters stay
		// editable while it runs, and SerialInterface reapplies them to the open port when the
		// settings change.
		portSelector.setEnabled(enabled && state.isStopped);
		speedSelector.setEnabled(enabled);
		paritySelector.setEnabled(enabled);
		databitsSelector.setEnabled(enabled);
		stopbitsSelector.setEnabled(enabled);
		rtsSelector.setEnabled(enabled);
	}

	public void addValueListener(final ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(final ValueListener listener) {
		listeners.removeListener(listener);
	}

	public String getTag() {
		return "serial";
	}

	public String getPort() {
		// Reads the selector directly, so the result may be an edit that putValuesToModel has not
		// yet stored.
		return portSelector.getValue();
	}

}
