/*
 * Table cell renderer whose tool tip is recomputed for every cell it paints, from a tip stored by
 * the application, the cell's text and the column's width.
 */
package uk.co.norrotec.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class WTableCellRenderer extends DefaultTableCellRenderer
{
  private String tooltip = null;

  @Override
  public Component getTableCellRendererComponent (JTable table, Object value,
                                                  boolean isSelected,
                                                  boolean hasFocus,
                                                  int row, int column)
  {
    Component c =
      super.getTableCellRendererComponent (table, value, isSelected,
                                           hasFocus, row, column);
    int width = table.getColumnModel().getColumn (column).getWidth ();
    // Calls the superclass directly, because this class's own setToolTipText only stores the
    // application tip.
    super.setToolTipText (Gui.selectToolTipText (tooltip, getText (), width));
    return c;
  }

  @Override
  public void setToolTipText (String tooltip)
  {
    this.tooltip = tooltip;
  }
}
