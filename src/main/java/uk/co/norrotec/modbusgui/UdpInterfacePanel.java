package uk.co.norrotec.modbusgui;

import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.gui.WTextField;

/**
 * Manage the user-supplied settings for a UDP connection
 */
public class UdpInterfacePanel
	implements SettingsSubPanel
{
	/** Smallest legal port number */
	private static final int MIN_PORT = 1;
	/** Largest legal port number */
	private static final int MAX_PORT = 65535;

	/** Overall program front end */
	private final Frontend frontend;

	/** Host name or IP address */
	private WComponent<String> hostField;

	/** UDP port number */
	private WComponent<Integer> portField;

	/** Value change listeners */
	private final ValueEventSource listeners;

	/** The panel in which we put our GUI */
	private GridBagPanel panel;

	/** True for a master, false for a slave */
	private final boolean toMaster;

	/** Status bar for error messages */
	private final StatusBar statusBar;


	public UdpInterfacePanel
	(
		Frontend frontend,
		boolean toMaster,
		StatusBar statusBar
	)
	{
		this.frontend = frontend;
		this.toMaster = toMaster;
		this.statusBar = statusBar;

		listeners = new ValueEventSource();
		panel = new GridBagPanel();

		// Shared by both fields; it relays each edit to this panel's own listeners, always on the
		// event dispatch thread.
		ValueListener valueListener = new ValueListener()
		{
			@Override
			public void valueChanged(ValueEvent event)
			{
				Event.checkIsEventDispatchThread();
				listeners.fireValueChanged(event);
			}
		};

		// With toMaster the host is a local address to listen on and the tooltip offers empty as
		// any address; otherwise it names the slave.
		hostField = new WTextField(statusBar, "Host", toMaster);
		hostField.setToolTipText
		(
			"<html>Host name or IP address " +
			(toMaster ?
				"on which to accept messages<br>Leave empty for any address" :
				"of slave"
			) +
			"</html>"
		);
		hostField.setMnemonic(KeyEvent.VK_O);
		hostField.setWidthChars(25);
		hostField.addValueListener(valueListener);
		panel.addComponent(hostField);

		// The port is limited to 1..65535, the same range the XML loader in UdpSettings is given.
		portField = new WIntegerField
			(statusBar, "Port", MIN_PORT, MAX_PORT, 1);
		portField.setToolTipText
		(
			"Port number " + (toMaster ? "on which to listen" : "of slave")
		);
		portField.setMnemonic(KeyEvent.VK_P);
		portField.setWidthChars(25);
		portField.addValueListener(valueListener);
		panel.addComponent(portField);

		panel.addFiller();
		// Empty border: 5 pixels above, 20 on each side, none below.
		panel.setBorder(BorderFactory.createEmptyBorder(5, 20, 0, 20));
	}


	/**
	 * Provide the GUI panel for collecting the settings at this level
	 *
	 * @return the panel
	 */
	@Override
	public JPanel getPanel()
	{
		return panel;
	}


	/**
	 * Check that all components on this panel have acceptable values
	 *
	 * @return true if all components have acceptable values
	 */
	@Override
	public boolean checkValues()
	{
		return hostField.checkValue() && portField.checkValue();
	}


	/**
	 * Display the given data
	 *
	 * @param object Parameters to be displayed
	 */
	@Override
	public void getValuesFromModel(Object object)
	{
		// The object must be a UdpSettings; anything else throws ClassCastException.
		UdpSettings settings = (UdpSettings) object;

		hostField.setValue(settings.getHost());
		portField.setValue(settings.getPort());
	}


	/**
	 * Retrieve and save the data currently being edited
	 *
	 * @param object Object into which settings are to be saved
	 */
	@Override
	public void putValuesToModel(Object object)
	{
		UdpSettings settings = (UdpSettings) object;

		// Host whitespace is trimmed. The setters don't notify, so one change event is fired after
		// both fields are stored.
		settings.setHost(hostField.getValue().trim());
		settings.setPort(portField.getValue());
		settings.fireValueChanged();
	}


	/**
	 * Test whether the user has changed any of the settings
	 *
	 * @param object Settings with which current settings should be compared
	 *
	 * @return true if any settings have been changed from the data given
	 */
	@Override
	public boolean valuesChanged(Object object)
	{
		UdpSettings settings = (UdpSettings) object;

		boolean changed = hostField.valueChanged(settings.getHost());
		// Short-circuits: the port is not compared once the host differs; the result is the same.
		changed = changed || portField.valueChanged(settings.getPort());
		return changed;
	}


	/**
	 * Return the name of this sub-panel for display in an interface choice
	 *
	 * @return The name of this sub-panel
	 */
	@Override
	public String getName()
	{
		return "UDP Socket";
	}


	/**
	 * Enable/disable the components on this panel
	 *
	 * @param enable True for the components to be enabled (while the backend
	 * is stopped); false to disable them
	 * @param state The current state of the backend
	 */
	@Override
	public void setEnabled(boolean enable, BackendState state)
	{
		Event.checkIsEventDispatchThread();
		// Fields stay disabled unless enable is true and the backend is stopped.
		portField.setEnabled(enable && state.isStopped);
		hostField.setEnabled(enable && state.isStopped);
	}


	/**
	 * Add the given listener to the list
	 *
	 * @param listener Listener to be added
	 */
	@Override
	public void addValueListener(ValueListener listener)
	{
		listeners.addListener(listener);
	}


	/**
	 * Remove the given listener from the list
	 *
	 * @param listener Listener to be removed
	 */
	@Override
	public void removeValueListener(ValueListener listener)
	{
		listeners.removeListener(listener);
	}


	/**
	 * Return an identifying tag for this sub-panel
	 *
	 * @return The string that identifies this sub-panel in XML
	 */
	@Override
	public String getTag()
	{
		// Same tag as UdpSettings.getTag().
		return "udp";
	}
}
