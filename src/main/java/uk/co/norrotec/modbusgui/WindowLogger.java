/*
 * Shows trace lines in a read-only text area inside a dialog, trimming the oldest line once 1000
 * are reached. Alongside the text it keeps a list of help ids, one per appended line. writeLine
 * posts each append to the event dispatch thread, where the text area, line count and help id list
 * are changed. Clicking or pressing space opens help for the caret line's id when it has one, and
 * that line is highlighted. A timer scrolls to the bottom shortly after lines arrive.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.DialogCloseAction;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.Showable;
import uk.co.norrotec.gui.SimpleDialog;
import uk.co.norrotec.gui.WWindow;
import uk.co.norrotec.modbus.Logger;

/**
 * Serves as the trace logger, a showable dialog and that dialog's own close action.
 */
public class WindowLogger
	implements Logger, Showable, DialogCloseAction
{
	/**
	 * Once size reaches this, each append first removes the oldest line.
	 */
	private static final int MAX_LINES = 1000;

	private SimpleDialog dialog;
	private JTextArea textArea;
	private final Frontend frontend;
	private JButton clearButton;
	private final String lineSeparator;
	private long addedLineTime;
	private JScrollPane scrollPane;
	/**
	 * Lines appended since construction or the last Clear; it is never lowered on trimming, so
	 * after 1000 appends every later append trims one line.
	 */
	private int size;
	/* Help id for each line in the text area */
	private LinkedList<String> helpIds;
	private Highlighter.HighlightPainter painter;
	/**
	 * Tag of the current line highlight, or null, kept so it can be removed before the next is
	 * added.
	 */
	private Object highlight;


	private void buildDialog()
	{
		dialog = SimpleDialog.createFrame(frontend.getMainFrame());
		// Closing goes to dialogClosing, which hides the window so the trace is kept.
		dialog.setCloseAction(this);
		dialog.setTitle(frontend.getProduct().getName() + " - Trace Output");

		clearButton = dialog.addButton
		(
			"Clear",
			"Clear trace",
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Text, count and help ids are reset together so line numbers still index
					// helpIds.
					textArea.setText("");
					size = 0;
					helpIds.clear();
				}
			}
		);
		clearButton.setMnemonic(KeyEvent.VK_C);
		dialog.addButton
		(
			"Save",
			"Save trace to file",
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					frontend.saveTrace();
				}
			}
		).setMnemonic(KeyEvent.VK_S);
		dialog.addCloseButton();
		dialog.addHelpButton(frontend.getHelpAction("tracing"));

		textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setDragEnabled(true);
		scrollPane = new JScrollPane(textArea);
		scrollPane.setPreferredSize(new Dimension(580, 480));
		dialog.setContent(scrollPane);

		painter = new DefaultHighlighter.DefaultHighlightPainter
			(Gui.COLOUR_BACKGROUND_ERROR);
		highlight = null;

		textArea.addMouseListener
		(
			new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					showHelp();
				}
			}
		);

		textArea.addMouseMotionListener
		(
			new MouseMotionAdapter()
			{
				@Override
				public void mouseMoved(MouseEvent e)
				{
					// Maps the mouse point to a text offset so the cursor becomes a hand only over
					// lines with a help id.
					int offset = textArea.viewToModel(e.getPoint());
					String helpId = getHelpId(offset);
					Cursor cursor = (helpId == null) ?
						Cursor.getDefaultCursor() :
						Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
					dialog.setCursor(cursor);
				}
			}
		);

		textArea.addCaretListener
		(
			new CaretListener()
			{
				@Override
				public void caretUpdate(CaretEvent event)
				{
					try
					{
						int offset = event.getDot();
						String helpId = getHelpId(offset);

						Highlighter highlighter = textArea.getHighlighter();
						// Removing the old highlight first keeps at most one line highlighted.
						Object oldHighlight = highlight;
						if (oldHighlight != null)
						{
							highlighter.removeHighlight(oldHighlight);
							highlight = null;
						}

						if (helpId != null)
						{
							int line = textArea.getLineOfOffset(offset);
							int lineStart = textArea.getLineStartOffset(line);
							// The highlight ends at the next line's start, taking in the
							// separator; a BadLocationException leaves the line unhighlighted.
							int lineEnd =
								textArea.getLineStartOffset(line + 1);

							highlight = highlighter.addHighlight
							(
								lineStart,
								lineEnd,
								painter
							);
						}
					}
					catch (BadLocationException e)
					{
						/* Ignored; the line is just not highlighted */
					}
				}
			}
		);

		// Space in the text area opens help for the caret line, as a click does.
		Gui.addShortCut
		(
			textArea,
			"ERROR_HELP",
			KeyEvent.VK_SPACE,
			0,
			new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					showHelp();
				}
			}
		);

		/* Show caret only when text area has the focus. */
		textArea.addFocusListener
		(
			new FocusListener()
			{
				@Override
				public void focusGained(FocusEvent e)
				{
					textArea.getCaret().setVisible(true);
				}


				@Override
				public void focusLost(FocusEvent e)
				{
					textArea.getCaret().setVisible(false);
				}
			}
		);
	}


	/**
	 * Get any help id attached to the given position in the trace log
	 *
	 * @param offset Offset in the text area
	 *
	 * @return the help id, or null if no help available for given position
	 */
	private String getHelpId(int offset)
	{
		try
		{
			// Line numbers index helpIds because appends and trims add and remove a line and an id
			// together; the empty line after the final separator lies past the list end and gives
			// null.
			int line = textArea.getLineOfOffset(offset);
			if ((line >= 0) && (line < helpIds.size()))
			{
				return helpIds.get(line);
			}
		}
		catch (BadLocationException e)
		{
			/* Treated as no help available */
		}

		return null;
	}


	/**
	 * Show help for current cursor position in text area
	 */
	private void showHelp()
	{
		int offset = textArea.getCaretPosition();
		String helpId = getHelpId(offset);
		if (helpId != null)
		{
			frontend.getHelpViewer().viewError(helpId);
		}
	}


	@Override
	public void dialogClosing(WWindow window)
	{
		clearButton.requestFocusInWindow();
		// Hiding rather than disposing lets showDialog reopen the same trace.
		window.setVisible(false);
	}


	/**
	 * Construct a new window logger
	 *
	 * @param frontend Overall program front end
	 */
	public WindowLogger(Frontend frontend)
	{
		Event.checkIsEventDispatchThread();

		this.frontend = frontend;

		lineSeparator = System.getProperty("line.separator");
		addedLineTime = 0;
		size = 0;
		helpIds = new LinkedList<>();

		buildDialog();

		/* Every 100ms, if a line was added within the last 500ms, scroll
		 * the window to the bottom.
		 */
		new Timer
		(
			100,
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					Event.checkIsEventDispatchThread();
					// Example: a line added at 1000 ms makes the ticks before 1500 ms scroll to
					// the bottom; later ticks do nothing until another line arrives.
					if
					(
						System.currentTimeMillis() <
						addedLineTime + 500
					)
					{
						JScrollBar scrollBar =
							scrollPane.getVerticalScrollBar();

						/* Don't do automatic scrolling while the user is
						 * dragging the scroll bar.
						 */
						if (!scrollBar.getValueIsAdjusting())
						{
							scrollBar.setValue(scrollBar.getMaximum());
						}
					}
				}
			}
		).start();
	}


	@Override
	public void writeLine(final String helpId, final String line)
	{
		// Work is queued with invokeLater, so the caller need not be on the event dispatch thread.
		EventQueue.invokeLater
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Drop the first line once MAX_LINES has been reached
					if (size >= MAX_LINES)
					{
						try
						{
							textArea.replaceRange
							(
								"",
								0,
								textArea.getLineStartOffset(1)
							);
						}
						catch (BadLocationException e)
						{
							/* Ignored */
						}
						helpIds.removeFirst();
					}

					textArea.append(line + lineSeparator);
					// A null helpId means no help for this line, and getHelpId then returns null
					// for it.
					helpIds.add(helpId);
					size++;
					addedLineTime = System.currentTimeMillis();
				}
			}
		);
	}


	public void save(BufferedWriter writer)
		throws IOException
	{
		Event.checkIsEventDispatchThread();
		// Writes the text as currently shown, separators included, so at most the last 1000 lines.
		writer.write(textArea.getText());
	}


	@Override
	public void showDialog()
	{
		Event.checkIsEventDispatchThread();
		dialog.showDialog();
	}


	@Override
	public void hideDialog()
	{
		Event.checkIsEventDispatchThread();
		dialog.hideDialog();
	}
}
