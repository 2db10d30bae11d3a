/*
 * Builds the "Define Command" card. A selector combo box picks one of many command-editing panels,
 * which are stacked in a CardLayout. Buttons add the edited command to the saved command list,
 * reset the panel, or send the command through the backend's Modbus client. The constructor builds
 * the panels and the selector entries, wires the listeners, and then calls setPanel with the
 * initial panel. commandPanel holds the current panel that every button and listener acts on.
 * Sending runs as a backend task that reports its result or exception in the shared status bar,
 * and status bar changes are relayed to this card's status listeners.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.GridBagPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.Verifier;
import uk.co.norrotec.gui.WComboBox;
import uk.co.norrotec.gui.WTextField;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * Command editor card.
 */
@SuppressWarnings("serial")
public class CommandDefine implements TreeCard {
	private final Frontend frontend;
	private final boolean isTester;
	private final Backend backend;
	private final Settings settings;
	/**
	 * Shared slave id setting; the listener below pushes each change into the current panel, and
	 * setPanel pushes it when the panel changes.
	 */
	private final Variable<Integer> slaveId;

	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final JPanel cardPanel;
	private final JButton sendButton;
	private final JButton saveButton;
	private final JButton resetButton;
	private final WComboBox<CommandPanel> commandSelector;
	private final Map<String, CommandPanel> panelMap;
	/**
	 * Panel currently shown. It is null only until the constructor's final setPanel call, and the
	 * button and slave id listeners dereference it.
	 */
	private CommandPanel commandPanel;

	/**
	 * Listeners told whenever the status bar's status changes, through fireStatusChanged.
	 */
	private final ValueEventSource statusListeners;

	public CommandDefine(final Frontend frontend, Backend backend, final Settings settings) {
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.backend = backend;
		this.settings = settings;

		// The tester flag shapes the selector. Testers get no high-level read/write entries and
		// start on Command3Panel; other products start on CommandReadPanel.
		isTester = frontend.getProduct().isTester();
		slaveId = settings.getGeneral().getSlaveId();
		statusListeners = new ValueEventSource();
		commandPanel = null;

		statusBar = new StatusBar("comdef", frontend.getHelpViewer());
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(@SuppressWarnings("unused") ValueEvent event) {
				fireStatusChanged();
			}
		});

		final CommandList commands = settings.getCommands();
		final List<CommandPanel> panels = new ArrayList<CommandPanel>();
		// Items, labels and tips are parallel lists kept index-aligned: each selector entry adds
		// exactly one of each. Headings and separators add a null item and a null tip, so choosing
		// them yields no panel.
		final List<Object> selectorItems = new ArrayList<Object>();
		final List<Object> selectorLabels = new ArrayList<Object>();
		final List<Object> selectorTips = new ArrayList<Object>();
		CommandPanel initialPanel = null;

		CommandPanel panel;

		panel = new CommandCustomPanel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		// Separator entry: a JSeparator label with no panel behind it.
		selectorLabels.add(new JSeparator());
		selectorItems.add(null);
		selectorTips.add(null);

		panel = new CommandRawPanel(frontend, statusBar, false);
		panels.add(panel);
		selectorItems.add(panel);
		selectorLabels.add(panel.getName());
		selectorTips.add(panel.getTitle());

		selectorLabels.add(new JSeparator());
		selectorItems.add(null);
		selectorTips.add(null);

		if (!isTester) {
			// Heading entry. The panel labels under it are indented with a leading space.
			selectorLabels.add("High-level commands");
			selectorItems.add(null);
			selectorTips.add(null);

			panel = new CommandReadPanel(frontend, settings, statusBar);
			panels.add(panel);
			selectorLabels.add(" " + panel.getName());
			selectorItems.add(panel);
			selectorTips.add(panel.getTitle());
			initialPanel = panel;

			panel = new CommandWritePanel(frontend, settings, statusBar);
			panels.add(panel);
			selectorLabels.add(" " + panel.getName());
			selectorItems.add(panel);
			selectorTips.add(panel.getTitle());

			selectorLabels.add(new JSeparator());
			selectorItems.add(null);
			selectorTips.add(null);
		}

		selectorLabels.add(isTester ? "Standard commands" : "Low-level commands");
		selectorItems.add(null);
		selectorTips.add(null);

		panel = new Command1Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command2Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command3Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());
		// Testers start on this panel, since they have no CommandReadPanel.
		if (isTester) {
			initialPanel = panel;
		}

		panel = new Command4Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command5Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command6Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command7Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command8Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command11Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command15Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command16Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command17Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command22Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command23Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		panel = new Command43Panel(frontend, settings, statusBar, false);
		panels.add(panel);
		selectorLabels.add(" " + panel.getName());
		selectorItems.add(panel);
		selectorTips.add(panel.getTitle());

		// Tag-to-panel map used by setCommand to find the editor for a saved command. If two
		// panels shared a tag, only the last one would be kept.
		panelMap = new HashMap<String, CommandPanel>();
		for (CommandPanel p : panels) {
			panelMap.put(p.getTag(), p);
		}

		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		JLabel label = Gui.createDialogHeading("Define Command");
		outerPanel.add(label, BorderLayout.NORTH);

		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel centerPanel = new JPanel();
		outerPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.setLayout(new BorderLayout());

		ButtonPanel buttonPanel = new ButtonPanel();
		centerPanel.add(buttonPanel, BorderLayout.SOUTH);

		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout());
		centerPanel.add(cardPanel, BorderLayout.CENTER);
		// Each panel is registered in the CardLayout under its tag, which setPanel later uses to
		// show it.
		for (CommandPanel p : panels) {
			cardPanel.add(p.getPanel(), p.getTag());
		}

		GridBagPanel selectorPanel = new GridBagPanel();
		centerPanel.add(selectorPanel, BorderLayout.NORTH);

		// The combo box receives the item and label arrays built above, which have equal length.
		commandSelector = new WComboBox<CommandPanel>("Command Type",
		        selectorItems.toArray(new CommandPanel[selectorItems.size()]),
		        selectorLabels.toArray(new Object[selectorLabels.size()]));
		selectorPanel.addComponent(commandSelector);
		commandSelector.setMaximumRowCount(0);
		commandSelector.setToolTipText("Select Modbus command type");
		// The per-entry tips array, index-aligned with the items, with null for headings and
		// separators.
		commandSelector.setToolTipText(selectorTips.toArray(new String[selectorTips.size()]));
		commandSelector.setMnemonic('C');

		final WTextField nameField = new WTextField(statusBar, "Name");
		selectorPanel.addComponent(nameField);
		nameField.setToolTipText("Name for saved command");
		nameField.setMnemonic('N');
		nameField.setWidthChars(20);
		// Add is enabled only for a non-empty name. A silent check clears the status bar and
		// accepts the name; otherwise, a name already in the command list is rejected with an
		// error.
		nameField.setVerifier(new Verifier() {
			@Override
			public String verify(String name, boolean silent) {
				saveButton.setEnabled(!name.equals(""));
				if (silent) {
					statusBar.clear();
					return name;
				}
				if (commands.getCommand(name) != null) {
					statusBar.showError("Command '" + name + "' is already defined");
					return null;
				}
				return name;
			}
		});

		// A heading or separator gives a null value, which is ignored, so the current panel stays.
		commandSelector.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(@SuppressWarnings("unused") ValueEvent event) {
				CommandPanel p = commandSelector.getValue();
				if (p != null) {
					setPanel(p);
				}
			}
		});

		// Add validates the panel fields and then the name, rejects an empty or duplicate name,
		// creates the named command, stores it, makes it the selected command, then clears the
		// name and disables Add again.
		saveButton = buttonPanel.addButton("Add", null, new ActionListener() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void actionPerformed(ActionEvent e) {
				Event.checkIsEventDispatchThread();
				if (!commandPanel.checkFields()) {
					return;
				}
				if (!nameField.checkValue()) {
					return;
				}
				String name = nameField.getValue();
				if (name.equals("")) {
					statusBar.showError("Name missing");
					return;
				}
				if (commands.getCommand(name) != null) {
					statusBar.showError("Command '" + name + "' is already defined");
					return;
				}
				Command command = commandPanel.createCommand(name);
				commands.addCommand(command);
				commands.getSelectedCommand().setValue(command);
				nameField.setValue("");
				saveButton.setEnabled(false);
			}
		});
		// Add starts disabled until the name verifier sees a non-empty name.
		saveButton.setEnabled(false);

		resetButton = buttonPanel.addButton("Reset", null, new ActionListener() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
				statusBar.clear();
				commandPanel.setCommand(null);
			}
		});
		resetButton.setMnemonic('R');

		sendButton = buttonPanel.addButton("Send", null, new ActionListener() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void actionPerformed(@SuppressWarnings("unused") ActionEvent e) {
				Event.checkIsEventDispatchThread();
				if (!commandPanel.checkFields()) {
					return;
				}
				// A null name builds the command only for sending; it is not stored in the command
				// list.
				Command command = commandPanel.createCommand(null);
				sendCommand(command);
			}
		});
		sendButton.setMnemonic('S');

		buttonPanel.addButton(getHelpAction());

		// Send is enabled only while the backend is running as master.
		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void stateChanged(BackendState state) {
				Gui.setEnabled(sendButton, state.isRunning && state.isMaster);
			}
		});

		// Slave id changes reach only the current panel; panels chosen later get the value in
		// setPanel.
		slaveId.addValueListener(new ValueListener() {
			@Override
			@SuppressWarnings("synthetic-access")
			public void valueChanged(@SuppressWarnings("unused") ValueEvent ignored) {
				commandPanel.setSlaveId(slaveId.getValue());
			}
		});

		// commandPanel is still null here, so this call always takes effect and shows, initializes
		// and sets up the initial panel.
		setPanel(initialPanel);
	}

	/**
	 * Does nothing when the panel is already current, so re-selecting it does not re-initialize
	 * it. commandPanel is assigned before the selector is updated, so a selector callback that
	 * re-enters here meets the guard and returns.
	 */
	private void setPanel(CommandPanel panel) {
		if (panel != commandPanel) {
			commandPanel = panel;

			commandSelector.setValue(commandPanel);
			((CardLayout) cardPanel.getLayout()).show(cardPanel, commandPanel.getTag());
			statusBar.clear();
			// The panel is initialized first, then given the current slave id.
			commandPanel.initialize();
			commandPanel.setSlaveId(slaveId.getValue());
		}
	}

	/**
	 * Switches to the panel whose tag matches the command's tag, then loads the command into it.
	 */
	void setCommand(Command command) {
		setPanel(panelMap.get(command.getTag()));
		commandPanel.setCommand(command);
	}

	@Override
	public JComponent getPanel() {
		return outerPanel;
	}

	@Override
	public String getTag() {
		return "command.define";
	}

	@Override
	public String getName() {
		return "Define Command";
	}

	@Override
	public JButton getDefaultButton() {
		return saveButton;
	}

	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_define");
	}

	@Override
	public String getToolTipText() {
		return null;
	}

	@Override
	public void initialize() {
	}

	@Override
	public boolean hasUnappliedChanges() {
		return false;
	}

	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}

	/**
	 * Clears old messages before delegating, so only the current check's errors remain visible.
	 */
	private boolean checkFields() {
		assert (EventQueue.isDispatchThread());

		statusBar.clear();
		return commandPanel.checkFields();
	}

	/**
	 * The client is fetched once and used both for sending and for reading the response time. With
	 * no client, error I100 is shown and no task is started.
	 */
	private void sendCommand(final Command command) {
		final ModbusClient client = backend.getClient();
		if (client == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}
		statusBar.clear();
		statusBar.showMessage("Sending command ...");
		backend.execute(new Backend.Task() {
			@Override
			public void run() throws InterruptedException, IOException, ValueException {
				// Runs on the backend, off the event dispatch thread.
				command.send(client, settings);
			}

			@Override
			@SuppressWarnings("synthetic-access")
			public void done() {
				// On completion, the actual result is shown in the panel and the client's response
				// time in the status bar.
				Command.Result actualResult = command.getActualResult();
				statusBar.clear();
				commandPanel.setActualResults(actualResult);
				long responseTime = client.getResponseTime();
				statusBar.showMessage("OK - response time " +
				        Backend.responseTimeToString(responseTime));
			}

			@Override
			@SuppressWarnings("synthetic-access")
			public void exceptionOccurred(Exception e) {
				statusBar.showException(e);
				// An IOException stops the backend; other exceptions are only shown in the status
				// bar.
				if (e instanceof IOException) {
					backend.stop();
				}
			}
		});
	}

	/**
	 * Relays status bar changes to this card's own listeners, with this card as the source.
	 */
	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	@Override
	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	@Override
	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
