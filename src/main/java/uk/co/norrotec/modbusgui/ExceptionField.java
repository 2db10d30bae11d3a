package uk.co.norrotec.modbusgui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.HelpViewer;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.WAbstractComponent;
import uk.co.norrotec.modbus.ModbusException;

/**
 * A field that displays an exception (ModbusException).  It can show a
 * multi-line message (lines beyond three will be cut off).  If it has a help
 * ID, then a help button and F4 key binding will be installed.
 */
public class ExceptionField extends WAbstractComponent<ModbusException> {
    private final JPanel panel;
    private final JLabel field;
    private final JButton button;
    private final Action helpAction;
    private ModbusException value;
    private final HelpViewer helpViewer;
    private String helpId;

    /**
     * Constructs an exception field.  The user may click on a button to get
     * help on the error message.
     *
     * @param statusBar not used; this may be null
     * @param title the name of the field
     * @param helpViewer the help viewer; this may be null
     */
    public ExceptionField(StatusBar statusBar, String title,
            HelpViewer helpViewer) {
        super();
        this.helpViewer = helpViewer;
        this.value = null;
        helpId = null;
        panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        // The field is sized from three sample lines of 45 characters. That size is fixed as the
        // preferred and maximum size, so longer or extra lines are cut off instead of resizing the
        // field.
        String line = "This_is_an_example_line_that_is_45_chars_long<br>";
        field = new JLabel("<html>" + line + line + line);
        Dimension d = field.getMinimumSize();
        field.setPreferredSize(d);
        field.setMaximumSize(d);
        panel.add(field);
        setText();
        @SuppressWarnings("serial")
        Action action = helpAction = new AbstractAction("Error Help") {
            public void actionPerformed(ActionEvent e) {
                Event.checkIsEventDispatchThread();
                // The action stays registered in the action map, so it must do nothing when there
                // is no help to show.
                if (helpViewer == null || helpId == null)
                    return;
                helpViewer.viewError(helpId);
            }
        };
        action.putValue("ShortDescription", "Get help on this error message");
        // The F4 binding set in setValue refers to this key.
        panel.getActionMap().put("error_help", action);
        button = new JButton(action);
        // Clicking the button does not take focus away from the current component.
        button.setRequestFocusEnabled(false);
        panel.add(button);
        panel.setPreferredSize(new Dimension(d.width + 2, d.height + 2));
        // Starts with no exception, which removes the button and the F4 binding.
        setValue(null);
        initialize(panel, title);
    }

    private void setText() {
        String msg = (value == null ? "" : value.getMessage());
        // An empty message splits to a single empty line, so a null value still goes through the
        // one-line padding below.
        String[] lines = msg.split("\n");
        String s = "<html>";
        for (int i = 0; i < lines.length; i++) {
            if (i != 0)
                s += "<br>";
            s += lines[i];
        }
        if (lines.length == 1)
            s += "<br>&nbsp;"; // prevent line being vertically centered
        field.setText(s);
    }

    public ModbusException getValue() {
        return value;
    }

    public void setValue(ModbusException modbusException) {
        value = modbusException;
        // The panel is rebuilt so that the help button is present only while there is a help id.
        panel.removeAll();
        panel.add(field);
        setText();
        // The binding uses WHEN_IN_FOCUSED_WINDOW, so F4 works anywhere in the window, not only
        // when the panel has focus.
        InputMap im = panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (value == null || value.getHelpId() == null) {
            helpId = null;
            im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        } else {
            helpId = value.getHelpId();
            panel.add(button);
            im.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "error_help");
        }
        panel.revalidate();
        panel.repaint();
    }

    public void setValue(ModbusException e, boolean showError) {
        setValue(e);
        if (showError) {
            // The label must be opaque for the error background to be painted. When not opaque,
            // the inactive colour set below is not visible.
            field.setOpaque(true);
            field.setBackground(Gui.COLOUR_BACKGROUND_ERROR);
        } else {
            field.setOpaque(false);
            field.setBackground(Gui.COLOUR_BACKGROUND_INACTIVE);
        }
            
    }

}
