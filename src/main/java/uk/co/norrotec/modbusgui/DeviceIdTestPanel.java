/*
 * Shows a read-only table that compares two DeviceId objects entry by entry, with one row for each
 * object id found in either of them. buildComparison merges the two id lists into the rows list.
 * The inner Model serves those rows to the JTable, and the custom renderer reads them again to
 * colour mismatches. rows is shared state: it must be built before the model is queried, and each
 * setter rebuilds it and then tells the table to reload.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.modbus.DeviceId;

public class DeviceIdTestPanel extends JPanel {
    private final JTable table;
    private final Model model;
    /**
     * Column indexes used alike by the model, the renderer and setupColumns; COLUMNS is their
     * count and must stay one past the last index.
     */
    private static final int
        COLUMN_ID = 0,
        COLUMN_NAME = 1,
        COLUMN_EXPECTED = 2,
        COLUMN_ACTUAL = 3,
        COLUMN_ERROR = 4,
        COLUMNS = 5;
    private DeviceId expectedDeviceId, actualDeviceId;
    /**
     * Rows in display order; buildComparison replaces the whole list rather than editing it in
     * place.
     */
    private ArrayList<Row> rows;

    public DeviceIdTestPanel(DeviceId expectedId, DeviceId actualId,
            String caption) {
        super();
        expectedDeviceId = expectedId;
        actualDeviceId = actualId;
        // Rows must exist before the model is attached, because the table asks the model for its
        // row count.
        buildComparison();
        model = new Model();
        table = new WTable();
        table.setModel(model);
        table.setRowSelectionAllowed(false);
        // Runs after setModel because the column model is built from the table model's columns;
        // called earlier, getColumn would find no columns.
        setupColumns();
        table.setPreferredScrollableViewportSize(new Dimension(350, 100));
        setLayout(new BorderLayout());
        if (caption != null)
            add(new JLabel(caption + ":"), BorderLayout.NORTH);
        // Horizontal scrolling is off, so the columns are squeezed to fit the panel width.
        add(new JScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER),
                BorderLayout.CENTER);
    }

    private void setupColumns() {
        // One renderer is shared by all columns; it centres the ID and Error cells and picks the
        // background from the Row at the row index it is given.
        WTableCellRenderer renderer = new WTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                Component comp;
                Row r;
                comp = super.getTableCellRendererComponent(table,
                        value, isSelected, hasFocus, row, column);
                assert((JLabel)comp == this);
                switch (column) {
                case COLUMN_ID:
                case COLUMN_ERROR:
                    setHorizontalAlignment(JLabel.CENTER);
                    break;
                default:
                    setHorizontalAlignment(JLabel.LEFT);
                    break;
                }
                r = rows.get(row);
                boolean invalid = false;
                // MISSING and EXTRA rows are shaded in every cell; a WRONG row shades only the
                // Actual Value and Error cells, leaving id, name and expected value plain.
                switch (r.error) {
                case MISSING:
                    invalid = true;
                    break;
                case EXTRA:
                    invalid = true;
                    break;
                case WRONG:
                    invalid = (column == COLUMN_ACTUAL ||
                            column == COLUMN_ERROR);
                    break;
                case NONE:
                    break;
                }
                // Background is set on every call because one renderer component paints many cells
                // and would otherwise keep the previous cell's colour.
                comp.setBackground(invalid ? Gui.COLOUR_BACKGROUND_ERROR :
                    Gui.COLOUR_BACKGROUND_NORMAL);
                return comp;
            }
        };
        // Only ID and Error get fixed widths of 4 and 6 characters; Name and the two value columns
        // share what is left.
        for (int column = 0; column < COLUMNS; column++) {
            TableColumn col; 
            col = table.getColumnModel().getColumn(column);
            col.setCellRenderer(renderer);
            switch (column) {
            case COLUMN_ERROR:
                col.setMaxWidth(Gui.getTextWidth(6));
                col.setPreferredWidth(Gui.getTextWidth(6));
                break;
            case COLUMN_ID:
                col.setMaxWidth(Gui.getTextWidth(4));
                col.setPreferredWidth(Gui.getTextWidth(4));
                break;
            }
        }
    }

    /**
     * Outcome for one id: NONE means equal values, MISSING means only in expected, EXTRA means
     * only in actual, and WRONG means in both with different values.
     */
    private enum Error {NONE, MISSING, EXTRA, WRONG};

    private static class Row  {
        final int id;
        final String name;
        final String expectedValue;
        final String actualValue;
        final Error error;
        public Row(int id0, String name0, String expected0, String actual0,
                Error error0) {
            id = id0;
            name = name0;
            expectedValue = expected0;
            actualValue = actual0;
            error = error0;
        }
    }

    /**
     * Walks the two id lists like a sorted merge, so ids pair up only when both lists ascend. For
     * expected [1,2,4] and actual [2,3,4]: 1<2 gives a MISSING row for 1, then 2 matches, 3<4
     * gives an EXTRA row for 3, and 4 matches. For matched ids, the two values decide NONE or
     * WRONG.
     */
    private void buildComparison() {
        rows = new ArrayList<Row>();
        // Stands in for a list that has run out; because it is larger than the other list's ids,
        // the else-if branches drain whatever remains in that list.
        final int SENTINEL = 1000;
        ArrayList<Integer> expectedIds, actualIds;
        expectedIds = expectedDeviceId.getIds();
        actualIds = actualDeviceId.getIds();
        int expectedIx = 0, actualIx = 0;
        while (expectedIx < expectedIds.size() ||
                actualIx < actualIds.size()) {
            int expectedId, actualId;
            expectedId = (expectedIx < expectedIds.size() ?
                    expectedIds.get(expectedIx) : SENTINEL);
            actualId = (actualIx < actualIds.size() ?
                    actualIds.get(actualIx) : SENTINEL);
            assert(expectedId != SENTINEL || actualId != SENTINEL) :
                expectedId + " " + actualId;
            // The two ids can never both be SENTINEL here, since the loop stops once both lists
            // are used up.
            if (expectedId == actualId) {
                rows.add(new Row(expectedId,
                        expectedDeviceId.getName(expectedId),
                        expectedDeviceId.get(expectedId),
                        actualDeviceId.get(actualId),
                        (expectedDeviceId.get(expectedId).equals(
                                actualDeviceId.get(actualId))) ? Error.NONE :
                                    Error.WRONG));
                expectedIx++;
                actualIx++;
            } else if (expectedId < actualId) {
                assert(expectedId != SENTINEL);
                rows.add(new Row(expectedId, expectedDeviceId.getName(
                        expectedId), expectedDeviceId.get(expectedId), "",
                        Error.MISSING));
                expectedIx++;
            } else {
                assert(actualId != SENTINEL);
                rows.add(new Row(actualId, actualDeviceId.getName(
                        actualId), "", actualDeviceId.get(actualId),
                        Error.EXTRA));
                actualIx++;
            }
        }
    }

    /**
     * Replaces the actual side and rebuilds rows before firing the change, so the table reloads
     * from the new list.
     */
    void setActualDeviceId(DeviceId actualId) {
        actualDeviceId = actualId;
        buildComparison();
        model.fireTableDataChanged();
    }

    /**
     * Same order as setActualDeviceId: rebuild first, then notify.
     */
    void setExpectedDeviceId(DeviceId expectedId) {
        expectedDeviceId = expectedId;
        buildComparison();
        model.fireTableDataChanged();
    }

    /**
     * Formats an id as at least two lowercase hex digits, so 10 gives "0a" and 300 gives "12c"; a
     * negative id shows as blank.
     */
    public String idToString(int id) {
        if (id < 0)
            return "";
        return String.format("%02x", id);
    }

    /**
     * Read-only model over rows; every column is text, and setValueAt throws, which matches
     * isCellEditable returning false.
     */
    class Model extends AbstractTableModel {
        public int getColumnCount() {
            return COLUMNS;
        }
        public int getRowCount() {
            return rows.size();
        }
        public String getValueAt(int row, int column) {
            Row r;
            r = rows.get(row);
            switch (column) {
            case COLUMN_ID:
                return idToString(r.id);
            case COLUMN_NAME:
                return r.name;
            case COLUMN_EXPECTED:
                return r.expectedValue;
            case COLUMN_ACTUAL:
                return r.actualValue;
            case COLUMN_ERROR:
                // A NONE row falls through to the final empty string, so a matching row shows a
                // blank Error cell.
                switch (r.error) {
                case NONE:
                    break;
                case MISSING:
                    return "Missing";
                case EXTRA:
                    return "Extra";
                case WRONG:
                    return "Wrong";
                }
                break;
            }
            return "";
        }
        public void setValueAt(Object value, int row, int column) {
            throw new IllegalStateException();
        }
        public String getColumnName(int col) {
            switch (col) {
            case COLUMN_ID:
                return "ID";
            case COLUMN_NAME:
                return "Name";
            case COLUMN_EXPECTED:
                return "Expected Value";
            case COLUMN_ACTUAL:
                return "Actual Value";
            case COLUMN_ERROR:
                return "Error";
            }
            return "";
        }
        public Class getColumnClass(int column) {
            return String.class;
        }
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }

}
