/*
 * Swing editor for a read-holding-registers command, with fields for slave ID, address, count,
 * type and radix, a checkbox for data comparison in the tester product, and a register table for
 * received data. Changes to the address, count, type, radix and big-value settings are pushed into
 * the CommandRegisterTableModel. Every field change is re-fired to the panel's own listeners
 * through a ValueEventSource. setCommand loads a Command3 into the fields and model, and
 * createCommand builds a new one from the fields, the model's data and the last exception shown.
 * Construction and listener callbacks are checked to run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;

import javax.swing.Action;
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
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.Numeric;

public class Command3Panel implements CommandPanel
{
  private final Frontend frontend;
  private final Settings settings;
  private final ValueEventSource listeners;
  /**
   * When true, the command fields are read-only and the model also holds expected data for
   * comparison.
   */
  private final boolean isTester;
  /**
   * Last exception from setActualResults; createCommand stores it as the new command's expected
   * exception.
   */
  private ModbusException exception;
  private final StatusBar statusBar;
  private final JPanel outerPanel;
  private final CommandRegisterTableModel model;
  private final CommandValuePanel valuePanel;
  private final RadixSelector radixSelector;
  private final WComponent<Integer> addressField;
  private final WComponent<Integer> countField;
  private final TypeSelector typeSelector;
  private final WComponent<Integer> slaveIdField;
  private final WComponent<Boolean> compareData;
  
  /**
   * Constructs a panel for a Command 3 object.
   */
  public Command3Panel(final Frontend frontend, final Settings settings,
    final StatusBar statusBar, final boolean isTester)
  {
    Event.checkIsEventDispatchThread();
    this.frontend = frontend;
    this.settings = settings;
    this.statusBar = statusBar;
    this.isTester = isTester;
    this.listeners = new ValueEventSource();
    this.exception = null;

    // outer panel contains heading and main panel
    this.outerPanel = new JPanel();
    outerPanel.setLayout(new BorderLayout());
    outerPanel.add(Gui.createDialogHeading(Command3.typeName, 16), BorderLayout.NORTH);
    GridBagPanel mainPanel = new GridBagPanel();
    outerPanel.add(mainPanel, BorderLayout.CENTER);

    // left hand panel has fields
    GridBagPanel fieldsPanel = new GridBagPanel();
    GridBagConstraints lc = mainPanel.createConstraints();
    mainPanel.add(fieldsPanel, lc);

    // command fields
    int slaveId = settings.getGeneral().getSlaveId().getValue();
    // A stored slave ID of 0 is mapped to 1 because the field accepts only 1 to 255.
    if (slaveId == 0)
      slaveId = 1;
    this.slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255, slaveId);
    slaveIdField.setToolTipText("Slave identifier");
    slaveIdField.setWidthChars(4);
    slaveIdField.setMnemonic('I');
    slaveIdField.setEditable(! isTester);
    fieldsPanel.addComponent(slaveIdField);
    this.addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
    addressField.setToolTipText("Address of first register");
    addressField.setWidthChars(8);
    addressField.setMnemonic('A');
    addressField.setEditable(! isTester);
    fieldsPanel.addComponent(addressField);
    this.countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
    countField.setToolTipText("Number of values");
    countField.setWidthChars(8);
    countField.setMnemonic('O');
    countField.setEditable(! isTester);
    fieldsPanel.addComponent(countField);
    this.typeSelector = new TypeSelector();
    typeSelector.setEditable(! isTester);
    fieldsPanel.addComponent(typeSelector);
    this.radixSelector = new RadixSelector(true);
    radixSelector.setRadix(10);
    radixSelector.setEditable(! isTester);
    fieldsPanel.addComponent(radixSelector);
    this.compareData = new WCheckBox("Received Data", "Check", true);
    compareData.setToolTipText("Whether to compare expected and actual received data");
    compareData.setEditable(! isTester);
    // The checkbox is always created and keeps its value, but is shown only when the product is a
    // tester, which is checked separately from the isTester argument.
    if (frontend.getProduct().isTester())
      fieldsPanel.addComponent(compareData);

    // right hand panel has response field
    model =
      new CommandRegisterTableModel(settings.getBigValue().getValue(), addressField.getValue(),
        typeSelector.getValue(), radixSelector.getValue(), countField.getValue(), false, isTester);
    valuePanel = new CommandValuePanel("Received Data", model, statusBar, false, 0xa);
    lc.gridx = 1;
    mainPanel.add(valuePanel, lc);
    
    // listen to changes to inform listeners
    ValueListener listener = new ValueListener()
      {
        @Override
        public void valueChanged(ValueEvent e)
        {
          Event.checkIsEventDispatchThread();
          listeners.fireValueChanged(e);
        }
      };
    slaveIdField.addValueListener(listener);
    compareData.addValueListener(listener);

    // listen to type changes to update models and inform listeners
    typeSelector.addValueListener(new ValueListener()
      {
        @Override
        public void valueChanged(ValueEvent e)
        {
          // The model is updated only on events not marked as changing, but every event is
          // forwarded to listeners.
          if (! e.isChanging())
          {
            Numeric.Type type = typeSelector.getValue();
            model.setType(type);
            // Besides re-evaluating the radix selector, this re-enables every control.
            setEnabled(true); // update radix selector enabled state
          }
          listeners.fireValueChanged(e);
        }
      });
    
    radixSelector.addValueListener(new ValueListener()
      {
        @Override
        public void valueChanged(ValueEvent e)
        {
          if (! e.isChanging())
          {
            int radix = radixSelector.getValue();
            model.setRadix(radix);
          }
          listeners.fireValueChanged(e);
        }
      });
    
    addressField.addValueListener(new ValueListener()
      {
        @Override
        public void valueChanged(ValueEvent e)
        {
          if (! e.isChanging())
          {
            int address = addressField.getValue();
            model.setAddress(address);
          }
          listeners.fireValueChanged(e);
        }
      });
    
    countField.addValueListener(new ValueListener()
      {
        @Override
        public void valueChanged(ValueEvent e)
        {
          if (! e.isChanging())
          {
            int count = countField.getValue();
            model.setSize(count);
          }
          listeners.fireValueChanged(e);
        }
      });
    
    // Registered on the shared settings object, so a change to big-value flags anywhere re-lays
    // the table here.
    settings.getBigValue().addValueListener(new ValueListener()
      {
        @Override
        public void valueChanged(ValueEvent e)
        {
          if (! e.isChanging())
          {
            BigValueFlags bigValue = settings.getBigValue().getValue();
            model.setBigValueFlags(bigValue);
          }
          listeners.fireValueChanged(e);
        }
      });
  }
  
  @Override
  public JPanel getPanel()
  {
    return outerPanel;
  }

  @Override
  public String getTitle()
  {
    return Command3.typeName;
  }

  @Override
  public String getTag()
  {
    return Command3.tag;
  }

  @Override
  public String getName()
  {
    return Command3.typeName;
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
  public void setEnabled(boolean enabled)
  {
    slaveIdField.setEnabled(enabled);
    typeSelector.setEnabled(enabled);
    compareData.setEnabled(enabled);
    // disable the radix selector for float types and int1
    Numeric.Type type = typeSelector.getValue();
    // Float types and int1 force radix 10 in both selector and model, even when enabling, so the
    // table never shows them in another base.
    if (type.isFloat() || type == Numeric.Type.int1)
    {
      radixSelector.setEnabled(false);
      radixSelector.setRadix(10);
      model.setRadix(10);
    }
    else
      radixSelector.setEnabled(enabled);
    countField.setEnabled(enabled);
    addressField.setEnabled(enabled);
    valuePanel.setEnabled(enabled);
  }

  @Override
  public boolean checkFields()
  {
    // Checked only when assertions are enabled.
    assert EventQueue.isDispatchThread();
    if (! slaveIdField.checkValue())
      return false;
    if (! typeSelector.checkValue())
      return false;
    if (! radixSelector.checkValue())
      return false;
    if (! compareData.checkValue())
      return false;
    if (! countField.checkValue())
      return false;
    if (! addressField.checkValue())
      return false;
    return true;
  }

  @Override
  public void setSlaveId(int slaveId)
  {
    // Same mapping as in the constructor: 0 becomes 1 to fit the field range.
    if (slaveId == 0)
      slaveId = 1;
    slaveIdField.setValue(slaveId);
  }
  
  @Override
  public void setCommand(Command command)
  {
    if (command == null)
    {
      // set command fields to defaults from settings
      int slaveId = settings.getGeneral().getSlaveId().getValue();
      if (slaveId == 0)
        slaveId = 1;
      slaveIdField.setValue(slaveId);
      addressField.setValue(0);
      countField.setValue(1);
      Numeric.Type type = Numeric.Type.int16;
      typeSelector.setValue(type);
      radixSelector.setValue(10);
      compareData.setValue(true);
      model.setAddress(0);
      model.setType(type);
      model.setRadix(10);
      model.setSize(1);
      setActualResults(null);
      setExpectedResults(null);
    }
    else
    {
      // set command fields to match command
      Command3 cmd = (Command3)command;
      slaveIdField.setValue(cmd.getSlaveId());
      addressField.setValue(cmd.getAddress());
      countField.setValue(cmd.getCount());
      typeSelector.setValue(cmd.getType());
      radixSelector.setValue(cmd.getRadix());
      compareData.setValue(cmd.getCompareData());
      // set table model(s) 
      model.setAddress(cmd.getAddress());
      model.setType(cmd.getType());
      model.setRadix(cmd.getRadix());
      model.setSize(cmd.getCount());
      setActualResults(cmd.getActualResult());
      setExpectedResults(cmd.getExpectedResult());
    }
  }
    
  @Override
  public void setActualResults(Command.Result data)
  {
    if (data == null)
    {
      // Clearing also drops the stored exception, so the next created command has none.
      model.reset();
      exception = null;
    }
    else
    {
      Command3.Result result3 = (Command3.Result)data;
      model.setData(result3.getData());
      exception = data.getException();
      // A failed request is reported on the status bar in addition to being kept for
      // createCommand.
      if (exception != null)
        statusBar.showException(exception);
    }
  }

  /**
   * Sets the expected data (tester only).
   */
  private void setExpectedResults(Command.Result data)
  {
    // Outside the tester, expected data is ignored and the model holds only received values.
    if (isTester)
    {
      if (data == null)
      {
        model.resetExpected();
      }
      else
      {
        Command3.Result result3 = (Command3.Result)data;
        model.setExpectedData(result3.getData());
      }
    }
  }

  /**
   * Constructs a Command3 object from the current contents of the panel.
   * 
   * @param name
   *          the name of the command
   * 
   * @return a command 3 object
   */
  @Override
  public Command3 createCommand(String name)
  {
    // The table's current data becomes the expected data, which Result clones, and the last shown
    // exception becomes the expected exception.
    return new Command3(name, slaveIdField.getValue(), addressField.getValue(),
      countField.getValue(), typeSelector.getValue(), radixSelector.getValue(),
      compareData.getValue(), exception, model.getData());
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
