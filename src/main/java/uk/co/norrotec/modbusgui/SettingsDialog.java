/*
 * Builds the configuration window as a tree of panes. A "Settings" header holds the general,
 * interface, address, big-value, polling and device-id panes, a "Registers" header holds the add
 * and edit panes, and the command table holds the define and edit panes. A listener on the tree
 * steps over the two text-only header nodes by moving the selection to a neighbouring row. For
 * real panes it installs that pane's help shortcut and default button on the window. The window is
 * built once and only hidden, so showing and hiding reuse it.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JRootPane;

import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.Showable;
import uk.co.norrotec.gui.TextCard;
import uk.co.norrotec.gui.TreePanel;
import uk.co.norrotec.gui.WFrame;
import uk.co.norrotec.gui.WWindow;

public class SettingsDialog implements Showable {
	private final Frontend frontend;
	private WWindow dialog;
	private TreePanel treePanel;
	/**
	 * Row that was last selected, so that when the Registers node is selected,
	 * we can move on to either the next or the previous node, as appropriate.
	 */
	private int lastSelectedRow = 1; // start on "General" node

	public SettingsDialog (Frontend frontend, Settings settings,
			Backend backEnd) {
		this.frontend = frontend;

		dialog = WFrame.create (frontend.getMainFrame ());
		Action helpAction = frontend.getHelpAction ("settings");
		treePanel = new TreePanel (helpAction, false);
		dialog.getContentPane ().add (treePanel.getPanel (), BorderLayout.CENTER);

		// Closing only hides the window, so the panes keep their state for the next showDialog.
		dialog.setDefaultCloseOperation (JFrame.HIDE_ON_CLOSE);
		AbstractAction closeAction = new AbstractAction () {
			@Override
			public void actionPerformed (ActionEvent e) {
				dialog.setVisible (false);
			}
		};
		JRootPane rootPane = dialog.getRootPane ();
		// Escape hides the window the same way the close button does.
		Gui.addShortCut (rootPane, "ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, closeAction);
		Gui.addEnableToolTipShortCut (rootPane);

		dialog.setTitle (frontend.getProduct ().getName ()
				+ " - Configuration");
		dialog.setResizable (false);

		// add panels to the tree
		TextCard generalCard = new TextCard ("settings", "Settings",
				"<html><br>This is where you define settings to be used by "
						+ frontend.getProduct ().getName () + ".<br><br><br>");
		generalCard.setHelpAction (frontend.getHelpAction ("settings"));
		TreePanel.Pane generalRoot = treePanel.addPane (generalCard);

		generalRoot.addPane (new GeneralSettingsPanel (frontend, settings));
		generalRoot.addPane (new InterfaceSettingsPanel (frontend, false,
				settings.getSlaveInterface (), null));
		// The master interface and device-id panes are added only with slave mode, matching
		// Settings, which leaves those groups null otherwise.
		if (frontend.getProduct ().hasSlaveMode ()) {
			generalRoot.addPane (new InterfaceSettingsPanel (frontend, true,
					settings.getMasterInterface (), null));
		}
		generalRoot.addPane (new AddressSettingsPanel (frontend,
				settings.getAddress (), settings.getRegisters ()));
		generalRoot.addPane (new BigValueSettingsPanel (frontend,
				settings.getBigValue (), settings.getRegisters ()));
		generalRoot.addPane (new PollingSettingsPanel (frontend, settings));
		if (frontend.getProduct ().hasSlaveMode ()) {
			generalRoot.addPane (new DeviceIdSettingsPanel (frontend, settings));
		}

		TextCard registersCard = new TextCard ("registers", "Registers",
				"<html><br>This is where you add and modify the register <br>"
						+ "definitions used by "
						+ frontend.getProduct ().getName () + ".<br><br><br>");
		registersCard.setHelpAction (frontend.getHelpAction ("registers"));
		TreePanel.Pane registersRoot = treePanel.addPane (registersCard);

		registersRoot
				.addPane (new RegisterAdd (frontend, settings.getRegisters ()));
		registersRoot.addPane (new RegisterEdit (frontend, settings
				.getRegisters ()));

		TreePanel.Pane commandTable = treePanel.addPane (new CommandTable (frontend,
				backEnd, settings));
		CommandDefine commandDefine = new CommandDefine (frontend, backEnd,
				settings);
		commandTable.addPane (commandDefine);
		// CommandEdit is given commandDefine, so the define pane must be built first.
		CommandEdit commandEdit = new CommandEdit (frontend, backEnd, settings,
				commandDefine);
		commandTable.addPane (commandEdit);

		// Starts on the general pane; hiding the root leaves the header nodes as the top-level
		// rows.
		treePanel.setSelected ("general");
		treePanel.expandAll ();
		treePanel.setRootVisible (false);
		dialog.pack ();

		final ValueListener treeListener = new ValueListener () {
			@Override
			public void valueChanged (ValueEvent e) {
				String tag = treePanel.getSelectedTag ();
				int row = treePanel.getSelectedRow ();
				// The children of the "settings" header sit directly below it, so one row down
				// lands on the first of them.
				if (tag.equals ("settings"))
					treePanel.setSelected (row + 1);
				else if (tag.equals ("registers")) {
					// The Registers header is stepped over in the direction of travel. With the
					// header at row 8, arriving from row 7 selects row 9, and arriving from row 9
					// selects row 7.
					if (row > lastSelectedRow)
						treePanel.setSelected (row + 1);
					else
						treePanel.setSelected (row - 1);
				} else {
					// Only real panes are recorded, so lastSelectedRow never holds a header row.
					lastSelectedRow = row;
					Action action = treePanel.getHelpAction ();

					// Set up "Help" function
					Gui.addHelpShortCut (dialog.getRootPane (), action);
					// Set up Default button
					dialog.getRootPane ()
							.setDefaultButton (treePanel.getDefaultButton ());
				}
			}
		};
		treePanel.addValueListener (treeListener);
		// Called once by hand so the first selection gets its help shortcut and default button
		// without waiting for a change event.
		treeListener.valueChanged (null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.gui.Showable#showDialog(java.lang.String)
	 */
	public void showDialog (String section) {
		// The window is shown first, then the requested section is selected.
		showDialog ();
		treePanel.setSelected (section);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.gui.Showable#showDialog()
	 */
	@Override
	public void showDialog () {
		// Restores the window if it was minimised before making it visible.
		dialog.setExtendedState (Frame.NORMAL);
		dialog.setVisible (true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.norrotec.gui.Showable#hideDialog()
	 */
	@Override
	public void hideDialog () {
		dialog.setVisible (false);
	}
}
