/*
 * Extends JTable so that moving to a text cell with a plain click or arrow key starts editing it
 * at once. The editor is focused and its text selected, so typing replaces the old value.
 */
package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

/**
 * Table that starts editing a text cell as soon as the cell is selected,
 * with the cell's text selected, so that the user can type a new value
 * immediately after selecting the cell.
 * 
 * Editing is terminated when the table loses the focus.
 */
public class WTable extends JTable
{
  public WTable ()
  {
    this (null, null, null);
  }
  
  public WTable (TableModel dm)
  {
    this (dm, null, null);
  }

  public WTable (TableModel dm, TableColumnModel cm)
  {
    this (dm, cm, null);
  }

  public WTable (TableModel dm, TableColumnModel cm, ListSelectionModel sm)
  {
    super (dm, cm, sm);
    // Swing's client property that ends the edit when focus leaves the table.
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    // Lets the editor component take the focus when a keystroke starts editing.
    setSurrendersFocusOnKeystroke (true);
  }

  @Override
  public void changeSelection (int row, int column,
                               boolean toggle, boolean extend)
  {
    super.changeSelection (row, column, toggle, extend);
    // Toggle and extend selections, as with control or shift, only change the selection and never
    // start an edit.
    if (toggle || extend)
      return;
    TableCellEditor editor = getCellEditor(row, column);
    // Editing starts automatically only for default editors built on a text component; other
    // editors keep JTable's normal behaviour.
    if (!(editor instanceof DefaultCellEditor))
      return;
    DefaultCellEditor dce = (DefaultCellEditor)editor;
    if (!(dce.getComponent() instanceof javax.swing.text.JTextComponent))
      return;
    if (editCellAt(row, column)) {
      Component comp = getEditorComponent();
      comp.requestFocusInWindow();
      if (comp instanceof javax.swing.text.JTextComponent) {
        ((javax.swing.text.JTextComponent)comp).selectAll();
      }
    }
  }
}
