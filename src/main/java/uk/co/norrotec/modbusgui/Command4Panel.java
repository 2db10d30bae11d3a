/*
 * Builds the editing panel for a 4 Read Input Registers command and keeps a
 * CommandRegisterTableModel in step with its fields. The constructor creates slave ID, address,
 * count, type, radix and compare widgets and a value panel over the model, which starts from the
 * fields' defaults and the big-value setting. On final changes, listeners on address, count, type,
 * radix and the shared big-value setting push the new value into the model; every event, changing
 * or final, is re-fired to this panel's listeners. setCommand and setActualResults load a Command4
 * and its results into the fields and model. createCommand builds a Command4 from the fields, the
 * model's data and the last seen exception.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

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

/** A panel for editing a Command4. */
public class Command4Panel implements CommandPanel {
    /** The application frontend */
    private final Frontend frontend;

    /** The general settings */
    private final Settings settings;

    /**
     * Listeners of this panel; events from every field and from the big-value setting are re-fired
     * here.
     */
    private final ValueEventSource listeners;

    /** True if the command is for ModbusTester */
    private final boolean isTester;

    /** The last exception seen (found in results). */
    private ModbusException exception;

    /**
     * Receives field errors and exceptions found in actual results.
     */
    private final StatusBar statusBar;
    
    /**
     * Root component returned by getPanel, with the heading at the top and the fields and values
     * in the centre.
     */
    private final JPanel outerPanel;
    
    /** Table model holding expected and actual values */
    private final CommandRegisterTableModel model;

    /**
     * Shows the model's register values under the "Received Data" title.
     */
    private final CommandValuePanel valuePanel;

    /**
     * Base used to show register values; setEnabled forces it to 10 for float and int1 types.
     */
    private final RadixSelector radixSelector;

    /**
     * Address of the first register, from 0 to 65535; final changes move the model's start
     * address.
     */
    private final WComponent<Integer> addressField;

    /**
     * Number of registers, from 1 to 65535; final changes resize the model.
     */
    private final WComponent<Integer> countField;

    /**
     * Numeric type of the values; a final change sets the model type and recomputes which controls
     * are enabled.
     */
    private final TypeSelector typeSelector;

    /**
     * Slave ID field, built with 1 and 255 as its limits.
     */
    private final WComponent<Integer> slaveIdField;

    /**
     * Whether expected and actual data are compared; it is always created, set and checked, but
     * shown only for a tester product.
     */
    private final WComponent<Boolean> compareData;
    
    /**
     * Constructs a panel for editing Command4 objects.
     * 
     * @param frontend The application frontend
     * @param settings The general settings
     * @param statusBar Used to show messages
     * @param isTester Whether the command is for ModbusTester
     */
    public Command4Panel(final Frontend frontend, final Settings settings,
                         final StatusBar statusBar, final boolean isTester) {
    	// The constructor, like checkFields, starts by checking that it runs on the event dispatch
    	// thread, since it creates and wires Swing components.
    	Event.checkIsEventDispatchThread();

        this.frontend = frontend;
        this.settings = settings;
        this.statusBar = statusBar;
        this.isTester = isTester;
        listeners = new ValueEventSource();
        exception = null;
        
        outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        outerPanel.add(Gui.createDialogHeading("4 Read Input Registers", 16),
                       BorderLayout.NORTH);

        final GridBagPanel gridPanel = new GridBagPanel();
        outerPanel.add(gridPanel, BorderLayout.CENTER);

        final GridBagPanel fieldPanel = new GridBagPanel();
        // The same constraints object is used again for the value panel with gridx set to 1,
        // placing it in the column next to the field panel.
        GridBagConstraints gbc = gridPanel.createConstraints();
        gridPanel.add(fieldPanel, gbc);

        // A stored slave ID of 0 becomes 1, so a setting of 0 gives 1; setSlaveId and
        // setCommand(null) follow the same rule.
        int slaveIdDefault = settings.getGeneral().getSlaveId().getValue();
        if (slaveIdDefault == 0)
            slaveIdDefault = 1;
        slaveIdField = new WIntegerField(statusBar, "Slave ID", 1, 255,
                                                slaveIdDefault);
        slaveIdField.setToolTipText("Slave identifier");
        slaveIdField.setWidthChars(4);
        slaveIdField.setMnemonic(KeyEvent.VK_I);
        // In tester mode every input is read-only, so the panel only shows what a command holds.
        slaveIdField.setEditable(!isTester);
        fieldPanel.addComponent(slaveIdField);
        addressField = new WIntegerField(statusBar, "Address", 0, 65535, 0);
        addressField.setToolTipText("Address of first register");
        addressField.setWidthChars(8);
        addressField.setMnemonic(KeyEvent.VK_A);
        addressField.setEditable(!isTester);
        fieldPanel.addComponent(addressField);
        countField = new WIntegerField(statusBar, "Count", 1, 65535, 1);
        countField.setToolTipText("Number of values");
        countField.setWidthChars(8);
        countField.setMnemonic(KeyEvent.VK_O);
        countField.setEditable(!isTester);
        fieldPanel.addComponent(countField);
        typeSelector = new TypeSelector();
        typeSelector.setEditable(!isTester);
        fieldPanel.addComponent(typeSelector);
        // The selector is built for data and starts at base 10, the same radix setCommand(null)
        // uses.
        radixSelector = new RadixSelector(true /* forData */);
        radixSelector.setRadix(10);
        radixSelector.setEditable(!isTester);
        fieldPanel.addComponent(radixSelector);
        compareData = new WCheckBox("Received Data", "Check", true);
        compareData.setToolTipText("Whether to compare expected and actual received data");
        compareData.setEditable(!isTester);
        // This tests the product, not the isTester argument, so the checkbox can be hidden even
        // though it is still checked and read.
        if (frontend.getProduct().isTester()) {
            fieldPanel.addComponent(compareData);
        }

        // The model is seeded from the fields' current values and the big-value setting, so it
        // matches the widgets before any listener fires.
        model = new CommandRegisterTableModel(settings.getBigValue().getValue(),
                                              addressField.getValue(),
                                              typeSelector.getValue(),
                                              radixSelector.getValue(),
                                              countField.getValue(),
                                              false /* isWriteValue */,
                                              isTester);
        valuePanel = new CommandValuePanel("Received Data",
                                              model,
                                              statusBar,
                                              false /* toggle */,
                                              10 /* horizontalStrut */);
        gbc.gridx = 1;
        gridPanel.add(valuePanel, gbc);

        // This listener forwards slave ID and compare events unchanged; those fields do not affect
        // the model, so they need no extra handling.
        final ValueListener listener = new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                Event.checkIsEventDispatchThread();
                listeners.fireValueChanged(event);
            }
        };

        slaveIdField.addValueListener(listener);
        compareData.addValueListener(listener);

        typeSelector.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                // Only final changes reach the model, but changing events are still forwarded
                // below so listeners can follow the edit as it happens.
                if (!event.isChanging()) {
                    final Numeric.Type t = typeSelector.getValue();
                    model.setType(t);
                    // Calling setEnabled(true) re-decides whether the radix selector is available
                    // for the new type, and it also enables every other control.
                    setEnabled(true);
                }
                listeners.fireValueChanged(event);
            }
        });

        radixSelector.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                // The model's radix is set only on a final change, so values are not redisplayed
                // while the choice is still changing.
                if (!event.isChanging()) {
                    model.setRadix(radixSelector.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });
        
        addressField.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                // Only a final address moves the model's start address; changing events are
                // forwarded without touching the model.
                if (!event.isChanging()) {
                    model.setAddress(addressField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });
        
        countField.addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                // Only a final count resizes the model; changing events are forwarded without
                // touching the model.
                if (!event.isChanging()) {
                    model.setSize(countField.getValue());
                }
                listeners.fireValueChanged(event);
            }
        });

        // The big-value flags are a shared setting, so this listener is added to the settings
        // object and keeps the model's flags in step with it.
        settings.getBigValue().addValueListener(new ValueListener() {
            public void valueChanged(final ValueEvent event) {
                if (!event.isChanging()) {
                    final BigValueFlags flags = 
                        settings.getBigValue().getValue();
                    model.setBigValueFlags(flags);
                }
                listeners.fireValueChanged(event);
            }
        });
    }

    public JPanel getPanel() {
        return outerPanel;
    }

    public String getTitle() {
        return "4 Read Input Registers";
    }

    public String getTag() {
        return "cmd_4";
    }

    public String getName() {
        return "4 Read Input Registers";
    }

    public Action getHelpAction() {
        return frontend.getHelpAction("commands#commands_basic");
    }

    public void initialize() {
    }

    /**
     * The radix follows flag unless the type is float or int1; then it is disabled and both
     * selector and model are set to 10, e.g. a float type shows base 10 even when flag is true.
     */
    public void setEnabled(final boolean flag) {
        slaveIdField.setEnabled(flag);
        typeSelector.setEnabled(flag);
        compareData.setEnabled(flag);
        final Numeric.Type type = typeSelector.getValue();
        
        if (type.isFloat() || (type == Numeric.Type.int1)) {
            radixSelector.setEnabled(false);
            radixSelector.setRadix(10);
            model.setRadix(10);
        } else {
            radixSelector.setEnabled(flag);
        }
        
        countField.setEnabled(flag);
        addressField.setEnabled(flag);
        valuePanel.setEnabled(flag);
    }

    /**
     * Fields are checked in this order and the first failure stops the check, so later fields are
     * not checked then.
     */
    public boolean checkFields() {
    	Event.checkIsEventDispatchThread();
    	
        if (!slaveIdField.checkValue())
            return false;
        
        if (!typeSelector.checkValue())
            return false;
        
        if (!radixSelector.checkValue())
            return false;
        
        if(!compareData.checkValue()) {
            return false;
        }
        
        if (!countField.checkValue())
            return false;
        
        if (!addressField.checkValue())
            return false;
        
        return true;
    }

    /**
     * Replaces 0 with 1 in the same way as the default taken from settings.
     */
    public void setSlaveId(final int slaveId) {
        int sid = slaveId;
        if (sid == 0)
            sid = 1;

        slaveIdField.setValue(sid);
    }
    
    /**
     * Both branches set the model's address, type, radix and size directly as well as the fields,
     * so the table matches the fields; the defaults are address 0, count 1, int16 and base 10.
     */
    public void setCommand(final Command command) {
        if (command == null) {
            int slaveIdDefault = settings.getGeneral().getSlaveId().getValue();
            if (slaveIdDefault == 0)
                slaveIdDefault = 1;
            slaveIdField.setValue(slaveIdDefault);
            addressField.setValue(0);
            countField.setValue(1);
            final Numeric.Type defaultType = Numeric.Type.int16;
            typeSelector.setValue(defaultType);
            radixSelector.setValue(10);
            compareData.setValue(true);
            model.setAddress(0);
            model.setType(defaultType);
            model.setRadix(10);
            model.setSize(1);
            setActualResults(null);
            setExpectedResults(null);
        } else {
            // A non-null command is cast to Command4, so any other Command type makes the cast
            // throw ClassCastException.
            final Command4 c = (Command4) command;
            slaveIdField.setValue(c.getSlaveId());
            addressField.setValue(c.getAddress());
            countField.setValue(c.getCount());
            typeSelector.setValue(c.getType());
            radixSelector.setValue(c.getRadix());
            compareData.setValue(c.getCompareData());
            model.setAddress(c.getAddress());
            model.setType(c.getType());
            model.setRadix(c.getRadix());
            model.setSize(c.getCount());
            setActualResults(c.getActualResult());
            setExpectedResults(c.getExpectedResult());
        }
    }

    /**
     * For null, the model's data is reset and the stored exception is dropped, so the next created
     * command carries none.
     */
    public void setActualResults(final Command.Result results) {
        if (results == null) {
            model.reset();
            exception = null;
        } else {
            final Command4.Result r = (Command4.Result) results;
            model.setData(r.getData());
            // The result's exception is kept for createCommand and also shown on the status bar
            // when present.
            exception = results.getException();
            if (exception != null)
                statusBar.showException(exception);
        }
    }

    /**
     * Expected data goes into the model only in tester mode; otherwise this method does nothing.
     */
    private void setExpectedResults(final Command.Result results) {
        if (isTester) {
            if (results == null)
                model.resetExpected();
            else {
                final Command4.Result r = (Command4.Result) results;
                model.setExpectedData(r.getData());
            }
        }
    }

    /**
     * The values come from the model rather than from the result, so they reflect what the value
     * panel holds now, along with the last exception seen.
     */
    public Command4 createCommand(final String tag) {
        return new Command4(tag,
                            slaveIdField.getValue(),
                            addressField.getValue(),
                            countField.getValue(),
                            typeSelector.getValue(),
                            radixSelector.getValue(),
                            compareData.getValue(),
                            exception,
                            model.getData());
    }

    public void addValueListener(final ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(final ValueListener listener) {
        listeners.removeListener(listener);
    }
}
