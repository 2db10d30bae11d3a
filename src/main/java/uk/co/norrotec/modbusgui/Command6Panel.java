/*
 * Builds the editing panel for a Write Single Holding Register command, with slave ID, register
 * address, value type, radix and value fields laid out in a GridBagPanel. A change in any field is
 * passed on to listeners registered on the panel. Type and radix changes are first pushed into the
 * value field, so it parses and shows the value to match. setCommand loads a Command6 (or
 * defaults) into the fields, setActualResults keeps the last exception, and createCommand builds a
 * new Command6 from the current field contents plus that exception. Construction and all listener
 * work expect the Swing event dispatch thread.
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
import uk.co.norrotec.gui.WNumericField;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric.Type;

/**
 * The Edit panel for a Modbus command 6, Write Single Holding Register.
 */
public class Command6Panel implements CommandPanel
{
private final Frontend frontend;
private final Settings settings;
private final ValueEventSource listeners;
/**
 * When true the panel only displays a command, and every input is made non-editable.
 */
private final boolean isTester;
/**
 * Exception from the last actual result, passed into commands built by createCommand; null when
 * there is none.
 */
private ModbusException exception;

private final StatusBar statusBar;

private final GridBagPanel panel;
private final WNumericField valueField;
private final RadixSelector radixSelector;
private final WComponent<Integer> addressField;
private final TypeSelector typeSelector;
private final WComponent<Integer> slaveIdField;

public Command6Panel (
	Frontend frontend, Settings settings, StatusBar statusBar, 
	boolean isTester)
{
	Event.checkIsEventDispatchThread();
	
	this.frontend = frontend;
	this.settings = settings;
	this.statusBar = statusBar;
	this.isTester = isTester;
	
	listeners = new ValueEventSource();
	
	exception = null;
	
	panel = new GridBagPanel();
	panel.addTitle("6 Write Single Holding Register");
	
	// The slave ID starts from the general settings; this field accepts 0 to 255.
	int intValue = settings.getGeneral().getSlaveId().getValue();
	slaveIdField = new WIntegerField(
		statusBar, "Slave ID", 0, 255, intValue);
	slaveIdField.setToolTipText("Slave identifier");
	slaveIdField.setWidthChars(4);
	slaveIdField.setMnemonic('I');
	slaveIdField.setEditable(!isTester);
	panel.addComponent(slaveIdField);
	
	addressField = new WIntegerField(statusBar, "Address", 0, 0xffff, 0);
	addressField.setToolTipText("Address of register");
	addressField.setWidthChars(8);
	addressField.setMnemonic('A');
	addressField.setEditable(!isTester);
	panel.addComponent(addressField);
	
	typeSelector = new TypeSelector();
	typeSelector.setEditable(!isTester);
	panel.addComponent(typeSelector);
	
	radixSelector = new RadixSelector(true);
	radixSelector.setRadix(10);
	radixSelector.setEditable(!isTester);
	panel.addComponent(radixSelector);
	
	valueField = new WNumericField(statusBar, "Value");
	valueField.setType(typeSelector.getValue());
	valueField.setRadix(radixSelector.getValue());
	valueField.setToolTipText("Value to write to register");
	valueField.setMnemonic('V');
	valueField.setEditable(!isTester);
	panel.addComponent(valueField);
	
	// Slave ID, address and value changes need no extra handling, so one listener simply forwards
	// their events to this panel's listeners.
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
	
	typeSelector.addValueListener(new ValueListener()
	{
		@Override
		public void valueChanged (ValueEvent event)
		{
			Event.checkIsEventDispatchThread();
			if (!event.isChanging())
			{	// react to the change only once it is complete
				Type value = typeSelector.getValue();
				valueField.setType (value);
				// setEnabled(true) works out again whether the radix selector applies to the new
				// type; it also enables all the other fields.
				setEnabled(true);
			}	// if
			listeners.fireValueChanged (event);
		}		
	});
	
	radixSelector.addValueListener(new ValueListener()
	{
		@Override
		public void valueChanged (ValueEvent event)
		{
			Event.checkIsEventDispatchThread();
			if (!event.isChanging())
			{	// react to the change only once it is complete
				valueField.setRadix(radixSelector.getValue());
			}	// if
			listeners.fireValueChanged (event);
		}		
	});
	
	addressField.addValueListener(sharedListener);
	valueField.addValueListener(sharedListener);
}

@Override
public JPanel getPanel()
{
	return panel;
}

@Override
public String getTitle()
{
	return "6 Write Single Holding Register";
}

@Override
public String getTag()
{
	return "cmd_6";
}

@Override
public String getName()
{
	return "6 Write Holding Register";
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
 * Float and single-bit types always turn the radix selector off and reset both the selector and
 * the value field to radix 10, whatever enabled is; for example, switching to int1 while the radix
 * is 16 resets it to 10. For other types the selector follows the enabled argument.
 */
public void setEnabled(boolean enabled)
{
	slaveIdField.setEnabled(enabled);
	typeSelector.setEnabled(enabled);
	Type value = typeSelector.getValue();
	if ((value.isFloat() || value == Type.int1))
	{	// no radix for floats or single bits
		radixSelector.setEnabled(false);
		radixSelector.setRadix(10);
		valueField.setRadix(10);
	}	// if
	else
	{
		radixSelector.setEnabled(enabled);
	}	// else
	addressField.setEnabled(enabled);	
	valueField.setEnabled(enabled);
}

@Override
public boolean checkFields()
{
	Event.checkIsEventDispatchThread();
	
	// Fields are checked in screen order, and the first invalid one ends the check with false.
	if (!slaveIdField.checkValue())
	{
		return false;
	}
	
	if (!typeSelector.checkValue())
	{
		return false;
	}
	
	if (!radixSelector.checkValue())
	{
		return false;
	}
	
	if (!addressField.checkValue())
	{
		return false;
	}
	
	if (!valueField.checkValue())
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
	if (command == null)
	{	// set to default values
		int slaveId = settings.getGeneral().getSlaveId().getValue();
		slaveIdField.setValue(slaveId);
		addressField.setValue (0);
		// The defaults are a 16-bit integer type, radix 10 and value 0 at address 0.
		Type type = Type.int16;
		typeSelector.setValue(type);
		valueField.setType (type);
		radixSelector.setValue(10);
		valueField.setRadix(10);
		valueField.setValue(type.createValue (0L));
	}	// if
	else
	{
		// Callers must pass a Command6 here; any other command type fails the cast.
		Command6 command6 = (Command6) command;
		
		slaveIdField.setValue(command6.getSlaveId());
		addressField.setValue (command6.getAddress());
		typeSelector.setValue(command6.getType());
		valueField.setType (command6.getType());
		radixSelector.setValue(command6.getRadix());
		valueField.setRadix(command6.getRadix());
		// The value is applied last, after the value field already has the command's type and
		// radix.
		valueField.setValue(command6.getValue());
	}	// else
}

@Override
public void setActualResults (Command.Result result)
{
	if (result == null)
	{
		exception = null;
	}	// if
	else
	{
		// A result without an exception clears the stored exception; a result with one also shows
		// it in the status bar.
		exception = result.getException();
		if (exception != null)
		{
			statusBar.showException(exception);
		}
	}
}

@Override
public Command6 createCommand (String name)
{
	// The new command's exception comes from the last actual result, not from any field.
	return new Command6 (
		name, slaveIdField.getValue(), addressField.getValue(), 
		typeSelector.getValue(), radixSelector.getValue(), 
		valueField.getValue(), exception);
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
