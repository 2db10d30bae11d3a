/*
 * Builds the Swing editor for a Write Single Coil command and turns it into a Command5. The
 * constructor stacks a slave id field, an address field and an on/off check box under a heading. A
 * shared listener passes each field change on to listeners registered on the panel. setCommand
 * fills the fields from an existing command or from defaults, setActualResults records the
 * exception of the last send, and createCommand joins the current field values with that
 * exception. The constructor, checkFields and the forwarding listener check that they run on the
 * event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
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
 * Editor panel for Write Single Coil: slave id, coil address and the on/off value.
 */
public class Command5Panel implements CommandPanel
{
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	/**
	 * The exception from the last actual result passed to setActualResults, or null. createCommand
	 * stores it as the expected exception, so a command created after a failed send expects that
	 * same failure.
	 */
	private ModbusException exception;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final WComponent<Integer> addressField;
	private final WComponent<Boolean> valueField;
	private final WComponent<Integer> slaveIdField;

	public Command5Panel (Frontend frontend, Settings settings, StatusBar statusBar,
		boolean isTester)
	{
		Event.checkIsEventDispatchThread ();

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;

		listeners = new ValueEventSource ();
		exception = null;

		// Outer panel with page heading
		outerPanel = new JPanel ();
		outerPanel.setLayout (new BorderLayout ());
		JLabel heading = Gui.createDialogHeading (getTitle (), 16);
		outerPanel.add (heading, BorderLayout.NORTH);

		// Inner panel with the controls stacked on the left
		GridBagPanel panel = new GridBagPanel ();
		outerPanel.add (panel, BorderLayout.CENTER);

		// Slave id field; 0 broadcasts the write to every slave.
		int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
		slaveIdField = new WIntegerField (statusBar, "Slave ID", 0, 255,
			slaveId);
		slaveIdField.setToolTipText ("Slave identifier");
		slaveIdField.setWidthChars (4);
		slaveIdField.setMnemonic (KeyEvent.VK_I);
		// In tester mode the fields are read-only, so a loaded command can be run but not edited.
		slaveIdField.setEditable (!isTester);
		panel.addComponent (slaveIdField);

		// Address field
		addressField = new WIntegerField (statusBar, "Address", 0, 65535, 0);
		addressField.setToolTipText ("Address of coil");
		addressField.setWidthChars (8);
		addressField.setMnemonic (KeyEvent.VK_A);
		addressField.setEditable (!isTester);
		panel.addComponent (addressField);

		// Value field
		valueField = new WCheckBox ("Value", "On", false);
		valueField.setToolTipText ("Whether to switch the coil on or off");
		valueField.setMnemonic (KeyEvent.VK_V);
		valueField.setEditable (!isTester);
		panel.addComponent (valueField);

		// Listeners
		ValueListener hookListener = new ValueListener ()
		{
			@Override
			public void valueChanged (ValueEvent event)
			{
				Event.checkIsEventDispatchThread ();
				listeners.fireValueChanged (event);
			}
		};

		// One listener is shared by all three fields, so a caller registers once through
		// addValueListener instead of on each field.
		slaveIdField.addValueListener (hookListener);
		addressField.addValueListener (hookListener);
		valueField.addValueListener (hookListener);
	}

	@Override
	public JPanel getPanel ()
	{
		return outerPanel;
	}

	@Override
	public String getTitle ()
	{
		return "5 Write Single Coil";
	}

	@Override
	public String getTag ()
	{
		return Command5.tag;
	}

	@Override
	public String getName ()
	{
		return "5 Write Coil";
	}

	public Action getHelpAction ()
	{
		return frontend.getHelpAction ("commands#commands_basic");
	}

	@Override
	public void initialize ()
	{
	}

	@Override
	public void setEnabled (boolean enable)
	{
		slaveIdField.setEnabled (enable);
		addressField.setEnabled (enable);
		valueField.setEnabled (enable);
	}

	@Override
	public boolean checkFields ()
	{
		Event.checkIsEventDispatchThread ();

		// The status bar is cleared first so that only the message from this check stays visible.
		statusBar.clear ();

		// The checks stop at the first field that fails, so the status bar shows that field's
		// message and the later fields are not checked.
		if (!slaveIdField.checkValue ())
			return false;

		if (!addressField.checkValue ())
			return false;

		return valueField.checkValue ();
	}

	@Override
	public void setSlaveId (int slaveId)
	{
		slaveIdField.setValue (slaveId);
	}

	@Override
	public void setCommand (Command command)
	{
		if (command == null)
		{
			// With no command, the fields go back to the slave id from the general settings,
			// address 0 and the coil off.
			slaveIdField.setValue (settings.getGeneral ().getSlaveId ().getValue ());
			addressField.setValue (0);
			valueField.setValue (false);
		}
		else
		{
			// The cast needs the command to be a Command5; a command of any other class throws
			// ClassCastException here.
			Command5 cmd = (Command5) command;

			slaveIdField.setValue (cmd.getSlaveId ());
			addressField.setValue (cmd.getAddress ());
			valueField.setValue (cmd.getValue ());
		}
	}

	@Override
	public void setActualResults (Command.Result actual)
	{
		// A null result clears the stored exception. Otherwise the stored exception is replaced by
		// the result's own, which may be null, and only a non-null one is shown in the status bar.
		if (actual == null)
		{
			exception = null;
		}
		else
		{
			exception = actual.getException ();
			if (exception != null)
				statusBar.showException (exception);
		}
	}

	@Override
	public Command5 createCommand (String name)
	{
		// The values come straight from the fields, with the exception last recorded by
		// setActualResults as the expected outcome.
		return new Command5 (name, slaveIdField.getValue (),
			addressField.getValue (), valueField.getValue (), exception);
	}

	@Override
	public void addValueListener (ValueListener listener)
	{
		listeners.addListener (listener);
	}

	@Override
	public void removeValueListener (ValueListener listener)
	{
		listeners.removeListener (listener);
	}
}
