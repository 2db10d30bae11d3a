package uk.co.norrotec.gui;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;

/**
 * Editor for a text field, with optional verification of the entered value.
 *
 */

public class TextEditor
{

    /** Edit field. */
    private JTextField field;

    /** Current value of configuration item. */
    private String value;

    /** Input verifier to be used; may be {@code null}. */
    private Verifier verifier;

    /** Flag showing that value has been changed. */
    private boolean isChanging;

    /** Flag showing that the value is being set. */
    private boolean settingValue;

    /** Value event listeners for overall field. */
    private ValueEventSource listeners;


    /**
     * Create a new text editor field.
     *
     * @param field1
     *            Field to be used for the editor.
     *
     * @param value1
     *            Initial value of the field.
     *
     * @param listeners1
     *            Value event listeners for overall field.
     */

    public TextEditor(JTextField field1, String value1,
                      ValueEventSource listeners1)
    {
        Event.checkIsEventDispatchThread();
        field = field1;
        value = value1;
        listeners = listeners1;
        // The initial value is set before the document listener is attached, so it triggers no
        // change events.
        field.setText(value1);
        field.setCaretPosition(0);
        verifier = null;
        isChanging = false;
        settingValue = false;
        field.setInputVerifier(new InputVerifier()
        {
            public boolean verify(JComponent component)
            {
                return checkValue();
            }
        });
        field.getDocument().addDocumentListener(new DocumentListener()
        {
            public void changedUpdate(DocumentEvent e)
            {
                // Ignore,
            }


            public void insertUpdate(DocumentEvent e)
            {
                documentUpdate();
            }


            public void removeUpdate(DocumentEvent e)
            {
                documentUpdate();
            }
        });
    }


    /** Process keystroke. Check for valid text. */

    private void documentUpdate()
    {
        if (settingValue)
        {
            return;
        }
        String newValue = field.getText();
        boolean wasChanging = isChanging;
        // isChanging means the field text differs from the last accepted value. Listeners are
        // notified when it becomes true, stays true, or returns to false.
        isChanging = !newValue.equals(value);
        if (isChanging || wasChanging)
        {
            if (listeners != null)
            {
                listeners.fireValueChanged(this, isChanging);
            }
        }
        // Check as you type, but leave message till focus changes
        if (verifier != null)
        {
            verifier.verify(newValue, true);
        }
    }


    /**
     * Check if field contains valid text.
     *
     * @return {@code true} if field contains valid text.
     */

    public boolean checkValue()
    {
        Event.checkIsEventDispatchThread();
        // Unchanged text always passes, so the verifier is consulted only after an edit.
        if (!isChanging)
        {
            return true;
        }
        String text = field.getText();
        if (verifier != null)
        {
            text = verifier.verify(text, false);
            // A null from the verifier rejects the text. The InputVerifier then keeps focus in the
            // field and the stored value stays unchanged.
            if (text == null)
            {
                return false;
            }
        }
        isChanging = false;
        value = text;
        // The field is rewritten with the verifier's converted value. settingValue suppresses the
        // document events of that rewrite, so no extra event is sent.
        settingValue = true;
        field.setText(value);
        field.setCaretPosition(0);
        settingValue = false;
        if (listeners != null)
        {
            listeners.fireValueChanged(this, isChanging);
        }
        return true;
    }


    /**
     * Set field verifier.
     *
     * @param verifier1
     *            Verifier object, or {@code null} for none.
     */

    public void setVerifier(Verifier verifier1)
    {
        verifier = verifier1;
    }


    /**
     * Get current value of configuration item.
     *
     * @return Current value of configuration item.
     */

    public String getValue()
    {
        return value;
    }


    /**
     * Set new value of configuration item.
     *
     * @param value1
     *            New value of configuration item.
     */

    public void setValue(String value1)
    {
        Event.checkIsEventDispatchThread();
        value = value1;
        // settingValue suppresses documentUpdate() during the programmatic setText, so no
        // listeners fire. isChanging is reset afterwards.
        settingValue = true;
        field.setText(value);
        field.setCaretPosition(0);
        settingValue = false;
        isChanging = false;
    }


    /**
     * Check if value is being changed.
     *
     * @return {@code true} if value is being changed.
     */

    public boolean isChanging()
    {
        return isChanging;
    }
}
