package uk.co.norrotec.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.util.Browser;
import uk.co.norrotec.util.Exceptions;

/**
 * A viewer for HTML pages.
 */
public class JavaHtmlViewer implements HtmlViewer
{
	private WFrame frame;
	private JEditorPane editor;

	/**
	 * historyPage and historyPosition run in parallel: the same index gives a page and its saved
	 * scroll position. Entries at historySize and beyond are stale forward history and are never
	 * shown.
	 */
	private ArrayList<URL> historyPage;
	private ArrayList<Integer> historyPosition;
	/**
	 * historyIndex is -1 only while the history is empty; otherwise it lies in 0..historySize-1.
	 */
	private int historyIndex;
	private int historySize;

	private Action backAction;
	private Action forwardAction;
	private JScrollPane scrollPane;
	private JScrollBar scrollBar;

	/**
	 * Makes images load synchronously, so a page's layout is final before the saved scroll
	 * position is restored.
	 */
	private static class MyViewFactory extends HTMLEditorKit.HTMLFactory
	{
		/* (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit.HTMLFactory#create(javax.swing.text.Element)
		 */
		@Override
		public View create(Element element)
		{
			View view = super.create(element);
			if (view instanceof ImageView)
				((ImageView)view).setLoadsSynchronously(true);
			return view;
		}
	}

	/**
	 * Editor kit whose documents and images load synchronously, so setPage has the whole page laid
	 * out by the time showUrl queues its scroll restore.
	 */
	private static class MyHTMLEditorKit extends HTMLEditorKit
	{
		/* (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit#getViewFactory()
		 */
		@Override
		public ViewFactory getViewFactory()
		{
			return new MyViewFactory();
		}

		/* (non-Javadoc)
		 * @see javax.swing.text.html.HTMLEditorKit#createDefaultDocument()
		 */
		@Override
		public javax.swing.text.Document createDefaultDocument()
		{
			Document document = super.createDefaultDocument();
			((HTMLDocument)document).setAsynchronousLoadPriority(-1);
			return document;
		}
	}

	/**
	 * Construct a new JavaHtmlViewer.
	 * 
	 * @param parent
	 *            the parent window
	 */
	public JavaHtmlViewer(WWindow parent)
	{
		Event.checkIsEventDispatchThread();

		frame = WFrame.create(parent);
		initHistory();

		editor = new JEditorPane();
		editor.setEditable(false);
		editor.setDragEnabled(true);
		editor.setEditorKit(new MyHTMLEditorKit());
		editor.addHyperlinkListener(new HyperlinkListener()
		{
			@Override
			public void hyperlinkUpdate(HyperlinkEvent event)
			{
				Event.checkIsEventDispatchThread();
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
				{
					final URL url = event.getURL();
					if (url == null)
						return;
					// Only pages inside a jar (the bundled help) stay in this viewer; any other
					// link goes to the external browser.
					if (url.getProtocol().equals("jar"))
						EventQueue.invokeLater(new Runnable()
						{
							public void run()
							{
								view(url);
							}
						});
					else
					{
						try
						{
							Browser.browse(url.toURI());
						}
						catch (URISyntaxException e)
						{
							// ignore - can't display it
						}
					}
				}
			}
		});
		editor.setBorder(BorderFactory.createLoweredBevelBorder());

		scrollPane = new JScrollPane(editor);
		scrollBar = scrollPane.getVerticalScrollBar();

		Container contentPane = frame.getContentPane();
		contentPane.add(scrollPane);

		JToolBar toolBar = new JToolBar();
		backAction = new AbstractAction("Back")
		{
			public void actionPerformed(ActionEvent e)
			{
				back();
			}
		};
		backAction.putValue(Action.SHORT_DESCRIPTION, "Go back one page");
		backAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_B);
		JButton backButton = new JButton(backAction);
		backButton.setFocusable(false);
		toolBar.add(backButton);

		forwardAction = new AbstractAction("Forward")
		{
			public void actionPerformed(ActionEvent e)
			{
				forward();
			}
		};
		forwardAction.putValue(Action.SHORT_DESCRIPTION, "Go forward one page");
		forwardAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_F);
		JButton forwardButton = new JButton(forwardAction);
		forwardButton.setFocusable(false);
		toolBar.add(forwardButton);

		toolBar.addSeparator();
		AbstractAction closeAction = new AbstractAction("Close")
		{
			public void actionPerformed(ActionEvent e)
			{
				closeWindow();
			}
		};
		JButton closeButton = new JButton(closeAction);
		closeButton.setFocusable(false);
		toolBar.add(closeButton);
		contentPane.add(toolBar, BorderLayout.NORTH);

		JRootPane rootPane = frame.getRootPane();
		Gui.addShortCut(rootPane,
			"BACK_KEY", KeyEvent.VK_LEFT, InputEvent.ALT_MASK, backAction);
		Gui.addShortCut(rootPane,
			"FORWARD_KEY", KeyEvent.VK_RIGHT, InputEvent.ALT_MASK,
			forwardAction);
		Gui.addShortCut(rootPane,
			"ESCAPE_KEY", KeyEvent.VK_ESCAPE, 0, closeAction);
		Gui.addEnableToolTipShortCut(rootPane);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeWindow();
			}
		});

		// Fixed initial size; the frame is not packed.
		frame.setSize(725, 550);
	}

	/**
	 * Set the window title.
	 * 
	 * @param title
	 *            the title for the window
	 */
	public void setTitle(String title)
	{
		frame.setTitle(title);
	}

	/**
	 * Close the window.
	 */
	private void closeWindow()
	{
		assert EventQueue.isDispatchThread();

		// Closing drops the whole history, so the next show() starts a fresh back/forward list.
		initHistory();
		frame.setVisible(false);
	}

	/**
	 * Show the current page.
	 */
	private void showUrl()
	{
		assert EventQueue.isDispatchThread();

		// Precondition: historyIndex is a valid entry, as every caller moves or checks it first.
		final URL url = historyPage.get(historyIndex);
		final Integer pos = historyPosition.get(historyIndex);
		try
		{
			// Turn editor's hour glass cursor on.
			editor.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			// Set the page.
			editor.setPage(url);

			// Deferred until after setPage has laid out the new page; an earlier call could set
			// the scroll bar against the old page's range.
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					// Restore the saved position.
					if (pos != null)
						scrollBar.setValue(pos);
					// Turn off hour glass cursor.
					editor.setCursor(Cursor.getDefaultCursor());
				}
			});
			// Set state of back and forward buttons.
			backAction.setEnabled(historyIndex > 0);
			// Example: with 3 pages and historyIndex 2, Forward is disabled and Back is enabled.
			forwardAction.setEnabled(historyIndex < historySize - 1);
		}
		catch (Exception e)
		{
			// Turn editor's hour glass cursor off.
			editor.setCursor(Cursor.getDefaultCursor());
			// On failure the history entry is kept, so Back and Forward still move around it.
			backAction.setEnabled(historyIndex > 0);
			forwardAction.setEnabled(historyIndex < historySize - 1);
			editor.setContentType("text/plain");
			editor.setText("Can't display page " + url);
		}

		// Display the window.
		frame.setExtendedState(Frame.NORMAL);
		frame.setVisible(true);
	}

	/**
	 * Save the current position of the display.
	 */
	private void savePosition()
	{
		assert EventQueue.isDispatchThread();

		// Nothing is saved while the history is empty (index -1).
		if (historyIndex >= 0)
		{
			// Overwrites the current entry's position, so going back or forward later returns to
			// where the user left this page.
			Integer pos = new Integer(scrollBar.getValue());
			historyPosition.set(historyIndex, pos);
		}
	}

	/**
	 * Initialise the back/forward page lists.
	 */
	private void initHistory()
	{
		assert EventQueue.isDispatchThread();

		historyPage = new ArrayList<URL>();
		historyPosition = new ArrayList<Integer>();
		historyIndex = -1;
		historySize = 0;
	}

	/**
	 * Move back one page and show it.
	 */
	private void back()
	{
		assert EventQueue.isDispatchThread();

		// Does nothing on the first page; the position is saved before the index moves, so it is
		// stored against the page being left.
		if (historyIndex > 0)
		{
			savePosition();
			historyIndex--;
			showUrl();
		}
	}

	/**
	 * Move forward one page and show it.
	 */
	private void forward()
	{
		assert EventQueue.isDispatchThread();

		// Does nothing on the last page.
		if (historyIndex < historySize - 1)
		{
			savePosition();
			historyIndex++;
			showUrl();
		}
	}

	/**
	 * Show a new page, with back, forward and close buttons.
	 * 
	 * @param url
	 *            the URL to view
	 */
	private void view(URL url)
	{
		assert EventQueue.isDispatchThread();

		// Save current position.
		savePosition();

		// Add new page to lists of pages.
		historyIndex += 1;
		historySize = historyIndex + 1;
		// add inserts rather than replaces, so stale entries move up past historySize; the lists
		// can grow longer than historySize.
		historyPage.add(historyIndex, url);
		// A null position means "no saved position", so a new page opens at the scroll position
		// setPage leaves.
		historyPosition.add(historyIndex, null);

		// Show the new page.
		showUrl();
	}

	/**
	 * Display a resource. The name is first looked up as a resource; if no
	 * such resource exists it is treated as a URL.
	 * 
	 * @param name
	 *            resource name or URL
	 * @param anchor
	 *            anchor within the page or null
	 */
	public void show(String name, String anchor)
	{
		Event.checkIsEventDispatchThread();

		try
		{
			// Look for name as a resource, otherwise treat it as a URL.
			URL url = JavaHtmlViewer.class.getClassLoader().getResource(name);
			if (url == null)
				url = new URL(name);
			if (anchor != null)
				url = new URL(url, "#" + anchor);
			view(url);
		}
		catch (MalformedURLException e)
		{
			// The error text is shown without changing the history, and whatever page was on
			// display is replaced.
			editor.setContentType("text/plain");
			editor.setText("Bad page '" + name + "': "
				+ Exceptions.getMessage(e));
			frame.setExtendedState(Frame.NORMAL);
			frame.setVisible(true);
		}
	}
}
