/*
 * Column model that can hide and reshow columns while remembering their order. allTableColumns
 * holds every added column in display order, hidden ones included, while the inherited
 * tableColumns holds only the visible ones. addColumn, removeColumn and moveColumn keep the two
 * lists in step. Hiding and reshowing call the superclass directly, so the full list is left
 * untouched.
 */
package uk.co.norrotec.gui;

import java.util.Vector;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * This table column model supports the setColumnVisible method.
 * 
 * When a column is set to invisible, it is not wiped, but simply removed from 
 * the table's column model.  When the column is added again, it is re-added
 * (if necessary) at its original position.
 *
 */
public class WTableColumnModel extends DefaultTableColumnModel {
	
	private Vector<TableColumn> allTableColumns;
	
	public WTableColumnModel() {
		super();
		allTableColumns = new Vector<TableColumn>();
	}

  // set a column visible or invisible.
  public void setColumnVisible(TableColumn column, boolean v) {
		if (!v) {
			super.removeColumn(column);
		} else {
			// Walks the full list in order, counting the visible columns that come before the
			// target, which gives its slot. For full [A,B,C] and visible [A,C], showing B counts
			// A, so B is appended and then moved to index 1, giving [A,B,C].
			int tcsize = this.tableColumns.size();
			int atcsize = allTableColumns.size();
			TableColumn a,b;
			int posInVisList = 0;
			for (int i=0;i < atcsize ;i++) {
				//get this tc and the current tc
				a = posInVisList < tcsize ? this.tableColumns.get(posInVisList) : null;
				b = allTableColumns.get(i);
				//is this the column to show?
				if (b == column) {
					//if the user is asking to re-show a column which is not visible...
					if (a != column) {
						//add the column to the end...
						super.addColumn(column);
						//move it to its original position
						super.moveColumn(this.tableColumns.size() - 1, posInVisList);
					} 
					break;
				}
				if (b == a) {
					posInVisList++;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableColumnModel#addColumn(javax.swing.table.TableColumn)
	 */
	@Override
	public void addColumn(TableColumn aColumn) {
		allTableColumns.addElement(aColumn);
		super.addColumn(aColumn);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableColumnModel#removeColumn(javax.swing.table.TableColumn)
	 */
	@Override
	public void removeColumn(TableColumn column) {
		allTableColumns.remove(column);
		super.removeColumn(column);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.DefaultTableColumnModel#moveColumn(int, int)
	 * 
	 * When a column is drag-n-dropped, the DefaultTableColumnModel will call this moveColumn
	 * method with the positions of the columns.  We need to also move the columns in our list of
	 * all columns, not just those which are displayed.
	 */
	@Override
	public void moveColumn(int columnIndex, int newIndex) {
		if ((columnIndex < 0) || (columnIndex >= getColumnCount()) ||
				(newIndex < 0) || (newIndex >= getColumnCount()))
			throw new IllegalArgumentException("moveColumn() - Index out of range");
		if (columnIndex != newIndex) {
			TableColumn from = tableColumns.get(columnIndex);
			TableColumn to = tableColumns.get(newIndex);
			// Moving visible column 0 to 2 with full list [A,B,C] removes A and reinserts it at
			// index 2, giving [B,C,A], the same order the visible list gets.
			int afrom = allTableColumns.indexOf(from);
			int ato = allTableColumns.indexOf(to);
			
			allTableColumns.removeElementAt(afrom);
			allTableColumns.insertElementAt(from, ato);
		}
		super.moveColumn(columnIndex, newIndex);
	}

}
