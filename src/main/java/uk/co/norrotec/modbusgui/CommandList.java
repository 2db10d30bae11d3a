package uk.co.norrotec.modbusgui;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListDataListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ListEventSource;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.util.SimpleVariable;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;
import uk.co.norrotec.xml.Xml;

// The contents of this class must be accessed only from
// the event dispatch thread (EDT).
//
final class CommandList implements Xml.Savable {
	/**
	 * Commands in display order; position is the index used by list events and by indexMap.
	 */
	private final ArrayList<Command> commands;
	/**
	 * Keyed by toString(), so names must be unique within the list; addCommand asserts this.
	 */
	private final Map<String, Command> nameMap;
	/**
	 * Keyed by reference, so two distinct commands that are equal() still get separate entries.
	 * Must be rebuilt whenever positions in commands shift.
	 */
	private final Map<Command, Integer> indexMap;
	private final Variable<Command> selectedCommand;
	/**
	 * Position of the last non-null selection. It is kept while the selection is null so that
	 * ensureCommandSelected can pick a neighbour after a delete.
	 */
	private int lastSelectedIndex;
	private final ComboModel comboModel;
	private final ValueEventSource valueListeners;
	private final ListEventSource listListeners;

	CommandList() {
		commands = new ArrayList<Command>();
		nameMap = new TreeMap<String, Command>();
		indexMap = new IdentityHashMap<Command, Integer>();
		selectedCommand = new SimpleVariable<Command>(null);
		comboModel = new ComboModel();
		lastSelectedIndex = -1;
		valueListeners = new ValueEventSource();
		listListeners = new ListEventSource();

		selectedCommand.addValueListener(new ValueListener() {
			@Override
			public void valueChanged(final ValueEvent e) {
				Command command = selectedCommand.getValue();
				// Null is ignored so that clearing the selection in deleteCommand leaves the old
				// position recorded.
				if (command != null) {
					lastSelectedIndex = getIndex(command);
				}
			}
		});
	}

	Command getCommand(final String name) {
		return nameMap.get(name);
	}

	public Command getCommandAt(final int index) {
		// Indices past the end give null; negative indices still throw.
		return index >= commands.size() ? null : commands.get(index);
	}

	public int getIndex(final Command command) {
		// The command must be in the list: a missing entry unboxes null and throws
		// NullPointerException.
		return indexMap.get(command);
	}

	public int getSize() {
		return commands.size();
	}

	// Select an alternative command if the currently selected
	// one has been deleted.  We prefer the command after the
	// deleted one in the list, but if that one doesn't exist
	// then we select the new last command in the list instead.
	//
	private void ensureCommandSelected() {
		int size = commands.size();
		// Example: five commands with index 2 selected. Deleting it leaves four, and index 2 now
		// holds the old fourth command. Deleting index 4 instead clamps to 3.
		if (selectedCommand.getValue() == null && size != 0) {
			// -1 means nothing has ever been selected, so the first command is chosen.
			if (lastSelectedIndex < 0) {
				lastSelectedIndex = 0;
			}
			else if (lastSelectedIndex >= size) {
				lastSelectedIndex = size - 1;
			}
			selectedCommand.setValue(getCommandAt(lastSelectedIndex));
		}
	}

	private void rebuildIndexMap() {
		indexMap.clear();
		for (int i = 0; i < commands.size(); i++) {
			indexMap.put(commands.get(i), i);
		}
	}

	// Replaces the old command by the new command at the same
	// position in the list, keeping the selection on it.
	//
	public void replaceCommand(final Command oldCommand,
			final Command newCommand) {
		int index = getIndex(oldCommand);
		commands.set(index, newCommand);
		// The old name must be removed before the new one is put. When both commands share a name,
		// the reverse order would drop the new entry.
		nameMap.remove(oldCommand.toString());
		nameMap.put(newCommand.toString(), newCommand);
		Integer i = indexMap.remove(oldCommand);
		assert i != null;
		assert i.intValue() == index;
		indexMap.put(newCommand, index);
		// The comparison is by reference, matching indexMap.
		if (selectedCommand.getValue() == oldCommand) {
			selectedCommand.setValue(newCommand);
		}
		// A replacement in place is reported as a change, not as a remove and insert, so list
		// views keep their position.
		listListeners.fireChanged(this, index, index);
	}

	public void addCommand(final Command command) {
		Event.checkIsEventDispatchThread();
		String name = command.toString();
		assert nameMap.get(name) == null;

		int index = commands.size();
		commands.add(command);
		nameMap.put(name, command);
		indexMap.put(command, index);
		listListeners.fireInserted(this, index, index);

		// Selects the new command only when nothing is selected. Adding to an empty list therefore
		// selects index 0.
		ensureCommandSelected();
	}

	public void moveCommands(final int fromIndex, final int toIndex,
			int targetIndex) {
		assert fromIndex <= toIndex : fromIndex + " " + toIndex;
		assert fromIndex >= 0 : fromIndex;
		assert toIndex < commands.size() : toIndex + " " + commands.size();
		assert targetIndex >= 0 : targetIndex;
		assert targetIndex <= commands.size() : targetIndex + " " +
			commands.size();

		// Remove commands to be moved from the list and save
		// them in a temporary array.
		//
		Command[] temp = new Command[toIndex - fromIndex + 1];
		for (int i = 0; i < temp.length; ++i) {
			temp[i] = commands.remove(fromIndex);
		}
		// Maps are rebuilt before each event so that listeners calling getIndex see positions that
		// match the event.
		rebuildIndexMap();
		listListeners.fireRemoved(this, fromIndex, toIndex);

		// If the target lies after the removed commands, adjust
		// the target index to cater for the removed gap.
		//
		if (targetIndex >= fromIndex) {
			// targetIndex is a position in the list before removal. Example: moving 1..2 to 4 in
			// [a,b,c,d,e] gives [a,d,e] after removal, and target 4 becomes 2, giving [a,d,b,c,e].
			targetIndex -= temp.length;
		}

		// Finally, insert the saved commands back into the list.
		//
		for (int i = 0; i < temp.length; ++i) {
			commands.add(targetIndex + i, temp[i]);
		}
		rebuildIndexMap();
		listListeners.fireInserted(this, targetIndex, targetIndex +
				temp.length - 1);
	}

	public void deleteCommand(final Command command) {
		Event.checkIsEventDispatchThread();
		// Cleared first when it is the deleted command, so that the selection never refers to a
		// removed command. lastSelectedIndex still holds the old position for ensureCommandSelected.
		if (selectedCommand.getValue() == command) {
			selectedCommand.setValue(null);
		}

		int index = getIndex(command);
		Command c = commands.remove(index);
		assert c != null;
		c = nameMap.remove(command.toString());
		assert c != null;
		rebuildIndexMap();
		if (selectedCommand.getValue() != null) {
			lastSelectedIndex = getIndex(selectedCommand.getValue());
		}

		listListeners.fireRemoved(this, index, index);

		ensureCommandSelected();
	}

	public void deleteAll() {
		Event.checkIsEventDispatchThread();
		int size = commands.size();
		// An empty list fires no event. No new selection is attempted because nothing remains.
		if (size > 0) {
			selectedCommand.setValue(null);
			commands.clear();
			nameMap.clear();
			indexMap.clear();
			listListeners.fireRemoved(this, 0, size - 1);
		}
	}

	/**
	 * Adds a listener for value events on the set of commands.
	 *
	 * @param listener
	 *            the listener
	 */
	public void addValueListener(final ValueListener listener) {
		valueListeners.addListener(listener);
	}

	/**
	 * Removes a value listener for value events on the set of commands.
	 *
	 * @param listener
	 *            the listener
	 */
	public void removeValueListener(final ValueListener listener) {
		valueListeners.removeListener(listener);
	}

	/**
	 * Signals to all value listeners that the set of commands has changed.
	 */
	public void fireValueChanged() {
		valueListeners.fireValueChanged(this);
	}

	public void addListListener(final ListDataListener listener) {
		listListeners.addListener(listener);
	}

	public void removeListListener(final ListDataListener listener) {
		listListeners.removeListener(listener);
	}

	public Variable<Command> getSelectedCommand() {
		return selectedCommand;
	}

	public Selector createSelector() {
		return new Selector();
	}

	public class Selector extends WAbstractComponent<Command> {
		private JComboBox combo;

		private Selector() {
			combo = new JComboBox(comboModel);
			initialize(combo, "Command");

			Dimension d = combo.getPreferredSize();
			// Fixes the width, independent of command names, and keeps the renderer's natural
			// height.
			combo.setPreferredSize(new Dimension(Gui.getTextWidth(20),
					d.height));

			final ListCellRenderer renderer = combo.getRenderer();
			ListCellRenderer r = new ListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(final JList list,
						final Object value, final int index,
						final boolean isSelected, final boolean cellHasFocus) {
					JComponent c = (JComponent) renderer.
						getListCellRendererComponent(list, value, index,
								isSelected, cellHasFocus);
					// Swing passes index -1 for the closed combo's display area, and that case
					// gets no per-row tooltip.
					if (index >= 0 && index < commands.size()) {
						c.setToolTipText(commands.get(index).getTypeName());
					}
					return c;
				}
			};
			combo.setRenderer(r);

			setToolTipText("Select saved Modbus command");
			setMnemonic('C');
		}

		@Override
		public void addValueListener(final ValueListener listener) {
			selectedCommand.addValueListener(listener);
		}

		@Override
		public void removeValueListener(final ValueListener listener) {
			selectedCommand.removeValueListener(listener);
		}

		@Override
		public void setValue(final Command command) {
			selectedCommand.setValue(command);
		}

		@Override
		public Command getValue() {
			return selectedCommand.getValue();
		}
	}

	// ComboBoxModel view of all the commands. The selected item in this
	// model is synchronised with selectedCommand, so that calling
	// setSelectedItem() is equivalent to calling
	// selectedCommand.setValue().
	//
	private class ComboModel implements ComboBoxModel {
		private ComboModel() {
			selectedCommand.addValueListener(new ValueListener() {
				@Override
				public void valueChanged(final ValueEvent e) {
					// To indicate that the ComboBoxModel selected
					// item has changed, we need to send a
					// ListDataEvent.CONTENTS_CHANGED event with
					// index0 = index1 = -1.
					//
					listListeners.fireChanged(CommandList.this, -1, -1);
				}
			});
		}

		// ListModel
		@Override
		public Command getElementAt(final int index) {
			return commands.get(index);
		}

		@Override
		public int getSize() { return commands.size(); }

		// ComboBoxModel
		@Override
		public void setSelectedItem(final Object anItem) {
			selectedCommand.setValue((Command) anItem);
		}

		@Override
		public Object getSelectedItem() { return selectedCommand.getValue(); }

		// ListModel
		@Override
		public void addListDataListener(final ListDataListener l) {
			listListeners.addListener(l);
		}

		@Override
		public void removeListDataListener(final ListDataListener l) {
			listListeners.removeListener(l);
		}
	}

	@Override
	public void save(final Xml.Saver saver) throws IOException {
		// Written in list order; loading appends in document order, so the order survives a save
		// and load.
		for (Command c : commands) {
			saver.saveValue(c.getTag(), c);
		}
	}

	public Xml.Loader getXmlLoader() {
		return new XmlLoader();
	}

	private class XmlLoader extends Xml.AbstractLoader {
		private final Xml.Receiver<Command> receiver;

		private XmlLoader() {
			receiver = new Xml.Receiver<Command>() {
				@Override
				public void receive(final Command command) throws ValueException {
					String name = command.toString();
					Command c = getCommand(name);
					// A loaded command whose name already exists replaces it in place, keeping its
					// position and selection. Otherwise it is appended.
					if (c != null) {
						replaceCommand(c, command);
					}
					else {
						addCommand(command);
					}
				}
			};
		}

		@Override
		public Xml.Loader startChild(final String tag) throws ValueException {
			if (tag.equals("cmd_read")) {
				return CommandRead.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_write")) {
				return CommandWrite.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_custom")) {
				return CommandCustom.getXmlLoader(receiver);
			}
			else if (tag.equals(CommandRaw.tag)) {
				return CommandRaw.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_1")) {
				return Command1.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_2")) {
				return Command2.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_3")) {
				return Command3.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_4")) {
				return Command4.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_5")) {
				return Command5.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_6")) {
				return Command6.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_7")) {
				return Command7.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_8")) {
				return Command8.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_11")) {
				return Command11.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_15")) {
				return Command15.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_16")) {
				return Command16.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_17")) {
				return Command17.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_22")) {
				return Command22.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_23")) {
				return Command23.getXmlLoader(receiver);
			}
			else if (tag.equals("cmd_43")) {
				return Command43.getXmlLoader(receiver);
			}
			return null;
		}

		@Override
		public void cleanup() {
			// Notify components that might be
			// listening to changes of the list.
			listListeners.fireChanged(CommandList.this, -1, 0);
			// After loading, a command is selected if the list is non-empty and nothing was
			// selected.
			ensureCommandSelected();
		}
	}
}
