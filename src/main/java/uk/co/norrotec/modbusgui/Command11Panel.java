/*
 * Shows MODBUS function 11 (get comm event counter) as a form of slave id, an optional compare
 * check box, and read-only status and event count fields that display a response. In tester mode
 * the inputs are read-only and a second column of expected values sits beside the actual ones;
 * actual cells that differ from their expected cell are coloured as errors. setCommand loads a
 * Command11, or defaults when given null, and setActualResults fills in a response and keeps its
 * exception. createCommand builds a new Command11 from the current field contents. Edits to the
 * slave id and the check box are passed on to this panel's own value listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WCheckBox;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

public class Command11Panel implements CommandPanel
{
	private final Frontend frontend;
	private final Settings settings;
	private final ValueEventSource listeners;
	/**
	 * When true, the slave id and check box are read-only and the expected column is built; when
	 * false, the expected fields and both column labels stay null, so every use of them is guarded
	 * by this flag.
	 */
	private final boolean isTester;
	/**
	 * Exception from the most recent non-null actual result, or null; it is handed to
	 * createCommand and cleared when results are reset.
	 */
	private ModbusException exception;
	private final StatusBar statusBar;
	private final JPanel panel;
	private final WComponent<Integer> statusField;
	private final WComponent<Integer> expectedStatusField;
	private final WComponent<Integer> countField;
	private final WComponent<Integer> expectedCountField;

	private final WComponent<Integer> slaveIdField;
	private final WComponent<Boolean> compareData;
	private final JLabel actualLabel;
	private final JLabel expectedLabel;

	/**
	 * Must run on the event dispatch thread. Rows are laid out top to bottom with gbc.gridy
	 * advanced after each row, so the order of the blocks below is the order on screen.
	 */
	@SuppressWarnings("unchecked")
	public 
	Command11Panel (Frontend frontend, Settings settings, StatusBar statusBar, boolean isTester)
	{
		Event.checkIsEventDispatchThread ();
		
		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
		this.isTester = isTester;
		
		listeners = new ValueEventSource ();
		exception = null;
		
		panel = new JPanel ();
		panel.setLayout (new GridBagLayout ());
		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.insets = new Insets (3, 5, 3, 5);
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.NONE;
		
		// Heading
		JLabel heading = Gui.createDialogHeading (getTitle (), 16);
		// The heading spans three columns so that it covers the label, expected and actual columns
		// in tester mode.
		gbc.gridwidth = 3;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		panel.add (heading, gbc);
		++gbc.gridy;

		// Slave id (0 is replaced by 1)
		int id = settings.getGeneral ().getSlaveId ().getValue ();
		if (id == 0)
			id = 1;
		slaveIdField = new WIntegerField (statusBar, "Slave ID", 1, 255, id);
		slaveIdField.setToolTipText ("Slave identifier");
		slaveIdField.setWidthChars (4);
		slaveIdField.setMnemonic (KeyEvent.VK_I);
		slaveIdField.setEditable (!isTester);
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		panel.add (slaveIdField.getLabel (), gbc);
		gbc.gridx = 1;
		panel.add (slaveIdField.getComponent (), gbc);
		++gbc.gridy;

		// Compare Data
		compareData = new WCheckBox ("Received Data", "Check", true);
		compareData.setToolTipText ("Whether to compare expected and " +
			"actual received data");
		compareData.setEditable (!isTester);
		// The row is shown only when the product reports itself as a tester, but the widget is
		// always created because setEnabled, checkFields, setCommand and createCommand use it
		// unconditionally.
		if (frontend.getProduct ().isTester ())
		{
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			panel.add (compareData.getLabel (), gbc);
			gbc.gridx = 1;
			panel.add (compareData.getComponent (), gbc);
			++gbc.gridy;
		}
		
		// Data fields including labels for expected and actual
		statusField = new WIntegerField (statusBar, "Status");
		((WIntegerField) statusField).setEditable (false);
		statusField.setToolTipText ("Status received in response");
		((WIntegerField) statusField).setWidthChars (8);
		
		countField = new WIntegerField (statusBar, "Event Count");
		((WIntegerField) countField).setEditable (false);
		countField.setToolTipText ("Event count received in response");
		((WIntegerField) countField).setWidthChars (8);

		if (isTester)
		{
			actualLabel = new JLabel ("Actual Result");
			expectedLabel = new JLabel ("Expected Result");

			// Created without a label because column 0 of the row already holds the label of
			// statusField.
			expectedStatusField = new WIntegerField (statusBar, null);
			((WIntegerField) expectedStatusField).setEditable (false);
			expectedStatusField.setToolTipText ("Expected status received " +
				"in response");
			((WIntegerField) expectedStatusField).setWidthChars (8);

			expectedCountField = new WIntegerField (statusBar, null);
			((WIntegerField) expectedCountField).setEditable (false);
			expectedCountField.setToolTipText ("Expexted event count " +
				"received in response");
			((WIntegerField) expectedCountField).setWidthChars (8);

			// Title row
			gbc.gridx = 1;
			panel.add (expectedLabel, gbc);
			gbc.gridx = 2;
			panel.add (actualLabel, gbc);
			++gbc.gridy;
			
			// Status row
			gbc.gridx = 0;
			panel.add (statusField.getLabel (), gbc);
			gbc.gridx = 1;
			panel.add (expectedStatusField.getComponent (), gbc);
			gbc.gridx = 2;
			panel.add (statusField.getComponent (), gbc);
			++gbc.gridy;
			
			// Count row
			gbc.gridx = 0;
			panel.add (countField.getLabel (), gbc);
			gbc.gridx = 1;
			panel.add (expectedCountField.getComponent (), gbc);
			gbc.gridx = 2;
			panel.add (countField.getComponent (), gbc);
			++gbc.gridy;
		}
		else
		{
			actualLabel = null;
			expectedLabel = null;
			expectedStatusField = null;
			expectedCountField = null;
			
			gbc.gridx = 0;
			panel.add (statusField.getLabel (), gbc);
			gbc.gridx = 1;
			panel.add (statusField.getComponent (), gbc);
			++gbc.gridy;
			
			// Count row
			gbc.gridx = 0;
			panel.add (countField.getLabel (), gbc);
			gbc.gridx = 1;
			panel.add (countField.getComponent (), gbc);
			++gbc.gridy;
		}
			
		// Listeners
		ValueListener hookListener = new ValueListener ()
		{
			public void valueChanged (ValueEvent event)
			{
				Event.checkIsEventDispatchThread ();
				listeners.fireValueChanged (event);
			}
		};

		slaveIdField.addValueListener (hookListener);
		compareData.addValueListener (hookListener);
	}
	
	@Override
	public JPanel getPanel ()
	{
		return panel;
	}

	@Override
	public String getTitle ()
	{
		return "11 Get Comm Event Counter";
	}
	
	@Override
	public String getTag ()
	{
		return "cmd_11";
	}

	@Override
	public String getName ()
	{
		return "11 Get Event Counter";
	}

	@Override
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
		compareData.setEnabled (enable);
		statusField.setEnabled (enable);
		countField.setEnabled (enable);
		if (isTester)
		{
			expectedStatusField.setEnabled (enable);
			expectedCountField.setEnabled (enable);
		}
	}

	@Override
	public boolean checkFields ()
	{
		Event.checkIsEventDispatchThread ();
		
		if (!slaveIdField.checkValue ())
			return false;

		if (!compareData.checkValue ())
			return false;

		return true;
	}

	@Override
	public void setSlaveId (int slaveId)
	{
		// Same mapping as in the constructor, because the field accepts values from 1 to 255 only.
		if (slaveId == 0)
			slaveId = 1;
		
		slaveIdField.setValue (slaveId);
	}

	@Override
	public void setCommand (Command command)
	{
		// A null command resets the form to the default slave id, checking on, and zeroed results
		// with no exception.
		if (command == null)
		{
			int id = settings.getGeneral ().getSlaveId ().getValue ();
			if (id == 0)
				id = 1;
			
			slaveIdField.setValue (id);
			compareData.setValue (true);
			setActualResults (null);
			setExpectedResults (null);
		}
		else
		{
			Command11 cmd = (Command11) command;
			
			slaveIdField.setValue (cmd.getSlaveId ());
			compareData.setValue (cmd.getCompareData ());
			// Expected values are loaded before actual ones because setActualResults, in tester
			// mode, compares against whatever the expected fields hold at that moment.
			setExpectedResults (cmd.getExpectedResult ());
			setActualResults (cmd.getActualResult ());
		}
	}

	@Override
	public void setActualResults (Command.Result actual)
	{
		// Clears both results to 0 with the inactive colour, and forgets any exception so it isn't
		// carried into createCommand.
		if (actual == null)
		{
			statusField.setValue (0);
			countField.setValue (0);
			statusField.setBackground (Gui.COLOUR_BACKGROUND_INACTIVE);
			countField.setBackground (Gui.COLOUR_BACKGROUND_INACTIVE);
			
			exception = null;
		}
		else
		{
			Command11.Result result = (Command11.Result) actual;
			
			statusField.setValue (result.getStatus ());
			countField.setValue (result.getCount ());

			if (isTester)
			{
				// For example, an expected status of 0 and a received status of 255 give a
				// difference of 255, so the status cell turns to the error colour; equal values
				// give 0 and the inactive colour.
				int diff = (Integer) statusField.getValue () -
					(Integer) expectedStatusField.getValue ();
				statusField.setBackground (diff == 0 ?
					Gui.COLOUR_BACKGROUND_INACTIVE : 
					Gui.COLOUR_BACKGROUND_ERROR);
				
				diff = (Integer) countField.getValue () -
					(Integer) expectedCountField.getValue ();
				countField.setBackground (diff == 0 ?
					Gui.COLOUR_BACKGROUND_INACTIVE :
					Gui.COLOUR_BACKGROUND_ERROR);
			}
				
			// Kept for createCommand and shown on the status bar; a result without an exception
			// clears the stored one.
			exception = actual.getException ();
			if (exception != null)
				statusBar.showException (exception);
		}
	}
	
	private void setExpectedResults (Command.Result expected)
	{
		// Outside tester mode there are no expected fields, so this does nothing.
		if (isTester)
		{
			if (expected == null)
			{
				expectedStatusField.setValue (0);
				expectedCountField.setValue (0);
			}
			else
			{
				Command11.Result result = (Command11.Result) expected;
				
				expectedStatusField.setValue (result.getStatus ());
				expectedCountField.setValue (result.getCount ());
			}
		}
	}

	@Override
	public Command11 createCommand (String name)
	{
		// Each value is read from the fields as they are now, together with the exception of the
		// last actual result.
		return new Command11 (
			name,
			slaveIdField.getValue (),
			compareData.getValue (),
			exception,
			statusField.getValue (),	// actual, not expected
			countField.getValue ());	// actual, not expected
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
