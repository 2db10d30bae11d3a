/*
 * Abstract table model for ranges of Modbus values: column 0 shows addresses, column 1 shows the
 * value (the expected value in tester mode), and column 2, present only in tester mode, shows the
 * actual value. When the editable flag is set, only column 1 accepts edits; subclasses supply the
 * rows, the error flags and the string conversion.
 */
package uk.co.norrotec.modbusgui;

import javax.swing.table.AbstractTableModel;

import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.util.ValueException;

/** Table model for displaying ranges of modbus values */
public abstract class CommandTableModel extends AbstractTableModel {

	private final boolean editable;
	protected final boolean isTester;

	/**
	 * Instantiate new table model
	 */
	public CommandTableModel(boolean editable, boolean isTester) {
		this.editable = editable;
		this.isTester = isTester;
	}

	@Override
	public int getColumnCount() {
		return isTester ? 3 : 2;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case 0:
			return "Address";
		case 1:
			return isTester
					? "Expected"
					: "Value";
		case 2:
			return "Actual";
		default:
			return "";
		}
	}

	/**
	 * In tester mode the Expected and Actual columns share the wider of their two heading widths,
	 * so both get the same width.
	 */
	public int getColumnWidth(int column) {
		if (column == 0 || !isTester) {
			return Gui.getTextWidth(getColumnName(column));
		}
		return Math.max(Gui.getTextWidth(getColumnName(1)),
				Gui.getTextWidth(getColumnName(2)));
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return editable && columnIndex == 1;
	}

	/** Return true if cell has error */
	public abstract boolean isError(int row, int col);

	/** Convert string to value */
	public abstract String fromString(String s, int row, int col)
			throws ValueException;
}
