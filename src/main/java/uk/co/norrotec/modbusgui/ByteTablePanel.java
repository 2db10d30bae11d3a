/*
 * Shows a byte array as a hex grid of ten bytes per row, with a leading column giving the index of
 * each row's first byte. The inner Model maps each cell to an array index and reads and writes the
 * panel's data array directly; edits go through WCellEditor with this panel as verifier, and
 * verify parses through Model.fromString. Copy exports the whole array as a hex string and paste
 * replaces it. An optional compare array makes differing or unmatched bytes show in the error
 * colour.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.TransferHandler;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.util.Bytes;
import uk.co.norrotec.util.ValueException;

/**
 * Displays and edits a sequence of bytes.
 * Optionally can highlight bytes that differ from the bytes in another
 * sequence.
 */

public class ByteTablePanel extends JPanel implements TableVerifier {
    private final JTable table;
    private final Model model;
    private final StatusBar statusBar;
    /**
     * Bytes per row; the table has one more column for the row index.
     */
    private static final int COLUMNS = 10;
    private final boolean editable;
    /**
     * Replaced by setData, reset and setSize, and getData returns a clone, so callers get copies
     * rather than this array.
     */
    private byte[] data; // size is self manage (can be resized)
    /**
     * Stored as a clone or null; null turns off difference highlighting.
     */
    private byte[] compareData; // not self managed (remains same size)
    private final ValueEventSource listeners;

    public ByteTablePanel(String label, int size, boolean editable, 
        StatusBar statusBar, int rows) {
        this(label, size, editable, statusBar, rows, true);
    }

    public ByteTablePanel(String label, int size, boolean editable, 
        StatusBar statusBar, int rows, boolean showVertical) {
        Event.checkIsEventDispatchThread();
        this.editable = editable;
        this.statusBar = statusBar;
        listeners = new ValueEventSource();

        // Copy exports the whole array rather than the selection; paste needs an editable panel
        // and a string flavour.
        TransferHandler transferHandler = new TransferHandler("DataString") {
            @Override
            public boolean canImport(JComponent comp, DataFlavor[] flavors) {
                if (!editable)
                    return false;
                for (DataFlavor flavor : flavors)
                    if (flavor.equals(DataFlavor.stringFlavor))
                        return true;
                return false;
            }

            @Override
            public int getSourceActions(JComponent c) {
                return COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                return new StringSelection(Bytes.toHexString(data));
            }

            @Override
            public boolean importData(JComponent comp, Transferable t) {
                if (!editable)
                    return false;
                t.getTransferDataFlavors();
                try {
                    String s = (String)t.getTransferData(DataFlavor.stringFlavor);
                    try {
                        // A paste that parses replaces the whole array, possibly with a new
                        // length, then notifies listeners; a parse failure leaves data unchanged
                        // and shows an error.
                        byte[] newData = Bytes.fromHexString(s);
                        setData(newData);
                        listeners.fireValueChanged(ByteTablePanel.this);
                    }
                    catch (ValueException ex) {
                        statusBar.showError(
                            "Must be hex numbers in the range 00..ff");
                        return false;
                    }
                }
                catch (UnsupportedFlavorException ex) {
                    return false;
                }
                catch (IOException ex) {
                    return false;
                }
                statusBar.clear();
                return true;
            }
        };

        setTransferHandler(transferHandler);
        data = new byte[size];
        compareData = null;
        model = new Model();
        table = new WTable();
        table.setRowSelectionAllowed(false);
        table.setTransferHandler(transferHandler);
        // Maps Enter to selectNextColumn so entering a byte moves right instead of down.
        table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).
            put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), 
                "selectNextColumn");
        table.setModel(model);

        int width = setupColumns();
        // Adds the scrollbar's width so the always-shown vertical scrollbar does not squeeze the
        // byte columns.
        if (showVertical)
            width += new JScrollBar().getPreferredSize().width;
        setLayout(new BorderLayout());
        if (label != null)
            add(new JLabel(label + ":"), BorderLayout.NORTH);
        JScrollPane scrollPane =
            new JScrollPane(table, showVertical ? 
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS : 
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, 
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Height fits the requested rows plus a small border; e.g. 4 rows of height 16 give 3 + 64
        // = 67 pixels.
        scrollPane.setPreferredSize(new Dimension(
            width, 3 + rows * table.getRowHeight()));
        add(scrollPane, BorderLayout.CENTER);
    }

    @Override
    public String verify(String input, int row, int col, boolean trial) {
        Event.checkIsEventDispatchThread();
        if (trial) {
            statusBar.clear();
            return input;
        }
        try {
            String result = model.fromString(input, row, col);
            statusBar.clear();
            return result;
        }
        catch (ValueException e) {
            statusBar.showException(e);
            return null;
        }
    }

    private int setupColumns() {
        int colCount = model.getColumnCount();
        int width = 0;
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                Object value, boolean selected, boolean focus, int r, int c) {
                Component com = super.getTableCellRendererComponent(table,
                    value, selected, focus, r, c);
                // The index column and cells past the end of data are grey; e.g. with 25 bytes,
                // row 2 column 6 is index 25 and inactive. Other cells use the error colour where
                // isError reports a difference.
                com.setBackground(
                    c == 0 || r * 10 + c - 1 >= data.length ? 
                    Gui.COLOUR_BACKGROUND_INACTIVE : 
                    (model.isError(r, c) ? Gui.COLOUR_BACKGROUND_ERROR : 
                        Gui.COLOUR_BACKGROUND_NORMAL));
                ((JLabel)com).setHorizontalAlignment(
                    c == 0 ? JLabel.RIGHT : JLabel.CENTER);
                return com;
            }
        };

        for (int i = 0; i < colCount; i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            column.setCellRenderer(renderer);
            if (i == 0) {
                // The index column is sized for 6 characters and each byte column for 3; their sum
                // becomes the preferred width.
                int w = Gui.getTextWidth(6);
                column.setMaxWidth(w);
                column.setPreferredWidth(w);
                width += w;
            } else if (i != 0) {
                int w = Gui.getTextWidth(3);
                column.setMaxWidth(w);
                column.setPreferredWidth(w);
                width += w;
                // Only byte columns of an editable panel get an editor, and every one uses this
                // panel as verifier.
                if (editable) {
                    WCellEditor editor = new WCellEditor(listeners);
                    editor.setVerifier(this);
                    column.setCellEditor(editor);
                }
            }
        }
        return width;
    }

    public boolean stopEditing() {
        Event.checkIsEventDispatchThread();
        TableCellEditor editor = table.getCellEditor();
        // Commits any edit in progress, passing on the editor's answer; with nothing being edited
        // it returns true.
        return editor != null ? editor.stopCellEditing() : true;
    }

    private void modelChanged() {
        // Cancels an open edit before refreshing, so the editor's text is dropped rather than
        // applied to the new contents.
        TableCellEditor editor = table.getCellEditor();
        if (editor != null)
            editor.cancelCellEditing();
        model.fireTableDataChanged();
    }

    public byte[] getData() {
        return data.clone();
    }

    public void reset() {
        Event.checkIsEventDispatchThread();
        // Keeps the current length and sets every byte to zero.
        data = new byte[data.length];
        modelChanged();
    }

    public void setData(byte[] data) {
        Event.checkIsEventDispatchThread();
        this.data = data.clone();
        modelChanged();
    }

    public void setCompareData(byte[] compareData) {
        Event.checkIsEventDispatchThread();
        this.compareData = compareData == null ? null : compareData.clone();
        modelChanged();
    }

    public void setSize(int size) {
        Event.checkIsEventDispatchThread();
        // Keeps the leading bytes: growing pads with zeros and shrinking drops the tail; e.g.
        // going from 4 to 6 adds two 00 bytes.
        if (size != data.length) {
            byte[] newData = new byte[size];
            for (int i = 0; i < size && i < data.length; i++)
                newData[i] = data[i];
            data = newData;
            modelChanged();
        }
    }

    @Override
    public void setToolTipText(String text) {
        table.setToolTipText(text);
    }

    /**
     * Enables only the table, not the panel itself.
     */
    @Override
    public void setEnabled(boolean enabled) {
        table.setEnabled(enabled);
    }

    public void addValueListener(ValueListener listener) {
        listeners.addListener(listener);
    }

    public void removeValueListener(ValueListener listener) {
        listeners.removeListener(listener);
    }

    private class Model extends AbstractTableModel {
        @Override
        public int getColumnCount() {
            return COLUMNS + 1;
        }

        @Override
        public int getRowCount() {
            // Always at least one row; e.g. 25 bytes give 24 / 10 + 1 = 3 rows, and 10 bytes give
            // 1.
            return data.length == 0 ? 1 : (data.length - 1) / COLUMNS + 1;
        }

        @Override
        public String getValueAt(int r, int c) {
            // The row label is the index of the row's first byte, blank for row 0; row 2 shows 20.
            if (c == 0)
                return r == 0 ? "" : Integer.toString(r * COLUMNS);

            // Column c holds byte c - 1 of the row, so row 2 column 3 is index 22.
            int n = r * COLUMNS + c - 1;
            if (n >= data.length)
                return "";

            byte b = data[n];
            // Masking with 0xff shows negative bytes as 80..ff; e.g. -1 shows as ff.
            return String.format("%02x", (int)b & 0xff);
        }

        @Override
        public void setValueAt(Object value, int r, int c) {
            try {
                fromString((String)value, r, c);
            }
            catch (ValueException e) {
                // Wraps the checked ValueException because setValueAt cannot declare it.
                throw new IllegalStateException(e);
            }
            return;
        }

        String fromString(String value, int r, int c) throws ValueException {
            if (c == 0)
                return value;

            int n = r * COLUMNS + c - 1;
            try {
                // Accepts any hex text in 0..ff after trimming, e.g. " A " becomes 0a; negative
                // numbers fail the range check.
                int i = Integer.parseInt(value.trim(), 16);
                if (i < 0 || i > 0xff)
                    throw new NumberFormatException();
                // Stores the byte in data in place, without firing a table event.
                data[n] = (byte)i;
                return String.format("%02x", i);
            }
            catch (NumberFormatException e) {
                throw new ValueException(
                    "Value must be hex number in range 00..ff");
            }
        }

        @Override
        public String getColumnName(int c) {
            return c == 0 ? "" : Integer.toString(c - 1);
        }

        @Override
        public Class<?> getColumnClass(int c) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int r, int c) {
            if (c == 0)
                return false;
            // Only existing bytes of an editable panel can be edited; padding cells in the last
            // row stay read-only.
            return editable && (r * COLUMNS + c - 1 < data.length);
        }

        public boolean isError(int r, int c) {
            if (compareData == null)
                return false;
            if (c == 0)
                return false;
            int n = r * COLUMNS + c - 1;
            // Compares by index: e.g. with 12 data bytes and 10 compare bytes, index 11 is an
            // error and index 15 is not, because it is in neither array.
            if (n >= data.length && n >= compareData.length)
                return false;
            if (n >= data.length || n >= compareData.length)
                return true;

            return data[n] != compareData[n];
        }
    }
}
