/*
 * Edits table cells as text through a TextEditor and checks each entry with a TableVerifier that
 * is told which row and column are being edited. editingRow and editingCol are set when editing
 * starts. They are reset to -1 when editing stops or is cancelled. Stopping is refused while the
 * text fails its check.
 */
package uk.co.norrotec.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import uk.co.norrotec.event.ValueEventSource;

/**
 * Text editor for table cells
 */

public class WCellEditor extends DefaultCellEditor {

    private final TextEditor editor;
    private final JTextField editingField;
    private int editingRow;
    private int editingCol;
    private TableVerifier verifier;

    public WCellEditor(ValueEventSource listeners) {
        super(new JTextField());
        editingField = (JTextField)getComponent();
        editor = new TextEditor(editingField, "", listeners);
        editingRow = -1;
        editingCol = -1;
        verifier = null;
        // When there is no table verifier, or no edit is in progress, text is accepted unchanged.
        editor.setVerifier(new Verifier() {
            public String verify(String value, boolean quiet) {
                if (verifier != null && editingRow >= 0) {
                    return verifier.verify(value, editingRow, editingCol, quiet);
                }
                return value;
            }
        });
        editingField.setBorder(new LineBorder(Color.black));
    }

    public void setVerifier(TableVerifier v) {
        verifier = v;
    }

    public void cancelCellEditing() {
        editingRow = -1;
        editingCol = -1;
        super.cancelCellEditing();
    }

    public boolean stopCellEditing() {
        // No edit is in progress, so there is nothing to check.
        if (editingRow < 0) {
            return super.stopCellEditing();
        }
        // Returning false keeps the editor open on the invalid text.
        if (!editor.checkValue()) {
            return false;
        }
        editingRow = -1;
        editingCol = -1;
        return super.stopCellEditing();
    }

    public Component getTableCellEditorComponent(
            JTable table, Object value, boolean isSelected,
            int row, int column) {
        Component c;

        // The cell's text is loaded into the editor first. Row and column are then recorded, so
        // later checks apply to this cell.
        editor.setValue(value == null ? "" : value.toString());
        editingRow = row;
        editingCol = column;
        c = super.getTableCellEditorComponent(
                table, value, isSelected, row, column);
        return c;
    }
}
