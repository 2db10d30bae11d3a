package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import uk.co.norrotec.event.Event;

/**
 * A simpler dialog for general use.
 */
public class SimpleDialog implements Showable
{
	protected WWindow dialog;
	private ButtonPanel buttonPanel;
	private JPanel mainPanel;
	private DialogCloseAction closeAction;
	private WWindow parent;
	/**
	 * Set once the first prepare or show has sized the dialog; from then on the size and location
	 * are left to the user, and setMinimumSize is refused.
	 */
	private boolean sized = false;
	private int minWidth = 100;
	private int minHeight = 50;

	/**
	 * Create a non-modal dialog. It is centred on the bottom-right corner of
	 * the parent, or in the centre of the screen if parent is null. Its
	 * position and size may also be modified by the user.
	 * 
	 * @param parent
	 *            the parent window
	 * 
	 * @return a SimpleDialog
	 */
	public static SimpleDialog createNonModal(WWindow parent)
	{
		return new SimpleDialog(parent, WDialog.createNonModal(parent));
	}

	/**
	 * Create a modal dialog. It is centred on the bottom-right corner of the
	 * parent.
	 * 
	 * @param parent
	 *            the parent window
	 * 
	 * @return a SimpleDialog
	 */
	public static SimpleDialog createModal(WWindow parent)
	{
		return new SimpleDialog(parent, WDialog.createModal(parent));
	}

	/**
	 * Create a simple frame. It is centred on the bottom-right corner of the
	 * parent, or in the centre of the screen if parent is null.
	 * 
	 * @param parent
	 *            the parent window
	 * 
	 * @return a SimpleDialog
	 */
	public static SimpleDialog createFrame(WWindow parent)
	{
		return new SimpleDialog(parent, WFrame.create(parent));
	}

	/**
	 * Shared by every instance; this works because the window to act on is passed in.
	 */
	private static DialogCloseAction hideOnClose = new DialogCloseAction()
	{
		public void dialogClosing(WWindow dialog)
		{
			dialog.setVisible(false);
		}
	};

	private static DialogCloseAction disposeOnClose = new DialogCloseAction()
	{
		public void dialogClosing(WWindow dialog)
		{
			dialog.dispose();
		}
	};

	private SimpleDialog(WWindow parent, WWindow dialog)
	{
		Event.checkIsEventDispatchThread();

		this.parent = parent;
		this.dialog = dialog;
		Container contentPane = dialog.getContentPane();
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		contentPane.add(mainPanel, BorderLayout.CENTER);
		buttonPanel = new ButtonPanel();
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		closeAction = hideOnClose;
		// The window system's own close handling is turned off, so every way of closing goes
		// through closeAction.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter()
		{
			/* (non-Javadoc)
			 * @see java.awt.event.WindowAdapter#windowClosing(java.awt.event.WindowEvent)
			 */
			@Override
			public void windowClosing(WindowEvent e)
			{
				// closeAction is read when the event arrives, so a later setCloseAction or
				// setDefaultCloseOperation also changes what the X button and Escape do.
				closeAction.dialogClosing(dialog);
			}
		});
		AbstractAction escapeAction = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeAction.dialogClosing(dialog);
			}
		};
		Gui.addShortCut(dialog.getRootPane(),
			"ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, escapeAction);
		Gui.addEnableToolTipShortCut(dialog.getRootPane());
	}

	/**
	 * Set the central content of the dialog.
	 * 
	 * @param content
	 *            the component to add
	 */
	public void setContent(JComponent content)
	{
		mainPanel.add(content, BorderLayout.CENTER);
	}

	/**
	 * Set the status bar for the dialog. By default it is at the bottom of the
	 * dialog.
	 * 
	 * @param statusBar
	 *            the status bar
	 */
	public void setStatusBar(StatusBar statusBar)
	{
		// The status bar goes in the content pane's SOUTH, outside mainPanel, so it sits below the
		// button panel.
		dialog.getContentPane().add(statusBar, BorderLayout.SOUTH);
	}

	/**
	 * Set a new button panel for the dialog. By default the dialog contains a
	 * panel with no buttons. The new button panel replaces it.
	 * 
	 * @param panel
	 *            the button panel
	 */
	public void setButtonPanel(ButtonPanel panel)
	{
		buttonPanel = panel;
		// Adding to SOUTH of the BorderLayout displaces the previous button panel. Buttons added
		// earlier through addButton go with it.
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Set a DialogCloseAction to be performed when the dialog is closed, e.g.
	 * using the window X button.
	 * 
	 * @param closeAction
	 *            the action to specify
	 */
	public void setCloseAction(DialogCloseAction closeAction)
	{
		this.closeAction = closeAction;
	}

	/**
	 * Set a close action - either hide the dialog or dispose of it.
	 * 
	 * @param operation
	 *            the close operation (see {@link WindowConstants})
	 */
	public void setDefaultCloseOperation(int operation)
	{
		switch (operation)
		{
			case WindowConstants.HIDE_ON_CLOSE:
				closeAction = hideOnClose;
				break;
			case WindowConstants.DISPOSE_ON_CLOSE:
				closeAction = disposeOnClose;
				break;
			default:
				// Only hide and dispose are supported; DO_NOTHING_ON_CLOSE and EXIT_ON_CLOSE are
				// rejected.
				throw new IllegalArgumentException("Illegal close operation");
		}
	}

	/**
	 * Set the minimum width and height for the dialog. The actual width and
	 * height will be the biggest of the specified values and the minimum size
	 * needed by the components within the dialog. This minimum <em>must</em> be
	 * set before the dialog is first prepared or displayed.
	 * 
	 * @param width
	 *            the minimum width in pixels
	 * @param height
	 *            the minimum height in pixels
	 */
	public void setMinimumSize(int width, int height)
	{
		if (sized)
			throw new IllegalStateException("Already sized");

		minWidth = width;
		minHeight = height;
	}

	/**
	 * Set the size of the dialog.
	 */
	private void setSize()
	{
		// pack gives the preferred size first, and the minimums can only enlarge it.
		dialog.pack();
		int width = dialog.getWidth();
		int height = dialog.getHeight();
		if (width < minWidth)
			width = minWidth;
		if (height < minHeight)
			height = minHeight;
		// Two extra pixels of width are always added beyond the packed or minimum width.
		width += 2;
		dialog.setSize(width, height);
	}

	/**
	 * Set the location for the dialog, centred on the bottom-right corner of
	 * the parent, or in the centre of the screen if parent is null.
	 */
	private void setLocation()
	{
		// When the platform chooses the location, this code does not override it.
		if (dialog.isLocationByPlatform())
			return;

		if (parent == null)
		{
			dialog.setLocationRelativeTo(null);
		}
		else
		{
			// Centre the dialog on the parent's bottom-right corner.
			int diaWid = dialog.getWidth();
			int diaHgt = dialog.getHeight();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension parentSize = parent.getSize();
			Point parentPos = parent.getLocationOnScreen();
			// Centred on the corner: example, parent at x 100 with width 400 and a dialog 200 wide
			// gives x = 100 + 400 - 100 = 400.
			int x = parentPos.x + parentSize.width - diaWid / 2;
			int y = parentPos.y + parentSize.height - diaHgt / 2;

			// Adjust position so that dialog is fully on screen.
			if (y + diaHgt > screenSize.height)
				y = screenSize.height - diaHgt;
			if (x + diaWid > screenSize.width)
				x = screenSize.width - diaWid;
			// The left and top checks come after the right and bottom ones, so a dialog larger
			// than the screen is pinned at 0,0 and runs off the bottom right.
			if (x < 0)
				x = 0;
			if (y < 0)
				y = 0;

			dialog.setLocation(x, y);
		}
	}

	/**
	 * Set the size and location of the dialog, if it is not already set.
	 */
	private void setSizeAndLocation()
	{
		Event.checkIsEventDispatchThread();

		if (!sized)
		{
			setSize();
			// The location depends on the final width and height, so it must follow setSize.
			setLocation();
			sized = true;
		}
	}

	/**
	 * Prepare the dialog for showing.
	 * <p>
	 * The location and size of the dialog is only set when the dialog is first
	 * prepared or displayed, so that the preparation must <em>follow</em> any
	 * changes to the size of the dialog, e.g. tabs appearing or disappearing.
	 */
	public void prepare()
	{
		Event.checkIsEventDispatchThread();

		setSizeAndLocation();
	}

	/**
	 * Show the dialog.
	 */
	public void showDialog()
	{
		Event.checkIsEventDispatchThread();

		setSizeAndLocation();

		// Restores the dialog if it was iconified, as well as making it visible.
		dialog.setExtendedState(Frame.NORMAL);
		dialog.setVisible(true);
	}

	/**
	 * Hide the dialog.
	 */
	public void hideDialog()
	{
		Event.checkIsEventDispatchThread();

		closeAction.dialogClosing(dialog);
	}

	/**
	 * Add a button to the dialog.
	 * 
	 * @param label
	 *            button label (not null)
	 * @param tooltip
	 *            text for tool tip (may be null)
	 * @param listener
	 *            action listener (not null)
	 * 
	 * @return the new button
	 */
	public JButton addButton(String label, String tooltip, ActionListener listener)
	{
		return buttonPanel.addButton(label, tooltip, listener);
	}

	/**
	 * Add a button to the dialog which closes it.
	 * 
	 * @return the new button
	 */
	public JButton addCloseButton()
	{
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeAction.dialogClosing(dialog);
			}
		};
		JButton closeButton = buttonPanel.addButton("Close", null, listener);
		// Enter then triggers Close, the same as the X button.
		dialog.getRootPane().setDefaultButton(closeButton);
		return closeButton;
	}

	/**
	 * Add a button to the dialog which has the same effect as closing it.
	 * 
	 * @return the new button
	 */
	public JButton addCancelButton()
	{
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				closeAction.dialogClosing(dialog);
			}
		};
		return buttonPanel.addButton("Cancel", null, listener);
	}

	/**
	 * Add a button to the dialog.
	 * 
	 * @param action
	 *            the action to perform when the button is pressed
	 * 
	 * @return the new button
	 */
	public JButton addButton(Action action)
	{
		return buttonPanel.addButton(action);
	}

	/**
	 * Add a keyboard shortcut for the HELP key.
	 * 
	 * @param action
	 *            the action to perform when the shortcut is pressed
	 */
	public void setHelpAction(Action action)
	{
		Gui.addHelpShortCut(dialog.getRootPane(), action);
	}

	/**
	 * Add a button to the dialog and a keyboard shortcut for the HELP key.
	 * 
	 * @param action
	 *            the action to perform when the button is pressed
	 * 
	 * @return the new button
	 */
	public JButton addHelpButton(Action action)
	{
		JButton helpButton = buttonPanel.addButton(action);
		setHelpAction(action);
		return helpButton;
	}

	/**
	 * Set the default button. This will be activated when the ENTER key is
	 * pressed.
	 * 
	 * @param button
	 *            the button
	 */
	public void setDefaultButton(JButton button)
	{
		dialog.getRootPane().setDefaultButton(button);
	}

	/**
	 * Set the title of the dialog.
	 * 
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title)
	{
		dialog.setTitle(title);
	}

	/**
	 * Determine whether the dialog is resizable by the user.
	 * 
	 * @param resizable
	 *            true if resizable, false otherwise
	 */
	public void setResizable(boolean resizable)
	{
		dialog.setResizable(resizable);
	}

	/**
	 * Set the cursor for the dialog.
	 * 
	 * @param cursor
	 *            the new cursor
	 */
	public void setCursor(Cursor cursor)
	{
		dialog.setCursor(cursor);
	}
}
