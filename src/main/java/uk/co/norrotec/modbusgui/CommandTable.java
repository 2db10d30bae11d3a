/*
 * Shows the settings' command list in a Swing table, with buttons to send, test, delete and
 * reorder commands, and reports progress in a status bar whose changes are passed on to status
 * listeners. Selection runs both ways: picking a table row sets the shared selected-command
 * variable, and a change to that variable reselects and scrolls the table, then refreshes the move
 * actions and which buttons are enabled. Deleting and moving take two steps: a button sets the
 * deleting or moving flag and shows a status prompt whose actions finish or cancel the operation,
 * and other buttons stay disabled meanwhile. Sends run as backend tasks whose done or
 * exceptionOccurred callbacks report the outcome.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.ButtonPanel;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TreeCard;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/** Table displaying list of commands */
public class CommandTable implements TreeCard {

	/**
	 * Column indexes; RESULT_COL only exists when isTester, because columnCount is 3 then and 2
	 * otherwise.
	 */
	private static final int NAME_COL = 0;
	private static final int TYPE_COL = 1;
	private static final int RESULT_COL = 2;

	private final Frontend frontend;
	private final boolean isTester;
	private final Backend backend;
	private final Settings settings;
	private final StatusBar statusBar;
	private final JPanel outerPanel;
	private final JButton deleteButton;
	private final JButton deleteAllButton;
	private final JButton sendButton;
	private final JToggleButton sendAllButton;
	private final JButton moveButton;
	private final JTable table;
	private final CommandTableModel model;
	private final JScrollPane scrollPane;
	private final CommandList commands;
	private final Variable<Command> selectedCommand;
	private final int columnCount;
	private final Action cancelAction;
	private final Action moveAfterAction;
	private final Action moveBeforeAction;
	/**
	 * Inclusive row range of the block being moved, kept after a cancel so the block can be
	 * reselected.
	 */
	private int moveFirstRow, moveLastRow;
	private boolean moving;
	private boolean deleting;
	/**
	 * Volatile because the backend loop in sendAllCommands reads it while the Send All toggle
	 * clears it, which stops the loop before the next command.
	 */
	private volatile boolean sending;
	private final ValueEventSource statusListeners;
	/**
	 * Written by the send-all task's run and read by its done callback to build the result
	 * message.
	 */
	private int failCount;

	public CommandTable(Frontend frontend, final Backend backend,
			final Settings settings) {
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;
		this.backend = backend;
		this.settings = settings;
		isTester = frontend.getProduct().isTester();
		commands = settings.getCommands();
		selectedCommand = commands.getSelectedCommand();
		model = new CommandTableModel();
		// Tester mode adds the Result column, so its value must match the model's column switch
		// cases.
		columnCount = isTester ? 3 : 2;
		moveFirstRow = 0;
		moveLastRow = 0;
		moving = false;
		deleting = false;
		sending = false;
		statusListeners = new ValueEventSource();

		statusBar = new StatusBar("comtab", frontend.getHelpViewer());
		// Forwards every status bar change to this table's own status listeners.
		statusBar.addStatusListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				fireStatusChanged();
			}
		});

		// Create main dialog panel
		outerPanel = new JPanel();
		outerPanel.setLayout(new BorderLayout());

		JLabel label = Gui.createDialogHeading("Commands");
		outerPanel.add(label, BorderLayout.NORTH);
		outerPanel.add(statusBar, BorderLayout.SOUTH);

		JPanel panel = new JPanel();
		outerPanel.add(panel, BorderLayout.CENTER);
		panel.setLayout(new BorderLayout());

		// Buttons at the bottom
		ButtonPanel buttonPanel = new ButtonPanel();
		panel.add(buttonPanel, BorderLayout.SOUTH);

		table = new WTable(model);
		table.setPreferredScrollableViewportSize(new Dimension(200, 200));
		scrollPane = new JScrollPane(table);
		panel.add(scrollPane, BorderLayout.CENTER);

		// Only the Result column gets widths, and it is reached only in tester mode, when
		// columnCount is 3.
		for (int i = 0; i < columnCount; i++) {
			TableColumn column = table.getColumnModel().getColumn(i);
			switch (i) {
			case TYPE_COL:
			case NAME_COL:
			default:
				break;

			case RESULT_COL:
				column.setPreferredWidth(Gui.getTextWidth(8));
				column.setMaxWidth(Gui.getTextWidth(6));
				break;
			}
		}

		table.setDefaultRenderer(String.class, new WTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				// Priority is error, then selection, then move highlighting, so a failed result
				// stays marked even when its row is selected or being moved.
				Color background = model.isError(row, column)
						? Gui.COLOUR_BACKGROUND_ERROR
						: isSelected ? Gui.COLOUR_BACKGROUND_SELECTED : moving
								&& row >= moveFirstRow && row <= moveLastRow
										? Gui.COLOUR_BACKGROUND_INACTIVE
										: Gui.COLOUR_BACKGROUND_NORMAL;
				c.setBackground(background);
				return c;
			}
		});

		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					@Override
					public void valueChanged(ListSelectionEvent event) {
						// Skips intermediate events during a drag so selectedCommand changes once,
						// when the selection settles.
						if (event.getValueIsAdjusting()) {
							return;
						}

						int row = table.getSelectedRow();
						Command command = row < 0 ? null
								: CommandTable.this.commands
										.getCommandAt(row);
						// Setting the shared variable fires the selectedCommand listener further
						// down, which refreshes the buttons.
						CommandTable.this.selectedCommand.setValue(command);
					}
				});

		final Action deleteAction = new AbstractAction("Delete") {
			@Override
			public void actionPerformed(ActionEvent event) {
				statusBar.clear();
				// All commands are collected before any is deleted, so row indexes shifting as
				// rows disappear do not change which commands go.
				Command[] array = getSelectedCommands();
				for (int i = 0; i < array.length; i++) {
					commands.deleteCommand(array[i]);
				}
				deleting = false;
				enableButtons();
			}
		};
		deleteAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);

		final Action deleteAllAction = new AbstractAction("Delete All") {
			@Override
			public void actionPerformed(ActionEvent event) {
				statusBar.clear();
				commands.deleteAll();
				deleting = false;
				enableButtons();
			}
		};
		deleteAllAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);

		cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Cancelling a move reselects the whole block that was chosen in moveStart.
				if (moving) {
					moving = false;
					table.getSelectionModel().setSelectionInterval(
							moveFirstRow, moveLastRow);
				}
				deleting = false;
				statusBar.clear();
				enableButtons();
			}
		};
		cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);

		moveAfterAction = new AbstractAction("Move After") {
			@Override
			public void actionPerformed(ActionEvent event) {
				int row = table.getSelectedRow();
				if (row >= 0) {
					// Inserting at row + 1 places the block after the selected row.
					CommandTable.this.moveFinish(row + 1);
				}
			}
		};
		moveAfterAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);

		moveBeforeAction = new AbstractAction("Move Before") {
			@Override
			public void actionPerformed(ActionEvent event) {
				int row = table.getSelectedRow();
				if (row >= 0) {
					CommandTable.this.moveFinish(row);
				}
			}
		};
		moveBeforeAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);

		// Tester mode has no single-command Send button, so sendButton is null and every later use
		// checks isTester.
		if (isTester) {
			sendButton = null;
		} else {
			sendButton = buttonPanel.addButton("Send", null,
					new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							Command c = selectedCommand.getValue();
							if (c != null) {
								sendCommand(c);
							}
						}
					});
			Gui.setEnabled(sendButton, false);
		}

		sendAllButton = new JToggleButton(
				isTester ? "Test" : "Send All");
		sendAllButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// An empty list untoggles the button at once; untoggling during a run clears
				// sending so the backend loop stops.
				if (sendAllButton.isSelected()) {
					if (commands.getSize() != 0) {
						sendAllCommands(false);
					} else {
						sendAllButton.setSelected(false);
					}
				} else {
					sending = false;
				}
			}
		});
		sendAllButton
				.setMnemonic(isTester ? KeyEvent.VK_T : KeyEvent.VK_S);
		Gui.setEnabled(sendAllButton, false);
		sendAllButton.setRequestFocusEnabled(false);
		buttonPanel.add(sendAllButton);

		deleteButton = buttonPanel.addButton("Delete", null,
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						Command c = selectedCommand.getValue();
						if (c != null) {
							// The deleting flag disables the other buttons until the prompt's
							// Delete or Cancel action clears it.
							deleting = true;
							statusBar.clear();
							statusBar.showWarning(
									"Delete selected commands?",
									deleteAction, cancelAction);
							enableButtons();
						}
					}
				});
		deleteButton.setMnemonic(KeyEvent.VK_D);
		Gui.setEnabled(deleteButton, false);

		deleteAllButton = buttonPanel.addButton("Delete All", null,
				new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						if (commands.getSize() != 0) {
							deleting = true;
							statusBar.clear();
							statusBar.showWarning(
									"Delete ALL commands?",
									deleteAllAction, cancelAction);
							enableButtons();
						}
					}
				});
		deleteAllButton.setMnemonic(KeyEvent.VK_A);
		Gui.setEnabled(deleteAllButton, false);

		moveButton = buttonPanel.addButton("Move",
				"Move selected command(s) in list", new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						moveStart();
					}
				});
		moveButton.setMnemonic(KeyEvent.VK_M);
		Gui.setEnabled(moveButton, false);

		buttonPanel.addButton(getHelpAction());

		selectedCommand.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				Command c = selectedCommand.getValue();
				// The table is changed only when its row differs from the command's index, so the
				// selection listener's update does not trigger another round; -1 means no command,
				// which clears the selection.
				int cmdRow = c == null ? -1 : commands.getIndex(c);
				int tableRow = table.getSelectedRow();
				if (cmdRow != tableRow) {
					if (cmdRow < 0) {
						table.getSelectionModel().removeSelectionInterval(
								tableRow, tableRow);
					} else {
						table.getSelectionModel().setSelectionInterval(cmdRow,
								cmdRow);
						table.scrollRectToVisible(table.getCellRect(cmdRow, 0,
								true));
					}
				}
				// Uses the row read before any reselection, so move actions follow where the
				// cursor was.
				moveEnable(tableRow);
				enableButtons();
			}
		});

		commands.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(ValueEvent event) {
				// Repaints every row after a command's contents change; an empty list gives the
				// range 0 to -1.
				model.fireTableRowsUpdated(0, commands.getSize() - 1);
			}
		});

		frontend.addBackendStateListener(new BackendState.Listener() {
			@Override
			public void stateChanged(BackendState state) {
				enableButtons();
			}
		});
	}

	/** Enable or disable buttons according to circumstances */
	private void enableButtons() {
		Command c = selectedCommand.getValue();
		// Every button is disabled while deleting or moving; the send buttons also need the
		// frontend running as master.
		Gui.setEnabled(deleteButton, c != null && !deleting && !moving);
		Gui.setEnabled(deleteAllButton,
				commands.getSize() != 0 && !deleting && !moving);
		Gui.setEnabled(moveButton, c != null && !moving && !deleting);
		if (!isTester) {
			Gui.setEnabled(sendButton, c != null && !deleting && !moving
					&& frontend.isRunning() && frontend.isMaster());
		}
		Gui.setEnabled(
				sendAllButton, commands.getSize() != 0 && !deleting
						&& !moving && frontend.isRunning()
						&& frontend.isMaster());
	}

	/**
	 * Enable or disable "move after" and "move before" actions according to
	 * current position
	 */
	private void moveEnable(int row) {
		// Disables destinations that leave the block where it is. For block 3..5, Move After is
		// off for rows 2 to 5 (inserting at 3 to 6) and Move Before is off for rows 3 to 6.
		moveAfterAction.setEnabled(row + 1 < moveFirstRow || row > moveLastRow);
		moveBeforeAction.setEnabled(row < moveFirstRow
				|| row > moveLastRow + 1);
	}

	/** Select commands being moved */
	private void moveStart() {
		statusBar.clear();

		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			return;
		}

		// Assumes the rows come in ascending order; any gap, such as rows 2 and 4, rejects the
		// move.
		for (int i = 1; i < rows.length; i++) {
			if (rows[i] != rows[i - 1] + 1) {
				statusBar.showError("Selected commands must be contiguous");
				return;
			}
		}

		moveFirstRow = rows[0];
		moveLastRow = rows[rows.length - 1];
		moveEnable(moveFirstRow);

		statusBar.showInfo("Select destination", moveAfterAction, moveBeforeAction,
				cancelAction);
		// Only the first row stays selected, so the user can move that single-row cursor to pick a
		// destination.
		table.getSelectionModel().setSelectionInterval(moveFirstRow,
				moveFirstRow);
		table.requestFocusInWindow();
		moving = true;
		enableButtons();
	}

	/** Move the commands being moved to the given row */
	private void moveFinish(int row) {
		assert moveFirstRow >= 0 : moveFirstRow;
		assert moveFirstRow <= moveLastRow : moveFirstRow + " " + moveLastRow;
		assert row >= 0 : row;
		assert row <= commands.getSize() : row + " " + commands.getSize();

		// row is an insertion index; a target inside the block or right after it changes nothing,
		// and a list that shrank under the block is ignored.
		if (moveLastRow >= commands.getSize() || row >= moveFirstRow
				&& row <= moveLastRow + 1) {
			return;
		}

		// Shift that reselects the moved block. For block 3..5, row 0 gives -3 and selects 0..2;
		// row 8 gives 8 - 5 - 1 = 2 and selects 5..7, since the rows after the block close up
		// first.
		int delta = row < moveFirstRow ? row - moveFirstRow : row
				- moveLastRow - 1;
		commands.moveCommands(moveFirstRow, moveLastRow, row);
		table.setRowSelectionInterval(moveFirstRow + delta, moveLastRow + delta);
		statusBar.clear();
		moving = false;
		enableButtons();
	}

	/** Return list of currently selected commands */
	public Command[] getSelectedCommands() {
		// Maps each selected table row to the command at the same index in the list.
		int[] rows = table.getSelectedRows();
		Command[] commands = new Command[rows.length];
		for (int i = 0; i < rows.length; i++) {
			commands[i] = this.commands.getCommandAt(rows[i]);
		}
		return commands;
	}

	/** Return component for display purposes */
	@Override
	public JComponent getPanel() {
		return outerPanel;
	}

	@Override
	public String getTag() {
		return "command.table";
	}
	
	@Override
	public String getName() {
		return "Commands";
	}
	
	@Override
	public JButton getDefaultButton() {
		return isTester ? null : sendButton;
	}
	
	@Override
	public Action getHelpAction() {
		return frontend.getHelpAction("commands#command_display");
	}
	
	@Override
	public String getToolTipText() {
		return null;
	}
	
	@Override
	public void initialize() {
		// Nothing to initialize
	}
	
	@Override
	public boolean hasUnappliedChanges() {
		return false;
	}
	
	@Override
	public boolean hasError() {
		return statusBar.hasError();
	}
	
	private class CommandTableModel extends AbstractTableModel {

		public CommandTableModel() {
			// Turns list events into table events: rows added and removed map directly, a first
			// index below zero with a last index of 0 reloads the whole table, and both indexes
			// below zero are ignored.
			CommandTable.this.commands.addListListener(new ListDataListener() {
				@Override
				public void contentsChanged(ListDataEvent event) {
					int firstRow = event.getIndex0();
					int lastRow = event.getIndex1();
					if (firstRow >= 0 || lastRow >= 0) {
						if (firstRow >= 0 || lastRow != 0) {
							fireTableRowsUpdated(firstRow, lastRow);
						} else {
							fireTableDataChanged();
						}
					}
				}

				@Override
				public void intervalAdded(ListDataEvent event) {
					fireTableRowsInserted(event.getIndex0(), event.getIndex1());
				}

				@Override
				public void intervalRemoved(ListDataEvent event) {
					fireTableRowsDeleted(event.getIndex0(), event.getIndex1());
				}
			});
		}

		@Override
		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case NAME_COL:
				return "Name";
			case TYPE_COL:
				return "Command Type";
			case RESULT_COL:
				return "Result";
			}
			return "";
		}

		@Override
		public Class<?> getColumnClass(int column) {
			return String.class;
		}

		@Override
		public int getRowCount() {
			return commands.getSize();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			Command c = commands.getCommandAt(rowIndex);
			switch (columnIndex) {
			case NAME_COL:
				return c.toString();
			case TYPE_COL:
				return c.getTypeName();
			case RESULT_COL:
				Command.Result expected = c.getExpectedResult();
				Command.Result actual = c.getActualResult();
				// The same equality test as isError, so every Fail cell also gets the error
				// background.
				return actual.equals(expected)
						? "Pass"
						: "Fail";
			}
			return "";
		}

		/** Fail if someone attempts to change a cell */
		@Override
		public void setValueAt(Object value, int row, int column) {
			// Always throws, because isCellEditable returns false and no edit should reach here.
			throw new IllegalStateException();
		}

		/** Cells are never editable in this table */
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * Return true if the specified cell should be flagged as an error
		 */
		public boolean isError(int row, int column) {
			if (column != RESULT_COL) {
				return false;
			}

			Command c = commands.getCommandAt(row);
			return !c.getExpectedResult().equals(c.getActualResult());
		}
	}

	/** Send a single command */
	private void sendCommand(final Command command) {
		final ModbusClient client = backend.getClient();
		// With no connection, an error is shown and no backend task is started.
		if (client == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage("Sending command ...");

		backend.execute(new Backend.Task() {
			@Override
			public void run()
					throws InterruptedException, IOException, ValueException {
				command.send(client, settings);
			}

			@Override
			public void done() {
				// Refreshes the table so the new result shows, then reports the response time or
				// the Modbus exception held in the result.
				commands.fireValueChanged();
				ModbusException e = command.getActualResult().getException();
				if (e == null) {
					long responseTime = client.getResponseTime();
					statusBar.showMessage("OK - response time " +
							Backend.responseTimeToString(responseTime));
				} else {
					statusBar.showException(e);
				}
			}

			@Override
			public void exceptionOccurred(Exception e) {
				statusBar.showException(e);
				// An IOException also stops the backend, unlike a Modbus exception held in the
				// command's result.
				if (e instanceof IOException) {
					backend.stop();
				}
			}
		});
	}

	/** Send all commands */
	public void sendAllCommands(final boolean autoTest) {
		final ModbusClient client = backend.getClient();
		if (client == null) {
			statusBar.showError("I100", "Connection closed");
			return;
		}

		statusBar.clear();
		statusBar.showMessage(isTester ? "Testing commands ..."
				: "Sending commands ...");
		sending = true;

		backend.execute(new Backend.Task() {
			@Override
			public void run()
					throws InterruptedException, IOException, ValueException {
				// Reset at the start of each run so counts do not carry over between runs.
				failCount = 0;
				// Ends when the toggle clears sending, when the list ends, or at a null command.
				for (int i = 0; sending && i < commands.getSize(); i++) {
					Command c = commands.getCommandAt(i);
					if (c == null) {
						break;
					}

					// Moves the table selection to the command being sent, so the user can follow
					// progress.
					commands.getSelectedCommand().setValue(c);
					c.send(client, settings);

					Command.Result actual = c.getActualResult();
					// In tester mode mismatches are counted and the run goes on; otherwise the
					// first Modbus exception is shown and the run ends.
					if (isTester) {
						if (!actual.equals(c.getExpectedResult())) {
							failCount++;
						}
					} else {
						ModbusException exception = actual.getException();
						if (exception != null) {
							statusBar.showException(exception);
							return;
						}
					}

					// Optional pause between commands; Thread.sleep takes milliseconds, and 0
					// skips the pause.
					int d = settings.getGeneral().getRequestDelay().getValue();
					if (d != 0) {
						Thread.sleep(d);
					}
				}
			}

			@Override
			public void done() {
				commands.fireValueChanged();
				if (isTester) {
					// An automatic test run with no failures ends the whole program with exit
					// status 0.
					if (autoTest && failCount == 0) {
						System.exit(0);
					}
					// One failure gives "1 test failed" and three give "3 tests failed".
					statusBar.showMessage(failCount == 0 ? "All tests passed"
							: failCount == 1 ? "1 test failed" : failCount
									+ " tests failed");
				} else {
					statusBar.showMessage("Done");
				}
				// Clearing the flag and untoggling the button here re-arms Send All for the next
				// run.
				sending = false;
				sendAllButton.setSelected(false);
			}

			@Override
			public void exceptionOccurred(Exception e) {
				statusBar.showException(e);
				if (e instanceof IOException) {
					backend.stop();
				}
				sending = false;
				sendAllButton.setSelected(false);
			}
		});
	}

	/** Inform any interested parties of change of status */
	private void fireStatusChanged() {
		statusListeners.fireValueChanged(this);
	}

	/** Register interest in status changes */
	public void addStatusListener(ValueListener listener) {
		statusListeners.addListener(listener);
	}

	/** Register loss of interest in status changes */
	public void removeStatusListener(ValueListener listener) {
		statusListeners.removeListener(listener);
	}
}
