/*
 * Builds the Swing edit form for a Modbus Mask Write Register command: slave ID, register address,
 * a radix selector and the AND and OR mask fields, laid out in one GridBagPanel. Value events from
 * every field are re-fired to this panel's own listeners, and a completed radix change also
 * switches both mask fields to the new radix. setCommand loads a Command22, or defaults, into the
 * fields. setActualResults keeps the exception of the last run, and createCommand reads the fields
 * plus that kept exception into a new Command22. The constructor, the listeners and checkFields
 * expect to run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.Action;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WComponent;
import uk.co.norrotec.gui.WIntegerField;
import uk.co.norrotec.modbus.ModbusException;

/**
 * The Edit panel for a Modbus command 22, Mask Write Register.
 */
public class Command22Panel implements CommandPanel
{
private final Frontend frontend;
private final Settings settings;
/**
 * Listeners registered through addValueListener; the value events of all five fields are passed on
 * to them.
 */
private final ValueEventSource listeners;
/**
 * Exception from the most recent result given to setActualResults, or null; createCommand copies
 * it into each new Command22.
 */
private ModbusException exception;

private final StatusBar statusBar;

private final GridBagPanel panel;
private final RadixSelector radixSelector;
private final WIntegerField andMaskField;
private final WIntegerField orMaskField;
private final WComponent<Integer> addressField;
private final WComponent<Integer> slaveIdField;

/**
 * When isTester is true every field is made read-only, so the form only displays a command.
 */
public Command22Panel (
	Frontend frontend, Settings settings, StatusBar statusBar,
	boolean isTester)
{
	Event.checkIsEventDispatchThread();

	this.frontend = frontend;
	this.settings = settings;
	this.statusBar = statusBar;

	listeners = new ValueEventSource();

	exception = null;

	panel = new GridBagPanel();
	panel.addTitle("22 Mask Write Register");

	// The slave ID starts from the general settings and must stay within 0 to 255.
	int intValue = settings.getGeneral().getSlaveId().getValue();
	slaveIdField = new WIntegerField(
		statusBar, "Slave ID", 0, 255, intValue);
	slaveIdField.setToolTipText("Slave identifier");
	slaveIdField.setWidthChars(4);
	slaveIdField.setMnemonic('I');
	slaveIdField.setEditable(!isTester);
	panel.addComponent(slaveIdField);

	// The address starts at 0 and must stay within 0 to 0xffff.
	addressField = new WIntegerField(statusBar, "Address", 0, 0xffff, 0);
	addressField.setToolTipText("Address of register");
	addressField.setWidthChars(8);
	addressField.setMnemonic('A');
	addressField.setEditable(!isTester);
	panel.addComponent(addressField);

	radixSelector = new RadixSelector(false);
	// Hexadecimal is the starting radix, and the mask fields read it from the selector just after,
	// so the selector and the fields agree from the start.
	radixSelector.setRadix(16);
	radixSelector.setEditable(!isTester);
	panel.addComponent(radixSelector);

	// The default masks leave the register unchanged.
	andMaskField = new WIntegerField(statusBar, "AND Mask", 0, 0xffff, 0xffff);
	andMaskField.setRadix(radixSelector.getValue());
	andMaskField.setToolTipText("Bits of the register to keep");
	andMaskField.setWidthChars(16);
	andMaskField.setMnemonic('N');
	andMaskField.setEditable(!isTester);
	panel.addComponent(andMaskField);

	orMaskField = new WIntegerField(statusBar, "OR Mask", 0, 0xffff, 0);
	orMaskField.setRadix(radixSelector.getValue());
	orMaskField.setToolTipText("Bits to set among those not kept");
	orMaskField.setWidthChars(16);
	orMaskField.setMnemonic('O');
	orMaskField.setEditable(!isTester);
	panel.addComponent(orMaskField);

	// One listener serves the slave ID, address and both mask fields, forwarding their events
	// unchanged.
	ValueListener sharedListener = new ValueListener()
	{
		@Override
		public void valueChanged (ValueEvent event)
		{
			Event.checkIsEventDispatchThread();
			listeners.fireValueChanged (event);
		}
	};

	slaveIdField.addValueListener(sharedListener);

	radixSelector.addValueListener(new ValueListener()
	{
		@Override
		public void valueChanged (ValueEvent event)
		{
			Event.checkIsEventDispatchThread();
			if (!event.isChanging())
			{	// react to the change only once it is complete
				andMaskField.setRadix(radixSelector.getValue());
				orMaskField.setRadix(radixSelector.getValue());
			}	// if
			// The event is forwarded whether or not the radix change is complete, so listeners
			// also see intermediate changes.
			listeners.fireValueChanged (event);
		}
	});

	addressField.addValueListener(sharedListener);
	andMaskField.addValueListener(sharedListener);
	orMaskField.addValueListener(sharedListener);
}

@Override
public JPanel getPanel()
{
	return panel;
}

@Override
public String getTitle()
{
	return "22 Mask Write Register";
}

@Override
public String getTag()
{
	return Command22.tag;
}

@Override
public String getName()
{
	return "22 Mask Write Register";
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

/**
 * Enables or disables all five input fields together.
 */
public void setEnabled(boolean enabled)
{
	slaveIdField.setEnabled(enabled);
	addressField.setEnabled(enabled);
	radixSelector.setEnabled(enabled);
	andMaskField.setEnabled(enabled);
	orMaskField.setEnabled(enabled);
}

@Override
public boolean checkFields()
{
	// Fields are checked top to bottom, and the first invalid one ends the check with false, so
	// the fields after it are not checked.
	Event.checkIsEventDispatchThread();

	if (!slaveIdField.checkValue())
	{
		return false;
	}

	if (!addressField.checkValue())
	{
		return false;
	}

	if (!radixSelector.checkValue())
	{
		return false;
	}

	if (!andMaskField.checkValue())
	{
		return false;
	}

	if (!orMaskField.checkValue())
	{
		return false;
	}

	return true;
}

@Override
public void setSlaveId (int slaveId)
{
	slaveIdField.setValue(slaveId);
}

@Override
public void setCommand (Command command)
{
	// A null command resets the form to the same values the constructor uses: slave ID from
	// settings, address 0, radix 16, AND mask 0xffff, OR mask 0.
	if (command == null)
	{	// set to default values
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		slaveIdField.setValue(slaveId);
		addressField.setValue (0);
		radixSelector.setValue(16);
		// In both branches the mask radixes are set before the mask values, so each value is shown
		// in the radix it is loaded with.
		andMaskField.setRadix(16);
		orMaskField.setRadix(16);
		andMaskField.setValue(0xffff);
		orMaskField.setValue(0);
	}	// if
	else
	{
		// Any command given here must be a Command22, or the cast fails.
		Command22 command22 = (Command22) command;

		slaveIdField.setValue(command22.getSlaveId());
		addressField.setValue (command22.getAddress());
		radixSelector.setValue(command22.getRadix());
		andMaskField.setRadix(command22.getRadix());
		orMaskField.setRadix(command22.getRadix());
		andMaskField.setValue(command22.getAndMask());
		orMaskField.setValue(command22.getOrMask());
	}	// else
}

@Override
public void setActualResults (Command.Result result)
{
	// A null result clears the kept exception, so the next created command carries none.
	if (result == null)
	{
		exception = null;
	}	// if
	else
	{
		// The exception is kept, even if null, and passed to the next Command22 built by
		// createCommand.
		exception = result.getException();
		if (exception != null)
		{
			statusBar.showException(exception);
		}
	}
}

@Override
public Command22 createCommand (String name)
{
	// The new command carries the current field values, the selected radix and the exception kept
	// by setActualResults.
	return new Command22 (
		name, slaveIdField.getValue(), addressField.getValue(),
		andMaskField.getValue(), orMaskField.getValue(),
		radixSelector.getValue(), exception);
}

@Override
public void addValueListener(ValueListener listener)
{
	listeners.addListener(listener);
}

@Override
public void removeValueListener(ValueListener listener)
{
	listeners.removeListener(listener);
}
}
