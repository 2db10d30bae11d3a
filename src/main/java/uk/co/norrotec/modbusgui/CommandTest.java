package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;

/**
 * Test card for a single Modbus command: shows the panel for the selected command's type, sends it
 * on the backend, and compares the actual outcome with the expected one.
 */
public class CommandTest implements TreeCard {
	private final Frontend frontend;
	private final Backend backend;
	private final Settings settings;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final JPanel cardPanel;
	private final JButton testButton;
	private final List<CommandPanel> commandPanels;
	private final CommandList commands;
	private final CommandList.Selector commandSelector;
	private final ExceptionField expectedExceptionField;
	private final ExceptionField actualExceptionField;
	private final Map<String, CommandPanel> panelMap;
	private CommandPanel commandPanel;
	private Command command;
	private final ValueEventSource statusListeners;

	public CommandTest(Frontend frontend, Backend backend, Settings settings) {
		Event.checkIsEventDispatchThread();
		this.frontend = frontend;
		this.backend = backend;
		this.settings = settings;
		// This card is only built for tester products; the assertion only checks it when
		// assertions are enabled.
		assert frontend.getProduct().isTester();
		statusListeners = new ValueEventSource();
		statusBar = new StatusBar("comtest", frontend.getHelpViewer());
		// Status bar changes are forwarded as this card's status events, so listeners see each
		// error shown or cleared here.
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				fireStatusChanged();
			}
		});
		commands = settings.getCommands();
		commandPanels = new ArrayList<CommandPanel>();
		commandPanels.add(new CommandCustomPanel(frontend, settings,
				statusBar, true));
		commandPanels
				.add(new CommandRawPanel(frontend, statusBar, true));
		commandPanels.add(new Command1Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command2Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command3Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command4Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command5Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command6Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command7Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command8Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command11Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command15Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command16Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command17Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command22Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command23Panel(frontend, settings,
				statusBar, true));
		commandPanels.add(new Command43Panel(frontend, settings,
				statusBar, true));
		// The first panel is shown until a command is selected, and it stays disabled while no
		// command is chosen.
		commandPanel = commandPanels.get(0);
		commandPanel.setEnabled(false);
		panelMap = new HashMap<String, CommandPanel>();
		// Cards are looked up by tag, so each panel tag must be unique and match the tag of its
		// command type; a duplicate tag would silently replace the earlier panel.
		for (CommandPanel panel : commandPanels) {
			panelMap.put(panel.getTag(), panel);
		}
		command = null;

		// Create GUI
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());
		// Title panel and main
		JLabel label = Gui.createDialogHeading("Test Command");
		outerPanel.add(label, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);
		// Content panel
		JPanel contentPanel = new JPanel();
		outerPanel.add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		// Command
		GridBagPanel selectorPanel = new GridBagPanel();
		contentPanel.add(selectorPanel);
		commandSelector = commands.createSelector();
		selectorPanel.addComponent(commandSelector);
		commandSelector.setToolTipText("Select Modbus command to be tested");
		commandSelector.setEnabled(false);
		commandSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				selectCommand();
			}
		});
		// Command panel
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		contentPanel.add(cardPanel);
		for (CommandPanel card : commandPanels) {
			cardPanel.add(card.getPanel(), card.getTag());
		}
		// Expected and Actual Outcome
		GridBagPanel exceptionPanel = new GridBagPanel();
		contentPanel.add(exceptionPanel);
		expectedExceptionField = new ExceptionField(statusBar,
				"Expected Outcome", frontend.getHelpViewer());
		expectedExceptionField.setWidthChars(20);
		GridBagConstraints gbc = exceptionPanel.createConstraints();
		exceptionPanel.add(expectedExceptionField.getLabel(), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		exceptionPanel.add(expectedExceptionField.getComponent(), gbc);
		actualExceptionField = new ExceptionField(statusBar, "Actual Outcome",
				frontend.getHelpViewer());
		actualExceptionField.setWidthChars(20);
		gbc = exceptionPanel.createConstraints();
		exceptionPanel.add(actualExceptionField.getLabel(), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		exceptionPanel.add(actualExceptionField.getComponent(), gbc);
		// Buttons
		ButtonPanel buttonPanel = new ButtonPanel();
		contentPanel.add(buttonPanel);
		testButton = buttonPanel.addButton("Test", null, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Event.checkIsEventDispatchThread();
				// The fields are validated before sending; on failure the panel has already
				// reported the error in the status bar.
				if (!commandPanel.checkFields()) {
					return;
				}
				testCommand(command);
			}
		});
		buttonPanel.addButton(getHelpAction());

		// Listeners
		commands.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				update();
			}
		});
		// The Test button depends on whether the backend is running, so it is re-evaluated on each
		// backend state change.
		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				setButtonsEnabled();
			}
		});
	}

	/**
	 * Handle selection of a command by displaying the associated panel.
	 */
	private void selectCommand() {
		Command sel = commandSelector.getValue();
		// Selecting the command already shown does nothing, so selector events that repeat the
		// same value do not reset the panel.
		if (sel == command) {
			return;
		}
		command = sel;
		if (sel != null) {
			String cardName = sel.getTag();
			commandPanel = panelMap.get(cardName);
			CardLayout layout = (CardLayout) cardPanel.getLayout();
			layout.show(cardPanel, cardName);
		}
		// When the selection becomes null, the previous panel stays on view and is given null,
		// which resets its fields.
		commandPanel.setCommand(sel);
		update();
	}

	/**
	 * Update GUI after expected and actual results have changed, or the number
	 * of commands has been changed.
	 */
	private void update() {
		if (command != null) {
			Command.Result er = command.getExpectedResult();
			Command.Result ar = command.getActualResult();
			commandPanel.setActualResults(ar);
			ModbusException ee = er == null ? null : er.getException();
			ModbusException ae = ar == null ? null : ar.getException();
			// A null expected result shows as blank, while a result with no exception shows as
			// NO_ERROR, so "unknown" and "succeeded" stay distinct.
			ModbusException err = er == null ? null : ee == null ? ModbusException.NO_ERROR
					: ee;
			expectedExceptionField.setValue(err);
			// The actual outcome is highlighted only when both results exist and their exceptions
			// differ, e.g. expected none but actual a Modbus exception.
			boolean highlight = ar != null && er != null
					&& (ae == null ? ee != null : !ae.equals(ee));
			err = ar == null ? null : ae == null ? ModbusException.NO_ERROR
					: ae;
			actualExceptionField.setValue(err, highlight);
			statusBar.clear();
			if (ar != null && er != null) {
				// Pass or fail compares the whole results, not just their exceptions, so a result
				// can fail even when no exception field is highlighted.
				if (er.equals(ar)) {
					statusBar.showMessage("Test passed");
				}
				else {
					statusBar.showError("Test failed");
				}
			}
		}
		else {
			expectedExceptionField.setValue(null);
			actualExceptionField.setValue(null);
			statusBar.clear();
		}
		setButtonsEnabled();
		// The selector is disabled when the list is empty, because there is nothing to choose.
		commandSelector.setEnabled(commands.getSize() != 0);
		commandPanel.setEnabled(command != null);
	}

	/**
	 * Get GUI panel.
	 * 
	 * @return panel
	 */
	@Override
	public JComponent getPanel() {
		return outerPanel;
	}

	/**
	 * Get identifying tag string.
	 * 
	 * @return identifying tag
	 */
	@Override
	public String getTag() {
		return "command.test";
	}

	/**
	 * Get name for display in tree.
	 * 
	 * @return name
	 */
	@Override
	public String getName() {
		return "Test Command";
	}

	/**
	 * Get default button.
	 * 
	 * @return default button
	 */
	@Override
	public JButton getDefaultButton() {
		return testButton;
	}

	/**
	 * Get help action.
	 * 
	 * @return action
	 */
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_test");
	}

	/**
	 * Get node tool tip text, or null.
	 * 
	 * @return tool tip text
	 */
	@Override
	public String getToolTipText() {
		return null;
	}

	/**
	 * Initialize GUI after creation.
	 */
	@Override
	public void initialize() {
		update();
	}

	/**
	 * Check if component has unapplied changes.
	 * 
	 * @return true if there are unapplied changes.
	 */
	@Override
	public boolean hasUnappliedChanges() {
		return false;
	}

	/**
	 * Check if component has an error.
	 * 
	 * @return true if it has an error.
	 */
	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}

	/**
	 * Check all fields for validity. The status bar is cleared, and input
	 * fields are checked for syntactic correctness. If a field is in error, the
	 * error is indicated in the status bar.
	 * 
	 * @return true if all fields are OK (no detected errors), false on error.
	 */
	private boolean checkFields() {
		assert EventQueue.isDispatchThread();
		statusBar.clear();
		return commandPanel.checkFields();
	}

	/**
	 * Set enabled status of test button.
	 */
	private void setButtonsEnabled() {
		// Testing needs both a selected command and a running backend, since the client is taken
		// from the backend.
		boolean enabled = command != null && frontend.isRunning();
		Gui.setEnabled(testButton, enabled);
	}

	/**
	 * Send a command to the slave, and record the actual result.
	 * 
	 * @param command
	 *            command to be sent
	 */
	private void testCommand(final Command command) {
		final ModbusClient client = backend.getClient();
		if (client == null) {
			statusBar.showError("Connection closed");
			return;
		}
		statusBar.showMessage("Sending command ...");
		// The send runs as a backend task. done() and exceptionOccurred() then report back through
		// the status bar.
		backend.execute(new Backend.Task() {
			@Override
			public void run() throws InterruptedException, IOException,
					ValueException {
				command.send(client, settings);
			}

			@Override
			public void done() {
				statusBar.clear();
				// Firing the list change runs update(), which shows the actual result the command
				// just recorded.
				commands.fireValueChanged();
			}

			@Override
			public void exceptionOccurred(Exception ex) {
				statusBar.showException(ex);
				if (ex instanceof IOException) {
					// An I/O error stops the backend, and its state listener then disables the
					// Test button. Modbus and value errors leave the backend running.
					backend.stop();
				}
			}
		});
	}

	/**
	 * Fire status changed event. Fired when status of GUI changes.
	 */
	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	/**
	 * Add status listener. Listener is fired when status of GUI changes.
	 * 
	 * @param listener
	 *            listener to be added
	 */
	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	/**
	 * Remove status listener.
	 * 
	 * @param listener
	 *            listener to be removed
	 */
	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
