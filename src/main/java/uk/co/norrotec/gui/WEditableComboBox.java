/*
 * Wraps an editable Swing combo box so that typed text becomes a committed String value only after
 * it passes a Verifier. Each keystroke updates the isChanging flag and fires a value-changed event
 * only when that flag flips. Committing happens in checkValue, which is reached from the input
 * verifier when focus leaves and from the combo's action events. The modifying flag is raised
 * around programmatic updates so that the document, action and input-verifier callbacks ignore
 * them.
 */
package uk.co.norrotec.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Collection;

import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuListener;

import uk.co.norrotec.event.Event;

/** Wrapper for an editable combo box. */
public class WEditableComboBox extends WAbstractComponent<String>
implements Verifiable {
  /**
   * The editor's text field is taken from the combo's own editor, so typing in the combo box edits
   * this field.
   */
  private final JComboBox comboBox;
  private final JTextField field;
  /**
   * True while the trimmed field text differs from the committed value, meaning an edit has not
   * yet been verified and committed.
   */
  private boolean isChanging;
  /**
   * Tracks focus so the text is selected only on the first gain after a permanent loss.
   */
  private boolean hasFocus;
  /**
   * Raised by setValue and setItems while they change the combo box, so the listeners treat those
   * changes as programmatic rather than as user edits.
   */
  private boolean modifying;
  private Verifier verifier;

  /**
   * The last committed, verified value; it starts as the empty string.
   */
  private String value;

  /** Create a new editable combo box.
   * @param statusBar Status bar (may be null)
   * @param label Label (may be null)
   */
  public WEditableComboBox(StatusBar statusBar, String label) {
    Event.checkIsEventDispatchThread();

    comboBox = new JComboBox();
    comboBox.setEditable(true);
    field = (JTextField) comboBox.getEditor().getEditorComponent();

    value = "";
    isChanging = false;
    hasFocus = false;
    modifying = false;
    verifier = new NullVerifier(statusBar);

    initialize(comboBox, label);

    // Returning false here keeps focus in the field, so the user cannot tab away from text the
    // verifier rejects.
    field.setInputVerifier(new InputVerifier() {
      public boolean verify(JComponent component) {
        if (modifying)
          return true;

        return checkValue();
      }
    });

    // Each insert or remove re-evaluates the pending-edit state; attribute changes do not alter
    // the text, so they are ignored.
    field.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent event) {
        documentUpdate();
      }

      public void removeUpdate(DocumentEvent event) {
        documentUpdate();
      }

      public void changedUpdate(DocumentEvent event) {  // unused
      }

    });
    // Fires when an item is picked from the list or Enter is pressed, and commits the edit at that
    // point instead of waiting for focus to move.
    comboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        if (!modifying)
          checkValue();
      }
    });
    // A temporary loss, such as a popup or a window switch, leaves hasFocus set, so returning does
    // not reselect the text the user was editing.
    field.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent event) {
        if (!hasFocus) {
          field.selectAll();
          hasFocus = true;
        }
      }

      public void focusLost(FocusEvent event) {
        if (!event.isTemporary())
          hasFocus = false;
      }
    });
  }

  private void documentUpdate() {
    if (modifying)
      return;

    String text = field.getText().trim();
    // The previous flag is kept in a local so listeners are told only about a transition, not
    // about every keystroke.
    boolean isChanging = this.isChanging;
    this.isChanging = !text.equals(value);

    // Notify listeners if the status changed
    if (this.isChanging != isChanging && listeners != null)
      listeners.fireValueChanged(this, this.isChanging);

    // Runs in partial mode, which only checks the text as typed and does not commit it.
    if (verifier != null)
      verifier.verify(text, true);
  }

  public void setAlignment(int alignment) {
    Event.checkIsEventDispatchThread();

    ListCellRenderer renderer = comboBox.getRenderer();

    if (renderer instanceof JLabel)
      ((JLabel) renderer).setHorizontalAlignment(alignment);
  }

  public boolean checkValue() {
    Event.checkIsEventDispatchThread();

    // With no pending edit the committed value is already verified, so the check succeeds without
    // consulting the verifier.
    if (!isChanging)
      return true;

    String text = field.getText().trim();

    if (verifier != null) {
      // In full mode the verifier returns canonical text to store, or null to reject the edit and
      // leave it pending.
      text = verifier.verify(text, false);

      if (text == null)
        return false;
    }

    isChanging = false;
    value = text;
    // Replaces the typed text with the canonical form, so the committed value and the text shown
    // match.
    modifying = true;
    field.setText(value);
    modifying = false;

    if (listeners != null)
      listeners.fireValueChanged(this, false);

    return true;
  }

  public void setVerifier(Verifier verifier) {
    this.verifier = verifier;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    Event.checkIsEventDispatchThread();

    // Nothing to do if the value is unchanged and no edit is in progress
    if (!isChanging && value.equals(this.value))
      return;

    modifying = true;
    this.value = value;
    comboBox.setSelectedItem(this.value);
    // Clears any pending edit without firing listeners, since the caller has supplied the value.
    isChanging = false;
    modifying = false;
  }

  public boolean isChanging() {
    return isChanging;
  }

  public void setItems(Collection<String> items) {
    Event.checkIsEventDispatchThread();

    modifying = true;
    comboBox.removeAllItems();

    for (String item : items)
      comboBox.addItem(item);

    // Reselects the committed value after the list is rebuilt; the field shows it even when it is
    // not one of the new items.
    comboBox.setSelectedItem(value);
    isChanging = false;
    modifying = false;
  }

  public void setItems(String[] items) {
    Event.checkIsEventDispatchThread();

    modifying = true;
    comboBox.removeAllItems();

    for (String item : items)
      comboBox.addItem(item);

    comboBox.setSelectedItem(value);
    isChanging = false;
    modifying = false;
  }

  public void addPopupMenuListener(PopupMenuListener listener) {
    comboBox.addPopupMenuListener(listener);
  }

  public void removePopupMenuListener(PopupMenuListener listener) {
    comboBox.removePopupMenuListener(listener);
  }
}
