/*
 * Shows MODBUS function 15 (write multiple coils) as a form of slave id, first coil address and
 * coil count beside an editable table of coil values. The table model follows the address and
 * count fields once an edit is finished. setCommand loads a Command15 into the fields and table,
 * or defaults when given null. createCommand builds a Command15 from the fields, the table bits
 * and the exception from the last actual result. Every field edit and table edit is forwarded to
 * this panel's own value listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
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
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

public class Command15Panel implements CommandPanel
{
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	private final boolean isTester;
	/**
	 * Exception from the last actual result; createCommand stores it as the new command's expected
	 * exception.
	 */
	private ModbusException exception;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	/**
	 * Holds the coil bits shown in the table; its base and size follow the address and count
	 * fields.
	 */
	private final CommandDiscreteTableModel model;
	private final CommandValuePanel valuePanel;
	private final WComponent<Integer> addressField;
	private final WComponent<Integer> countField;
	private final WComponent<Integer> slaveIdField;

	public 
	Command15Panel (Frontend frontend, Settings settings, StatusBar statusBar,
		boolean isTester)
	{
		Event.checkIsEventDispatchThread ();
	
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		
		listeners = new ValueEventSource ();
		exception = null;
		
		// Outer panel with page heading
		outerPanel = new JPanel ();
		outerPanel.setLayout (new BorderLayout ());
		JLabel heading = Gui.createDialogHeading (getTitle (), 16);
		outerPanel.add (heading, BorderLayout.NORTH);

		// Inner panel with all other controls and spare space
		GridBagPanel panel = new GridBagPanel ();
		outerPanel.add (panel, BorderLayout.CENTER);

		// Inner panel with controls stacked on the left
		GridBagPanel leftPanel = new GridBagPanel ();
		GridBagConstraints constraints = panel.createConstraints ();
		panel.add (leftPanel, constraints);

		// Slave id field
		int slaveId = settings.getGeneral ().getSlaveId ().getValue ();
		// Unlike function 11, a slave id of 0 is accepted and left unchanged.
		slaveIdField = new WIntegerField (statusBar, "Slave ID", 0, 255,
			slaveId);
		slaveIdField.setToolTipText ("Slave identifier");
		slaveIdField.setWidthChars (4);
		slaveIdField.setMnemonic (KeyEvent.VK_I);
		slaveIdField.setEditable (!isTester);
		leftPanel.addComponent (slaveIdField);
		
		// Address field
		addressField = new WIntegerField (statusBar, "Address", 0, 65535, 0);
		addressField.setToolTipText ("Address of first coil");
		addressField.setWidthChars (8);
		addressField.setMnemonic (KeyEvent.VK_A);
		addressField.setEditable (!isTester);
		leftPanel.addComponent (addressField);
		
		// Count field
		countField = new WIntegerField (statusBar, "Count", 1, 65535, 1);
		countField.setToolTipText ("Number of coils");
		countField.setWidthChars (8);
		countField.setMnemonic (KeyEvent.VK_O);
		countField.setEditable (!isTester);
		leftPanel.addComponent (countField);
				
		// Coil value table
		model = new CommandDiscreteTableModel (
			addressField.getValue (),
			countField.getValue (),
			true,
			false);
		
		// The table is editable only outside tester mode.
		valuePanel = new CommandValuePanel ("Values", model, statusBar,
			!isTester, 10);
		valuePanel.setMnemonic (KeyEvent.VK_V);
		constraints.gridx = 1;
		panel.add (valuePanel, constraints);
		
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

		slaveIdField.addValueListener (hookListener);
		valuePanel.addValueListener (hookListener);	
		addressField.addValueListener (new ValueListener ()
		{
			@Override
			public void valueChanged (ValueEvent event)
			{
				// The model is updated only once an edit is complete, not while the value is still
				// changing, but every event is forwarded either way.
				if (!event.isChanging ())
					model.setBase (addressField.getValue ());
				
				listeners.fireValueChanged (event);
			}
		});
		countField.addValueListener (new ValueListener ()
		{
			@Override
			public void valueChanged (ValueEvent event)
			{
				if (!event.isChanging ())
					model.setSize (countField.getValue ());

				listeners.fireValueChanged (event);
			}
		});
		
	}
	
	@Override
	public JPanel getPanel ()
	{
		return outerPanel;
	}

	@Override
	public String getTitle ()
	{
		return "15 Write Multiple Coils";
	}
	
	@Override
	public String getTag ()
	{
		return Command15.tag;
	}

	@Override
	public String getName ()
	{
		return "15 Write Coils";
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
		countField.setEnabled (enable);
		addressField.setEnabled (enable);
		valuePanel.setEnabled (enable);
	}

	@Override
	public boolean checkFields ()
	{
		Event.checkIsEventDispatchThread ();
		
		// The status bar is cleared first, so it shows only a message from this check.
		statusBar.clear ();
		
		if (!slaveIdField.checkValue ())
			return false;
		
		if (!countField.checkValue ())
			return false;
		
		if (!addressField.checkValue ())
			return false;
	
		// Commits a table cell that is still being edited; if the cell can't be committed, the
		// form check fails.
		if (!valuePanel.stopEditing ())
			return false;
	
		return true;
	}

	@Override
	public void setSlaveId (int slaveId)
	{
		slaveIdField.setValue (slaveId);
	}
	
	@Override
	public void setCommand (Command command)
	{
		// Any half-finished cell edit is discarded before new values are loaded, so it can't be
		// applied to the command being shown.
		valuePanel.cancelEditing ();
		
		if (command == null)
		{
			int id = settings.getGeneral ().getSlaveId ().getValue ();
			
			slaveIdField.setValue (id);
			addressField.setValue (0);
			countField.setValue (1);
			model.setBase (0);
			// Sized from the count field, which was just set to 1, and then reset.
			model.setSize (countField.getValue ());
			model.reset ();
		}
		else
		{
			Command15 cmd = (Command15) command;
			
			slaveIdField.setValue (cmd.getSlaveId ());
			addressField.setValue (cmd.getAddress ());
			// The count follows the data, so a command holding 16 bits shows a count of 16.
			countField.setValue (cmd.getData ().length);
			model.setBase (cmd.getAddress ());
			model.setData (cmd.getData ().clone ());
		}			
	}

	@Override
	public void setActualResults (Command.Result actual)
	{
		// A null result forgets the exception so that the next created command doesn't expect one.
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
	public Command15 createCommand (String name)
	{
		// The bits come from the table model rather than from the count field; the Command15
		// constructor copies them.
		return new Command15 (name, slaveIdField.getValue (),
			addressField.getValue (), model.getData (), exception);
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
