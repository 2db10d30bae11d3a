/*
 * Settings page with a host field and a port field for TCP. Edits in either field are passed on to
 * this page's own listeners. The page copies values to and from a TcpSettings object and, after
 * writing them, fires that object's change notification. The fields can be edited only while the
 * page is enabled and the backend is stopped. The tooltip text depends on whether the page sets up
 * the listening side or the connecting side.
 */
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

public class TcpInterfacePanel implements SettingsSubPanel {
	private static final int MIN_PORT = 1;
	private static final int MAX_PORT = 65535;

	private final Frontend frontend;
	private final boolean toMaster;
	private final StatusBar statusBar;

	private WComponent<String> hostField;
	private WComponent<Integer> portField;

	private GridBagPanel panel;

	private final ValueEventSource listeners;

	public TcpInterfacePanel (Frontend frontend, boolean toMaster,
			StatusBar statusBar) {
		this.frontend = frontend;
		this.toMaster = toMaster;
		this.statusBar = statusBar;

		listeners = new ValueEventSource ();
		panel = new GridBagPanel ();

		// Passes every field change on to this page's listeners, after checking that it runs on
		// the event dispatch thread.
		ValueListener guiListener = new ValueListener () {
			@Override
			public void valueChanged (ValueEvent e) {
				Event.checkIsEventDispatchThread ();
				listeners.fireValueChanged (e);
			}
		};

		hostField = new WTextField (statusBar, "Host", toMaster);
		// When toMaster is true the host is the local address to accept connections on and may be
		// left empty for any address; otherwise it is the slave's host.
		hostField
				.setToolTipText ("<html>Host name or IP address "
						+ (toMaster ? "on which to accept connections"
								+ "<br>Leave empty for any address" : "of slave")
						+ "</html>");
		hostField.setMnemonic (KeyEvent.VK_O);
		hostField.setWidthChars (25);
		hostField.addValueListener (guiListener);
		panel.addComponent (hostField);

		// Port entry is limited to the range 1 to 65535.
		portField = new WIntegerField (statusBar, "Port", MIN_PORT, MAX_PORT,
				1);
		portField.setToolTipText ("Port number "
				+ (toMaster ? "on which to listen" : "of slave"));
		portField.setMnemonic (KeyEvent.VK_P);
		portField.setWidthChars (25);
		portField.addValueListener (guiListener);
		panel.addComponent (portField);

		panel.addFiller ();
		panel.setBorder (BorderFactory.createEmptyBorder (5, 20, 0, 20));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.modbusgui.SettingsSubPanel#getPanel()
	 */
	@Override
	public JPanel getPanel () {
		return panel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.modbusgui.SettingsSubPanel#checkValues()
	 */
	@Override
	public boolean checkValues () {
		// Both fields must pass their own check; the port is not checked if the host fails.
		return hostField.checkValue () && portField.checkValue ();
	}

	@Override
	public void getValuesFromModel (Object object) {
		TcpSettings tcpSettings = (TcpSettings) object;
		hostField.setValue (tcpSettings.getHost ());
		portField.setValue (tcpSettings.getPort ());
	}

	@Override
	public void putValuesToModel (Object object) {
		TcpSettings settings = (TcpSettings) object;
		// The host is trimmed, so surrounding spaces are never stored. fireValueChanged is needed
		// because the TcpSettings setters do not notify.
		settings.setHost (hostField.getValue ().trim ());
		settings.setPort (portField.getValue ());
		settings.fireValueChanged ();
	}

	@Override
	public boolean valuesChanged (Object object) {
		TcpSettings tcpSettings = (TcpSettings) object;
		// True as soon as either field differs from the stored settings; the port is not compared
		// if the host already differs.
		return hostField.valueChanged (tcpSettings.getHost ())
				|| portField.valueChanged (tcpSettings.getPort ());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.modbusgui.SettingsSubPanel#getName()
	 */
	@Override
	public String getName () {
		return "TCP Socket";
	}

	@Override
	public void setEnabled (boolean enable, BackendState backendState) {
		Event.checkIsEventDispatchThread ();
		// Both fields stay disabled while the backend is not stopped, even when the page is
		// enabled.
		portField.setEnabled (enable && backendState.isStopped);
		hostField.setEnabled (enable && backendState.isStopped);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * uk.co.norrotec.modbusgui.SettingsSubPanel#addValueListener(uk.co.norrotec
	 * .event.ValueListener)
	 */
	@Override
	public void addValueListener (ValueListener listener) {
		listeners.addListener (listener);
	}

	@Override
	public void removeValueListener (ValueListener listener) {
		listeners.removeListener (listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.modbusgui.SettingsSubPanel#getTag()
	 */
	@Override
	public String getTag () {
		return "tcp";
	}

}
