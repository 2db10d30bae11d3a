/*
 * Builds the Swing form for editing a custom Modbus command: slave ID, function code, byte count,
 * an optional compare checkbox, a send-data table and one or two receive-data tables. Field edits
 * are forwarded to listeners registered through addValueListener, and the count field and send
 * table keep each other in step. setCommand loads a CommandCustom into the fields and result
 * tables. createCommand reads the fields back into a new CommandCustom, together with the
 * exception kept from the last results. The constructor checks that it runs on the event dispatch
 * thread.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BoxLayout;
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
 * Allows the user to define a custom Modbus command
 */
public class CommandCustomPanel implements CommandPanel {

	private final Frontend frontend;
	private final Settings settings;
	private final StatusBar statusBar;
        /**
         * Makes the fields read-only and adds the expected-data table; this is separate from
         * frontend.getProduct().isTester(), which decides whether the compare checkbox is shown.
         */
        private final boolean isTester;
	private final ValueEventSource listeners;

	/**
	 * Exception from the last actual results, cleared when results are reset; createCommand passes
	 * it into the new command so it is kept with the received data.
	 */
	private ModbusException exception;

	/** overall panel */
	private final JPanel outerPanel;
	/** panel containing the <code>send data</code> field */
	private final ByteTablePanel sendPanel;
	/** panel containing the <code>receive data</code> field */
	private final ByteTablePanel receivePanel;
	/** panel containing the <code>expected receive data</code> field, if shown */
	private final ByteTablePanel expectedReceivePanel;
        /** modbus function code field */
	private final WComponent<Integer> functionField;
	/** modbus count field */
	private final WComponent<Integer> countField;
	/** modbus slave id field */
	private final WComponent<Integer> slaveIdField;
        /** compare received data */
	private final WComponent<Boolean> compareData;

	/**
	 * Initialises a new instance of the <code>CommandCustomPanel</code> class.
	 * 
	 * @param frontend the GUI frontend
	 * @param settings the user-defined settings
	 * @param statusBar the status bar for messages
	 * @param isTester whether the panel is used by the tester
	 */
	public CommandCustomPanel (Frontend frontend, Settings settings,
			StatusBar statusBar, boolean isTester) {
		Event.checkIsEventDispatchThread();

		WComponent<Integer> comp;

		this.frontend = frontend;
		this.settings = settings;
		this.statusBar = statusBar;
                this.isTester = isTester;
		this.listeners = new ValueEventSource();
		this.exception = null;

		// Panel layout

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		// Heading

		outerPanel.add(Gui.createDialogHeading(CommandCustom.typeName, 16),
			BorderLayout.NORTH);

		// Fields panel

		GridBagPanel inner = new GridBagPanel();
		outerPanel.add(inner, BorderLayout.CENTER);

		GridBagPanel fieldsPanel = new GridBagPanel();
                // This constraints object is reused for the tables panel with gridx set to 1,
                // which puts the tables in the column to the right of the fields.
                GridBagConstraints c = inner.createConstraints();
		inner.add(fieldsPanel, c);
                
                // slave identifier

		int slaveId = settings.getGeneral().getSlaveId().getValue();
		// The 0..255 range matches the bounds CommandCustom's XML loader uses for slave IDs, so
		// any value entered here can be saved and loaded again.
		slaveIdField = new WIntegerField(statusBar, "Slave ID", 0, 255, slaveId);
		comp = slaveIdField;
		comp.setToolTipText("Slave identifier");
		comp.setWidthChars(4);
		comp.setMnemonic(KeyEvent.VK_I);
                comp.setEditable(!isTester);
		fieldsPanel.addComponent(comp);

                // Modbus function

		functionField = new WIntegerField(statusBar, "Function", 0, 255, 1);
		comp = functionField;
		comp.setToolTipText("Modbus function code, in decimal");
		comp.setWidthChars(4);
		comp.setMnemonic(KeyEvent.VK_F);
                comp.setEditable(!isTester);
		fieldsPanel.addComponent(comp);

		// data byte count

		countField = new WIntegerField(statusBar, "Count", 0, 65533, 0);
		comp = countField;
		comp.setToolTipText("Number of data bytes to send");
		comp.setWidthChars(6);
		comp.setMnemonic(KeyEvent.VK_O);
                comp.setEditable(!isTester);
		fieldsPanel.addComponent(comp);

		// compare data

		compareData = new WCheckBox("Received Data", "Check", true);
		compareData.setToolTipText(
			"Whether to compare expected and actual received data");
		compareData.setEditable(!this.isTester);
		if (frontend.getProduct().isTester()) {
			fieldsPanel.addComponent(compareData);
		}
                
                // data tables panel 

		JPanel tablesPanel = new JPanel();
		c.gridx = 1;
		inner.add(tablesPanel, c);

                tablesPanel.setLayout(new BoxLayout(tablesPanel, BoxLayout.Y_AXIS));
                
                // send data box

		sendPanel = new ByteTablePanel("Send Data", 0, !this.isTester, statusBar, this.isTester ? 4 : 5);
		tablesPanel.add(sendPanel);
                
		// the tester also shows the expected received data

		if (this.isTester) {
                    // expected receive data box
                    expectedReceivePanel = new ByteTablePanel("Expected Received Data", 0, false, statusBar, 4);
                    tablesPanel.add(expectedReceivePanel);

                    // actual receive data box
                    receivePanel = new ByteTablePanel("Actual Received Data", 0, false, statusBar, 4);
                    tablesPanel.add(receivePanel);
                } else {   
                    // actual receive data box
                    receivePanel = new ByteTablePanel("Received Data", 0, false, statusBar, 5);
                    tablesPanel.add(receivePanel);

                    // Outside the tester there is no expected table; every use of this field is
                    // guarded by isTester or by the early return in setExpectedResults.
                    expectedReceivePanel = null;
                }
		// Listen for changes

		ValueListener listener = new ValueListener() {

			@Override
			public void valueChanged (ValueEvent event) {
				Event.checkIsEventDispatchThread();
				// Forwards changes from the slave ID, function and compare fields unchanged to
				// this panel's listeners.
				listeners.fireValueChanged(event);
			}

		};

                slaveIdField.addValueListener(listener);
                functionField.addValueListener(listener);
                compareData.addValueListener(listener);
		sendPanel.addValueListener(new ValueListener() {

			@Override
			public void valueChanged (ValueEvent event) {
				// Only finished edits update the count, e.g. adding a byte to a 3-byte table sets
				// the count to 4; the event is forwarded to listeners either way.
				if (!event.isChanging()) {
					countField.setValue(sendPanel.getData().length);
				}
				listeners.fireValueChanged(event);
			}

		});
		countField.addValueListener(new ValueListener() {

			@Override
			public void valueChanged (ValueEvent event) {
				if (!event.isChanging()) {
					// A finished count edit resizes the send table, e.g. entering 3 sets the table
					// to 3 bytes.
					sendPanel.setSize(
                                            (countField.getValue()).intValue());
				}
				listeners.fireValueChanged(event);
			}

		});
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#getPanel()
	 */
	@Override
	public JPanel getPanel () {
		return outerPanel;
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#getTitle()
	 */
	@Override
	public String getTitle () {
		return CommandCustom.typeName;
	}

	public String getTag() {
		return CommandCustom.tag;
	}

	public String getName() {
		return CommandCustom.typeName;
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#getHelpAction()
	 */
	public Action getHelpAction () {
		return frontend.getHelpAction("commands#commands_basic");
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#initialize()
	 */
	@Override
	public void initialize () {
		// Nothing to do here
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#setEnabled(boolean)
	 */
	@Override
	public void setEnabled (boolean enabled) {
		slaveIdField.setEnabled(enabled);
                sendPanel.setEnabled(enabled);
        	functionField.setEnabled(enabled);
		countField.setEnabled(enabled);
		compareData.setEnabled(enabled);
                receivePanel.setEnabled(enabled);
		if (isTester) {
                    // The expected table exists only in the tester, hence the guard.
                    expectedReceivePanel.setEnabled(enabled);
                }
            }

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#checkFields()
	 */
	@Override
	public boolean checkFields () {
		// This assert is evaluated only when assertions are enabled with -ea.
		assert EventQueue.isDispatchThread();

                // Checks run in order and the first failing one stops the rest, so only one
                // problem is reported at a time.
                if (!slaveIdField.checkValue()) {
      			return false;
                 }

		// The send table's editing is stopped as a step of the checks; a false result fails the
		// whole check like an invalid field.
		if (!sendPanel.stopEditing()) {
			return false;
		}
		
		if (!functionField.checkValue()) {
			return false;
		}
        
		if (!countField.checkValue()) {
			return false;
		}
        
		if (!compareData.checkValue()) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#setSlaveId(int)
	 */
	@Override
	public void setSlaveId (int id) {
		slaveIdField.setValue(id);
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#setCommand(uk.co.norrotec.modbusgui.Command)
	 */
	@Override
	public void setCommand (Command command) {
		if (command == null) {
			// With no command, the fields return to the same defaults as the constructor, with the
			// slave ID read again from the settings.
			int slaveId = settings.getGeneral().getSlaveId().getValue();
			slaveIdField.setValue(slaveId);
                        functionField.setValue(1);
                        countField.setValue(0);
                        compareData.setValue(true);
			sendPanel.setSize(0);
                        sendPanel.reset();
			setExpectedResults(null);
			setActualResults(null);
		} else {
			CommandCustom cc = (CommandCustom)command;
			slaveIdField.setValue(cc.getSlaveId());
			functionField.setValue(cc.getFunction());
                        // The count is set from the command's send data; the table is then given a
                        // clone, because getSendData returns the command's own array and edits in
                        // the table would otherwise change the stored command.
                        countField.setValue(cc.getSendData().length);
                        compareData.setValue(cc.getCompareData());
			sendPanel.setData(cc.getSendData().clone());
			setExpectedResults(cc.getExpectedResult());
			setActualResults(cc.getActualResult());
		}
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#setActualResults(uk.co.norrotec.modbusgui.Command.Result)
	 */
	@Override
	public void setActualResults (Command.Result results) {
		// Clearing results also clears the kept exception and, in the tester, removes the compare
		// data from the expected table.
		if (results == null) {
                        receivePanel.reset();
			exception = null;
			if (isTester) {
                            expectedReceivePanel.setCompareData(null);
			}
			return;
		}

                // The cast requires results to come from a CommandCustom.
                byte data [] = ((CommandCustom.Result)results).getReceiveData();
                receivePanel.setData(data);
		if (isTester) {
                    // In the tester, the actual data is handed to the expected table as compare
                    // data, and setExpectedResults does the reverse, so each table can be compared
                    // against the other.
                    expectedReceivePanel.setCompareData(data);
				}

		exception = results.getException();
		if (exception != null) {
			// The status bar shows the exception only when the results carry one.
			statusBar.showException(exception);
		}
	}

	/**
	 * Sets the expected results (for use by the Modbus Tester)
	 * 
	 * @param results the results
	 */
	private void setExpectedResults (Command.Result results) {
		// Outside the tester there are no expected results to show, so the call does nothing.
		if (!isTester) {
			return;
		}
                if (results == null) {
                    expectedReceivePanel.reset();
                    // Clearing the expected results also removes the compare data from the actual
                    // table.
                    receivePanel.setCompareData(null);
                    return;
                }

		final byte [] data = ((CommandCustom.Result)results).getReceiveData();

                expectedReceivePanel.setData(data);
                receivePanel.setCompareData(data);
    
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#createCommand(java.lang.String)
	 */
	@Override
	public CommandCustom createCommand(String name) {
		// The data currently in the receive table and the kept exception become the new command's
		// expected result, which the CommandCustom constructor also uses as its initial actual
		// result; the constructor clones the send data.
		return new CommandCustom(name, 
                                        slaveIdField.getValue(),
                                        functionField.getValue(),
                                        sendPanel.getData(),
                                        compareData.getValue(),
                                        exception, receivePanel.getData());
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#addValueListener(uk.co.norrotec.event.ValueListener)
	 */
	@Override
	public void addValueListener (ValueListener listener) {
		// Listeners receive every change forwarded from the fields and tables of this panel.
		listeners.addListener(listener);
	}

	/* (non-Javadoc)
	 * @see uk.co.norrotec.modbusgui.CommandPanel#removeValueListener(uk.co.norrotec.event.ValueListener)
	 */
	@Override
	public void removeValueListener (ValueListener listener) {
		listeners.removeListener(listener);
	}
}
