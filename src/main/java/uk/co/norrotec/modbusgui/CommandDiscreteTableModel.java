/*
 * Table model with one row per discrete address. Column 0 shows base plus row. In tester mode,
 * column 1 holds the expected value and column 2 holds the actual value, which is flagged when it
 * differs. Edits are parsed as binary 0 or 1 into the matching array. Most methods require the
 * event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.util.ValueException;

/**
 * Table model for displaying discrete input values.
 */
@SuppressWarnings("serial")
public class CommandDiscreteTableModel extends CommandTableModel {

	private byte[] data;
	private byte[] expectedData;
	private int base;
	private int size;

	/**
	 * Create a <code>CommandDiscreteTableModel</code>.
	 * 
	 * @param base
	 *            initial base address
	 * @param size
	 *            nominal size of data array
	 * @param tester
	 *            <code>true</code> for tester product
	 * @param withExpected
	 *            <code>true</code> to allow expected values
	 */
	public CommandDiscreteTableModel(int base, int size, boolean tester, boolean withExpected) {
		super(tester, withExpected);
		this.base = base;
		this.size = size;
		data = new byte[size];
		// Expected values exist only when withExpected is true. Tester paths read expectedData, so
		// tester use needs withExpected.
		if (withExpected) {
			expectedData = new byte[size];
		}
	}

	@Override
	public int getRowCount() {
		Event.checkIsEventDispatchThread();
		if (isTester) {
			// For example, with 8 actual and 10 expected values there are 10 rows, and missing
			// cells show blank.
			return Math.max(data.length, expectedData.length);
		}
		return data.length;
	}

	@Override
	public String getValueAt(int row, int col) {
		Event.checkIsEventDispatchThread();
		if (col == 0) {
			int address = base + row;
			return "" + address;
		}
		if (isTester && col == 1) {
			return (row >= expectedData.length) ? "" : "" + expectedData[row];
		}
		return (row >= data.length) ? "" : "" + data[row];
	}

	@Override
	public int getColumnWidth(int col) {
		int width = super.getColumnWidth(col);
		int w = Gui.getTextWidth(col == 0 ? 6 : 2);
		if (width < w) {
			width = w;
		}
		return width;
	}

	@Override
	public String fromString(String s, int row, int col) throws ValueException {
		Event.checkIsEventDispatchThread();
		if (col == 0) {
			return s;
		}
		int i;
		try {
			// Parsed in radix 2, so "0" and "1" pass. "10" parses to 2 and is rejected, and "2"
			// fails to parse; both get the same message.
			i = Integer.parseInt(s.trim(), 2);
			if (i != 0x0000 && i != 0x0001) {
				throw new ValueException("0 or 1 required");
			}
			// In tester mode column 1 edits the expected values; every other column edits the
			// actual data.
			if (!isTester || col != 1) {
				data[row] = (byte) i;
			}
			else {
				expectedData[row] = (byte) i;
			}
		}
		catch (NumberFormatException e1) {
			throw new ValueException("0 or 1 required");
		}
		// Returns the normalized text, for example "001" becomes "1".
		return (i == 0) ? "0" : "1";
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		try {
			fromString((String) value, row, col);
		}
		catch (ValueException e) {
			// Invalid text becomes an unchecked exception here, so callers must validate through
			// fromString first.
			throw new IllegalStateException(e);
		}
	}

	public byte[] getData() {
		// Returns a copy of the data, while getExpectedData returns the live array.
		return data.clone();
	}

	public byte[] getExpectedData() {
		return expectedData;
	}

	public void reset() {
		data = new byte[data.length];
	}

	public void resetExpected() {
		assert (isTester);
		// Sized to the data length, not the previous expected length.
		expectedData = new byte[data.length];
	}

	public void setBase(int address) {
		Event.checkIsEventDispatchThread();
		base = address;
		fireTableDataChanged();
	}

	public void setSize(int newSize) {
		Event.checkIsEventDispatchThread();
		// Keeps the overlapping prefix and zero-fills the rest. For example, resizing 8 to 4 keeps
		// the first 4 values, and resizing 4 to 8 adds 4 zeros.
		if (newSize != data.length) {
			byte[] newData = new byte[newSize];
			for (int i = 0; i < newSize && i < data.length; i++) {
				newData[i] = data[i];
			}
			data = newData;
			if (isTester) {
				byte[] newExpectedData = new byte[newSize];
				for (int i = 0; i < newSize && i < expectedData.length; i++) {
					newExpectedData[i] = expectedData[i];
				}
				expectedData = newExpectedData;
			}
			fireTableDataChanged();
		}
	}

	public void setData(byte[] newData) {
		Event.checkIsEventDispatchThread();
		// Replaces the array itself; the row count follows the new length.
		data = newData;
		fireTableDataChanged();
	}

	public void setExpectedData(byte[] newData) {
		if (!isTester) {
			throw new IllegalStateException("Not tester");
		}
		Event.checkIsEventDispatchThread();
		expectedData = newData;
		fireTableDataChanged();
	}

	@Override
	public boolean isError(int row, int col) {
		if (!isTester || col != 2) {
			return false;
		}
		// A row beyond both arrays is blank, not an error; a row present in only one array is an
		// error.
		if (row >= data.length && row >= expectedData.length) {
			return false;
		}
		if (row >= data.length || row >= expectedData.length) {
			return true;
		}
		return data[row] != expectedData[row];
	}
}
