/*
 * Builds the editing panel for a Read Exception Status command on a hand-managed GridBagLayout,
 * with a slave ID field, a radix selector, an optional compare-data check box and a read-only
 * status display. In tester mode the status row gets two columns, expected and actual, and the
 * actual field is highlighted when the two differ. setCommand loads a Command7's settings and both
 * of its results (or defaults), and setActualResults records the latest status and exception.
 * createCommand turns the displayed actual status and exception into a new Command7. Radix changes
 * are pushed into the status fields, and field changes are forwarded to listeners registered on
 * the panel.
 */
package uk.co.norrotec.modbusgui;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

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

/**
 * The Edit panel for a Modbus command 7, Read Exception Status.
 */
public class Command7Panel implements CommandPanel
{
private final Frontend frontend;
private final Settings settings;
private final ValueEventSource listeners;
private final boolean isTester;
private ModbusException exception;

private final StatusBar statusBar;

private final JPanel panel;
/**
 * Shows the actual status; it is not editable and is filled only from results.
 */
private final WIntegerField statusField;
/**
 * Exists only when isTester is true and is null otherwise, so every use is guarded by isTester.
 */
private final WIntegerField expectedStatusField;
private final WComponent<Integer> slaveIdField;
private final RadixSelector radixSelector;
private final WComponent<Boolean> compareData;
private final JLabel actualLabel;
private final JLabel expectedLabel;

public Command7Panel (
	final Frontend frontend, final Settings settings, 
	final StatusBar statusBar, final boolean isTester)
{
	super();
	
	Event.checkIsEventDispatchThread();

	this.frontend = frontend;
	this.settings = settings;
	this.statusBar = statusBar;
	this.isTester = isTester;
	
	listeners = new ValueEventSource();
	
	exception = null;
	
	panel = new JPanel();
	panel.setLayout (new GridBagLayout());
	// One constraints object is reused for every cell: gridx and gridwidth are reset before each
	// add, and gridy advances once per row.
	final GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 1;
	c.gridheight = 1;
	c.weightx = 0.0;
	c.weighty = 0.0;
	c.insets = new Insets (3, 5, 3, 5);
	c.anchor = GridBagConstraints.NORTHWEST;
	c.fill = GridBagConstraints.NONE;

	JLabel heading = 
		Gui.createDialogHeading (Command7.typeName, 16);
	// The heading spans all three grid columns.
	c.gridwidth = 3;
	c.fill = GridBagConstraints.HORIZONTAL;
	panel.add (heading, c);
	c.gridy++;

	int slaveId = settings.getGeneral().getSlaveId().getValue();
	if (slaveId == 0)
	{	// this is not permitted for this function
		slaveId = 1;
	}	// if
	// The field's lower bound is 1, which is why a configured slave ID of 0 is first raised to 1
	// above.
	slaveIdField = new WIntegerField (statusBar, "Slave ID", 1, 255, slaveId);
	slaveIdField.setToolTipText ("Slave identifier");
	slaveIdField.setWidthChars (4);
	slaveIdField.setMnemonic ('I');
	slaveIdField.setEditable (!isTester);
	c.gridx = 0;
	c.gridwidth = 1;
	panel.add (slaveIdField.getLabel(), c);
	c.gridx = 1;
	c.gridwidth = 2;
	panel.add (slaveIdField.getComponent(), c);
	c.gridy++;

	radixSelector = new RadixSelector (false);
	// Radix starts at 0, the same value setCommand uses for a new command.
	radixSelector.setRadix (0);
	radixSelector.setEditable (!isTester);

	c.gridx = 0;
	c.gridwidth = 1;
	panel.add (radixSelector.getLabel(), c);
	c.gridx = 1;
	c.gridwidth = 2;
	panel.add (radixSelector.getComponent(), c);
	c.gridy++;

	// Checked by default, matching the loader's default of comparing data.
	compareData = new WCheckBox ("Received Data", "Check", true);
	compareData.setToolTipText (
		"Whether to compare expected and actual received data");
	compareData.setEditable (!isTester);

	// shown only in the tester product
	if (frontend.getProduct().isTester())
	{
		// For other products the check box is created but never added to the panel, yet its value
		// is still read and written.
		c.gridx = 0;
		c.gridwidth = 1;
		panel.add (compareData.getLabel(), c);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add (compareData.getComponent(), c);
		c.gridy++;
	}

	statusField = new WIntegerField (statusBar, "Status", 0, 255, 0);
	statusField.setRadix (radixSelector.getValue());
	statusField.setToolTipText ("Returned exception status");
	statusField.setEditable (false);
	statusField.setWidthChars (10);
	
	// In tester mode a header row puts Expected and Actual labels in columns 1 and 2, then the
	// status label sits in column 0 with the expected and actual fields beside it. Otherwise a
	// single status field spans two columns.
	if (isTester)
	{
		c.gridwidth = 1;

		actualLabel = new JLabel ("Actual Result");
		expectedLabel = new JLabel ("Expected Result");

		expectedStatusField = new WIntegerField (
			statusBar, null, 0, 255, 0);
		expectedStatusField.setRadix (radixSelector.getValue());
		expectedStatusField.setToolTipText ("Expected exception status");
		expectedStatusField.setEditable (false);
		expectedStatusField.setWidthChars (10);
		c.gridx = 1;
		panel.add (expectedLabel, c);
		c.gridx = 2;
		panel.add (actualLabel, c);
		c.gridy++;

		c.gridx = 0;
		panel.add (statusField.getLabel(), c);
		c.gridx = 1;
		panel.add (expectedStatusField.getComponent(), c);
		c.gridx = 2;
		panel.add (statusField.getComponent(), c);
		c.gridy++;
	}	// if
	else
	{
		actualLabel = null;
		expectedLabel = null;
		// Final fields must be assigned on every path, so the tester-only components are set to
		// null here.
		expectedStatusField = null;

		c.gridx = 0;
		c.gridwidth = 1;
		panel.add (statusField.getLabel(), c);
		c.gridx = 1;
		c.gridwidth = 2;
		panel.add (statusField.getComponent(), c);
		c.gridy++;
	}

	radixSelector.addValueListener (new ValueListener()
	{
		@Override
		public void valueChanged (ValueEvent event)
		{
			assert EventQueue.isDispatchThread();
			// Every radix event clears the status bar, but only a completed change re-radixes the
			// status field and, in tester mode, the expected field.
			statusBar.clear();
			if (!event.isChanging())
			{
				int radix = radixSelector.getValue();
				statusField.setRadix (radix);
				if (isTester)
				{
					expectedStatusField.setRadix (radix);
				}	// if
			}	// if
			listeners.fireValueChanged (event);
		}		
	});
	
	// forwards field changes to this panel's listeners
	ValueListener listener = new ValueListener()
	{
		@Override
		public void valueChanged(ValueEvent event)
		{
			Event.checkIsEventDispatchThread();
			listeners.fireValueChanged (event);
		}
	};
	slaveIdField.addValueListener(listener);
	compareData.addValueListener(listener);	
}


@Override
public JPanel getPanel()
{
	return panel;
}

@Override
public String getTitle()
{
	return Command7.typeName;
}

@Override
public String getTag()
{
	return Command7.tag;
}

@Override
public String getName()
{
	return Command7.typeName;
}

@Override
public Action getHelpAction()
{
	return frontend.getHelpAction("commands#commands_basic");
}

@Override
public void initialize()
{
}

@Override
public void setEnabled (boolean enabled)
{
	slaveIdField.setEnabled (enabled);
	radixSelector.setEnabled (enabled);
	compareData.setEnabled (enabled);
	statusField.setEnabled (enabled);	
	if (isTester)
	{
		expectedStatusField.setEnabled (enabled);
	}	// if
}

@Override
public boolean checkFields()
{
	assert EventQueue.isDispatchThread();

	// Only the slave ID and the compare box are validated; the status fields are not editable.
	if (!slaveIdField.checkValue())
	{
		return false;
	}

	if (!compareData.checkValue())
	{
		return false;
	}

	return true;
}

@Override
public void setSlaveId (int slaveId)
{
	// A slave ID of 0 is replaced by 1 because this field accepts only 1 to 255.
	if (slaveId == 0)
	{	// this is not permitted for this function
		slaveId = 1;
	}	// if
	slaveIdField.setValue (slaveId);
}

@Override
public void setCommand (Command command)
{
	if (command == null)
	{	// set to default values
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		if (slaveId == 0)
		{	// this is not permitted for this function
			slaveId = 1;
		}	// if
		slaveIdField.setValue (slaveId);

		int radix = 0;
		radixSelector.setValue (radix);
		compareData.setValue (true);
		statusField.setRadix (radix);
		if (isTester)
		{
			expectedStatusField.setRadix (radix);
		}	// if
		// Clearing both results resets the status fields to 0 and the stored exception to null.
		setActualResults (null);
		setExpectedResults (null);
	}	// if
	else
	{
		Command7 command7 = (Command7) command;

		slaveIdField.setValue (command7.getSlaveId());
		int radix = command7.getRadix();
		radixSelector.setValue (radix);
		compareData.setValue (command7.getCompareData());
		statusField.setRadix (radix);
		if (isTester)
		{
			expectedStatusField.setRadix (radix);
		}	// if
		// Expected must be set before actual, because setActualResults compares the actual status
		// with the value already in the expected field.
		setExpectedResults (command7.getExpectedResult());
		setActualResults (command7.getActualResult());
	}	// else
}

@Override
public void setActualResults (Command.Result baseResult)
{
	if (baseResult == null)
	{
		statusField.setValue (0);
		statusField.setBackground (Gui.COLOUR_BACKGROUND_INACTIVE);
		exception = null;
	}	// if
	else
	{
		Command7.Result result = (Command7.Result) baseResult;

		statusField.setValue (result.getStatus());
		if (isTester)
		{
			// Compares the values as they now stand in the two fields: expected 0 and actual 4
			// gives the error background, and equal values give the inactive one. The exception
			// plays no part in this comparison.
			int value1 = statusField.getValue();
			int value2 = expectedStatusField.getValue();
			statusField.setBackground (value1 != value2 ?
				Gui.COLOUR_BACKGROUND_ERROR :
				Gui.COLOUR_BACKGROUND_INACTIVE);
		}	// if
		
		// The exception is kept for createCommand and is shown in the status bar when present.
		exception = baseResult.getException();
		if (exception != null)
		{
			statusBar.showException(exception);
		}	// if
	}	// else
}

private void setExpectedResults (Command.Result baseResult)
{
	// Does nothing outside tester mode, where no expected field exists; a null result shows 0.
	if (isTester)
	{
		if (baseResult == null)
		{
			expectedStatusField.setValue (0);
		}	// if
		else
		{
			Command7.Result result = (Command7.Result) baseResult;
			expectedStatusField.setValue (result.getStatus());
		}	// else
	}	// if
}

@Override
public Command7 createCommand (String name)
{
	// The new command's expected status is the displayed actual status and its exception is the
	// last actual one, so a command built after setActualResults records that result as its
	// expected result.
	return new Command7 (
		name, slaveIdField.getValue(), radixSelector.getValue(), 
		compareData.getValue(), exception, statusField.getValue());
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
