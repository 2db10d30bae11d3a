package uk.co.norrotec.gui;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.util.Exceptions;
import uk.co.norrotec.util.Helpful;
import uk.co.norrotec.util.Reporter;

/**
 * This class provides a status bar at the bottom of a window, with the ability
 * to show and clear a message, and to indicate the severity of the message by
 * changing the border and adding an icon.
 *
 */
public class StatusBar extends JPanel implements Reporter
{

    /** Label showing the status icon. */
    private final JLabel icon;

    /** Text area. */
    private final JLabel text;

    /** Icon to use for errors. */
    private final Icon errorIcon;

    /** Icon to use for warnings. */
    private final Icon warningIcon;

    /* Icon to use for information. */
    private final Icon informationIcon;

    /** Lowered bevel border shown around a displayed message. */
    private final Border border;

    /** Listener to clear status message. */
    private ValueListener clearListener;

    /** Cancel button action. */
    private Action cancelAction;

    /**
     * Clear action.
     */
    private Action clearAction;

    /** Identifying string for diagnostics. */
    private final String id;

    /** There is currently an error message being displayed. */
    private boolean hasError;

    /** There is currently a warning message being displayed. */
    private boolean hasWarning;

    /** Status change listener list. */
    private final ValueEventSource statusListeners;

    /** Debugging logger. */
    private Reporter reporter;

    /** Help system. */
    private final HelpViewer helpViewer;

    /** Identifier to use for error help. */
    private String helpId;

    /** Action for button to show error help. */
    private final Action helpAction;


    /**
     * Construct a new status bar with an optional help viewer.
     *
     * @param identifyingString
     *            Identifying string for diagnostics.
     *
     * @param helpViewer1
     *            Help viewer to use for 'errorHelp' action.
     */

    public StatusBar(String identifyingString,
                     final HelpViewer helpViewer1)
    {
        // Must be built on the event dispatch thread, because the constructor creates and sizes
        // Swing components directly.
        Event.checkIsEventDispatchThread();
        id = identifyingString;
        helpViewer = helpViewer1;
        border = BorderFactory.createLoweredBevelBorder();
        errorIcon = UIManager.getIcon("OptionPane.errorIcon");
        warningIcon = UIManager.getIcon("OptionPane.warningIcon");
        informationIcon = UIManager.getIcon("OptionPane.informationIcon");
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        icon = new JLabel();
        // Text: Create an example three-line message for minimum size
        String line = "This_is_an_example_line_that_is_45_chars_long<br>";
        text = new JLabel("<html>" + line + line + line);
        clearListener = null;
        cancelAction = null;
        clearAction = null;
        hasError = false;
        hasWarning = false;
        statusListeners = new ValueEventSource();
        reporter = null;
        helpId = null;
        add(icon);
        add(text);

        // F4 and the "Error Help" button both trigger this action. It does nothing unless a help
        // viewer was given and the current message has a help id.
        helpAction = new AbstractAction("Error Help")
        {

            public void actionPerformed(ActionEvent e)
            {
                Event.checkIsEventDispatchThread();
                if (helpViewer != null && helpId != null)
                {
                    helpViewer.viewError(helpId);
                }
            }
        };
        helpAction.putValue(Action.SHORT_DESCRIPTION,
                            "Get help on this error message");
        // The F4 binding is removed again by reset() and only restored by addButtons() when help
        // is available.
        getInputMap(WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
        getActionMap().put("error_help", helpAction);

        // Preferred size is the sample text's minimum size plus the error icon, whichever is
        // taller, plus 2 pixels each way. For example, a 32x32 icon with text 300x48 gives 334x50.
        Dimension minimumSize = text.getMinimumSize();
        // The look and feel may supply no error icon, in which case it adds nothing to the size.
        int height = errorIcon == null ? 0 : errorIcon.getIconHeight();
        if (minimumSize.height > height)
        {
            height = minimumSize.height;
        }
        int width =
                         (errorIcon == null ? 0 : errorIcon.getIconWidth())
                                 + minimumSize.width;
        setPreferredSize(new Dimension(width + 2, height + 2));
        // Clearing replaces the sizing sample text with an empty label and sets hasError and
        // hasWarning to false.
        clear();
    }


    /**
     * Construct a new status bar.
     *
     * @param identifyingString
     *            Identifying string for diagnostics.
     */

    public StatusBar(String identifyingString)
    {
        this(identifyingString, null);
    }


    /**
     * Return value listener to clear message.
     *
     * @param cid
     *            Text to identify listener for debugging.
     *
     * @return The listener that clears the status message when invoked.
     */

    public ValueListener getClearListener(final String cid)
    {
        // The listener is created once and cached, so later calls return the first listener. The
        // cid given on the first call is the one used for every trace.
        Event.checkIsEventDispatchThread();
        if (clearListener == null)
        {
            clearListener = new ValueListener()
            {
                public void valueChanged(ValueEvent event)
                {
                    clear(cid);
                }
            };
        }
        return clearListener;
    }


    /**
     * Clean up before setting up a new message or clearing status. This
     * should be called before displaying anything in 'clear' or the 'show'
     * methods.
     */

    private void reset()
    {
        // removeAll() drops any buttons from the previous message. The icon and text labels are
        // then added back first, so they always lead the row.
        removeAll();
        helpId = null;
        // The F4 binding is removed here so that a message without help does not keep a stale
        // binding from the previous message.
        getInputMap(WHEN_IN_FOCUSED_WINDOW)
                .remove(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        setBorder(null);
        text.setText("");
        icon.setIcon(null);
        add(icon);
        add(text);
    }


    /**
     * Redisplay the status bar and fire valueChanged events if the error or
     * warning status has changed.
     *
     * @param hasError1
     *            The statusBar is currently in error.
     *
     * @param hasWarning1
     *            The statusBar has a warning displayed.
     */

    private void redisplay(boolean hasError1, boolean hasWarning1)
    {
        // Layout and repaint always happen. Listeners are notified only when a flag actually
        // changes.
        revalidate();
        repaint();
        // Error and warning are checked separately, so one call that changes both flags fires two
        // events.
        if (hasError1 != hasError)
        {
            hasError = hasError1;
            statusListeners.fireValueChanged(this);
        }
        if (hasWarning1 != hasWarning)
        {
            hasWarning = hasWarning1;
            statusListeners.fireValueChanged(this);
        }
    }


    /**
     * Escape HTML characters in a string for showing in a label. The escaped
     * string is appended to a StringBuilder.
     *
     * @param sb
     *            The string builder to which to append the result.
     *
     * @param string
     *            The string to be escaped.
     */

    private void escapeString(StringBuilder sb, String string)
    {
        for (int i = 0; i < string.length(); ++i)
        {
            char c = string.charAt(i);
            switch (c)
            {
            case '"':
                sb.append("&quot;");
                break;

            case '&':
                sb.append("&amp;");
                break;

            case '<':
                sb.append("&lt;");
                break;

            case '>':
                sb.append("&gt;");
                break;

            default:
                sb.append(c);
            }
        }
    }


    /**
     * Display help text in the label. The text may include newlines to display
     * several lines of text. Line breaks in a label are achieved by turning it
     * into an HTML string and using &lt;br&gt;.
     *
     * @param message
     *            The text of the message to be displayed.
     */

    private void showText(String message)
    {

        // Empty lines, including those from consecutive or leading newlines, are skipped. For
        // example, "a\n\nb" shows two lines, "a" and "b".
        String[] lines = message.split("\n");
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        boolean first = true;
        for (int i = 0; i < lines.length; ++i)
        {
            if (lines[i].length() != 0)
            { // ignore blank line
                if (!first)
                {
                    sb.append("<br>");
                }
                escapeString(sb, lines[i]);
                first = false;
            }
        }
        text.setText(sb.toString());
    }


    /**
     * Add a button for a single action, if an action is provided. Tooltip and
     * Mnemonic will be set according to the constant values for the action if
     * they have been set.
     *
     * @param action
     *            Action to provide button; may be {@code null}.
     */

    private void addButton(Action action)
    {
        if (action == null)
        {
            return;
        }
        JButton button = new JButton(action);
        // The button does not take focus when clicked, so focus stays in the window's editing
        // field.
        button.setRequestFocusEnabled(false);
        add(button);
    }


    /**
     * Add a button for each action in the array to the status bar.
     *
     * @param actions
     *            Array of actions.
     */

    private void addButtons(Action[] actions)
    {
        for (Action action : actions)
        {
            addButton(action);
        }
        // The help button comes after the caller's buttons. It and the F4 binding appear only when
        // both a help viewer and a help id are present.
        if (helpViewer != null && helpId != null)
        {
            addButton(helpAction);
            getInputMap(WHEN_IN_FOCUSED_WINDOW)
                    .put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
                         "error_help");
        }
    }


    /**
     * Remove any displayed message. Errors and warnings are cleared too.
     */

    public final void clear()
    {
        // Calls from other threads are re-queued onto the event dispatch thread, so the display
        // state is only changed there. The same applies to the other public show and clear
        // methods.
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    clear();
                }
            });
            return;
        }
        if (reporter != null)
        {
            reporter.trace("StatusBar " + id + ": clear");
        }
        reset();
        redisplay(false, false);
    }


    /**
     * Remove any displayed message. Errors and warnings are cleared too.
     *
     * @param cid
     *            Text to identify caller for debugging.
     */

    public final void clear(final String cid)
    {
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    clear(cid);
                }
            });
            return;
        }
        if (reporter != null)
        {
            reporter.trace("StatusBar " + id + ": clear " + cid);
        }
        reset();
        redisplay(false, false);
    }


    /**
     * Display a message with a help system key and a list of actions for the
     * button bar. The message is not shown while an error or warning is
     * displayed.
     *
     * @param helpId1
     *            Help Id to identify what help to display.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showMessage(final String helpId1, final String message,
                            final Action... actions)
    {
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    showMessage(helpId1, message, actions);
                }
            });
            return;
        }
        // A plain message is dropped while an error or warning is showing, so it cannot hide that
        // error or warning. Only clear() or a new error removes them.
        if (hasWarning || hasError)
        {
            return;
        }
        if (reporter != null)
        {
            reporter.trace("StatusBar " + id + ": showMessage: '" + message
                                   + "'");
        }
        // The help id must be set after reset(), which nulls it, and before addButtons(), which
        // reads it.
        reset();
        helpId = helpId1;
        setBorder(border);
        showText(message);
        addButtons(actions);
        redisplay(false, false);
    }


    /**
     * Display a message with a list of actions for the button bar. The
     * message is not shown while an error or warning is displayed.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showMessage(final String message, final Action... actions)
    {
        showMessage((String) null, message, actions);
    }


    /**
     * Display an error message with a help system key and an optional list of
     * actions for the button bar. An error message always replaces the
     * currently displayed message.
     *
     * @param helpId1
     *            Help Id to identify what help to display.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showError(final String helpId1, final String message,
                          final Action... actions)
    {
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    showError(helpId1, message, actions);
                }
            });
            return;
        }
        if (reporter != null)
        {
            reporter.trace("StatusBar " + id + ": showError: '" + message + "'");
        }
        // An error is never suppressed. It replaces any message, including an earlier error.
        reset();
        helpId = helpId1;
        setBorder(border);
        showText(message);
        icon.setIcon(errorIcon);
        addButtons(actions);
        redisplay(true, false);
    }


    /**
     * Display an error message with a list of actions for the button bar,
     * or no actions. An error message always replaces the currently displayed
     * message.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showError(final String message, final Action... actions)
    {
        showError((String) null, message, actions);
    }


    /**
     * Display a warning message with a help system key and an optional list of
     * actions for the button bar. The warning is not shown while an error is
     * displayed.
     *
     * @param helpId1
     *            Help Id to identify what help to display.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showWarning(final String helpId1, final String message,
                            final Action... actions)
    {
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    showWarning(helpId1, message, actions);
                }
            });
            return;
        }
        // A warning may replace another warning or a plain message, but never an error.
        if (hasError)
        {
            return;
        }
        if (reporter != null)
        {
            reporter.trace("StatusBar " + id + ": showWarning: '" + message
                                   + "'");
        }
        reset();
        helpId = helpId1;
        setBorder(border);
        showText(message);
        icon.setIcon(warningIcon);
        addButtons(actions);
        redisplay(false, true);
    }


    /**
     * Display a warning message with a list of actions for the button bar.
     * The warning is not shown while an error is displayed.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showWarning(final String message, final Action... actions)
    {
        showWarning((String) null, message, actions);
    }


    /**
     * Return the action that clears the status bar, creating it when first
     * requested.
     *
     * @return The action for clearing the status bar.
     */

    public Action getClearAction()
    {
        if (clearAction == null)
        {
            clearAction = new AbstractAction("Clear")
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (reporter != null)
                    {
                        reporter.trace("StatusBar " + id + ": clearAction");
                    }
                    clear();
                }
            };
            // The Clear and Cancel actions share the mnemonic C.
            clearAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            clearAction.putValue(Action.SHORT_DESCRIPTION,
                                 "Clear status bar message");
        }
        return clearAction;
    }


    /**
     * Return the cancel action, which clears the status bar, creating it when
     * first requested.
     *
     * @return The cancel action.
     */

    public Action getCancelAction()
    {
        if (cancelAction == null)
        {
            cancelAction = new AbstractAction("Cancel")
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (reporter != null)
                    {
                        reporter.trace("StatusBar " + id + ": cancelAction");
                    }
                    clear();
                }
            };
            cancelAction.putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
        }
        return cancelAction;
    }


    /**
     * Display an information message with a help system key and an optional
     * list of actions for the button bar. The message is not shown while an
     * error or warning is displayed.
     *
     * @param helpId1
     *            Help Id to identify what help to display.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showInfo(final String helpId1, final String message,
                         final Action... actions)
    {
        if (!EventQueue.isDispatchThread())
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    showInfo(helpId1, message, actions);
                }
            });
            return;
        }
        // Info messages follow the same rule as showMessage(): they are dropped while an error or
        // warning is showing.
        if (hasWarning || hasError)
        {
            return;
        }
        if (reporter != null)
        {
            reporter.trace("StatusBar " + id + ": showInfo: '" + message + "'");
        }
        reset();
        helpId = helpId1;
        setBorder(border);
        showText(message);
        icon.setIcon(informationIcon);
        addButtons(actions);
        redisplay(false, false);
    }


    /**
     * Display an information message with buttons as required. The message is
     * not shown while an error or warning is displayed.
     *
     * @param message
     *            The message to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showInfo(final String message, final Action... actions)
    {
        showInfo((String) null, message, actions);
    }


    /**
     * Display an exception message as an error with a list of actions for the
     * button bar. If the exception is {@link Helpful}, its help Id is used.
     *
     * @param e
     *            The exception to be displayed.
     *
     * @param actions
     *            Actions to be performed when buttons are pressed.
     */

    public void showException(Throwable e, Action... actions)
    {
        String message = Exceptions.getMessage(e);
        // A Helpful exception supplies its help id, which enables the help button and F4.
        if (e instanceof Helpful)
        {
            showError(((Helpful) e).getHelpId(), message, actions);
        }
        else
        {
            showError(message, actions);
        }
    }


    /**
     * Check if the status bar is currently in error state.
     *
     * @return {@code true} if currently displaying an error message.
     */

    public boolean hasError()
    {
        return hasError;
    }


    /**
     * Check if the status bar has a warning indication displayed.
     *
     * @return {@code true} if currently displaying a warning message.
     */

    public boolean hasWarning()
    {
        return hasWarning;
    }


    /**
     * Display a warning message using the Reporter interface.
     *
     * @param id1
     *            The help Id to be included with the warning message; may be
     *            {@code null}.
     *
     * @param m
     *            The warning message to be displayed.
     */

    public void warning(String id1, String m)
    {
        showWarning(id1, m, getClearAction());
    }


    /**
     * Display a fatal message using the Reporter interface.
     *
     * @param m
     *            The fatal message to be displayed.
     */

    public void fatal(String m)
    {
        // The Throwable is not displayed, and fatal messages are shown as ordinary errors with a
        // Clear button.
        showError(null, m, getClearAction());
    }


    /**
     * Display a fatal message using the Reporter interface. The exception is
     * not shown.
     *
     * @param m
     *            The fatal message to be displayed.
     *
     * @param t
     *            The exception associated with the message.
     */

    public void fatal(String m, Throwable t)
    {
        showError(null, m, getClearAction());
    }


    /**
     * Display an error message using the Reporter interface.
     *
     * @param id1
     *            The help Id to be included with the error message; may be
     *            {@code null}.
     *
     * @param m
     *            The error message to be displayed.
     */

    public void error(String id1, String m)
    {
        showError(id1, m, getClearAction());
    }


    /**
     * Display an information message using the Reporter interface.
     *
     * @param id1
     *            The help Id to be included with the information message; may
     *            be {@code null}.
     *
     * @param m
     *            The information message to be displayed.
     */

    public void info(String id1, String m)
    {
        showInfo(id1, m, getClearAction());
    }


    /**
     * Dummy implementation of Reporter debug message method.
     *
     * @param m
     *            Debug message.
     */

    public void debug(String m)
    {
        // Empty
    }


    /**
     * Dummy implementation of Reporter debug message method.
     *
     * @param m
     *            debug message.
     *
     * @param t
     *            Exception.
     */

    public void debug(String m, Throwable t)
    {
        // Empty
    }


    /**
     * Dummy implementation of Reporter trace method.
     *
     * @param m
     *            Trace message.
     */

    public void trace(String m)
    {
        // Empty
    }


    /**
     * Set debugger interface to use.
     *
     * @param reporter1
     *            Where to send trace messages, or {@code null} for none.
     */

    public void setDebug(Reporter reporter1)
    {
        reporter = reporter1;
    }


    /**
     * Add listener to be notified when the error or warning status changes.
     *
     * @param listener
     *            The status change listener to add.
     */

    public void addStatusListener(ValueListener listener)
    {
        statusListeners.addListener(listener);
    }


    /**
     * Remove listener.
     *
     * @param listener
     *            The status change listener to remove.
     */

    public void removeStatusListener(ValueListener listener)
    {
        statusListeners.removeListener(listener);
    }
}
