/*
 * Shows a CommandTableModel in a scrolling table under an optional label, colouring the cells the
 * model reports as errors. Every column except the first gets its own WCellEditor; all of them
 * share the panel's ValueEventSource and use this panel as their verifier. verify turns typed text
 * into model values with model.fromString and reports failures on the shared status bar. A caller
 * can use stopEditing or cancelEditing to commit or drop a pending cell edit.
 */
package uk.co.norrotec.modbusgui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.ValueEventSource;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.util.ValueException;

public class CommandValuePanel extends JPanel implements TableVerifier {
	private final JTable table;
	private final CommandTableModel model;
	private final StatusBar statusBar;
	private final JLabel label;
	private final ValueEventSource listeners;

	public CommandValuePanel(String title, final CommandTableModel model,
			StatusBar status, boolean editable, int rows) {
		this.model = model;
		statusBar = status;
		listeners = new ValueEventSource();
		table = new WTable();
		table.setRowSelectionAllowed(false);
		table.setModel(model);
		int totalWidth = 0;
		int columns = model.getColumnCount();
		// One renderer serves every column, so it sets either the error or the normal background
		// on each call rather than only on error cells.
		WTableCellRenderer renderer = new WTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean selected, boolean focus, int row,
					int column) {
				Component component = super.getTableCellRendererComponent(
						table, value, selected, focus, row, column);
				component
						.setBackground(model.isError(row, column) ? Gui.COLOUR_BACKGROUND_ERROR
								: Gui.COLOUR_BACKGROUND_NORMAL);
				return component;
			}
		};
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// The preferred widths are summed as they are set so the viewport can be sized to fit all
		// columns.
		for (int column = 0; column < columns; column++) {
			// Specify individual cell width
			int width = model.getColumnWidth(column);
			totalWidth += width;
			TableColumn col = table.getColumnModel().getColumn(column);
			col.setPreferredWidth(width);
			// Shared renderer that highlights cells in error
			col.setCellRenderer(renderer);
			if (column != 0) { // First column gets no editor
				WCellEditor editor = new WCellEditor(listeners);
				editor.setVerifier(this);
				col.setCellEditor(editor);
			}
		}
		// For example, three columns of 60 pixels with rows 4 and a 16-pixel row height give a 180
		// by 64 viewport.
		table.setPreferredScrollableViewportSize(new Dimension(totalWidth, rows
				* table.getRowHeight()));
		setLayout(new BorderLayout());
		if (title != null) {
			label = new JLabel(title + ":");
			add(label, BorderLayout.NORTH);
			label.setLabelFor(table);
		}
		else {
			label = null;
		}
		add(new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
	}

	/**
	 * Only the label and table are switched, and JPanel's own enabled state is left unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (label != null) {
			label.setEnabled(enabled);
		}
		table.setEnabled(enabled);
	}

	public void setMnemonic(int mnemonic) {
		if (label != null) {
			label.setDisplayedMnemonic(mnemonic);
		}
	}

	public void setMnemonic(int mnemonic, int index) {
		if (label != null) {
			label.setDisplayedMnemonic(mnemonic);
			label.setDisplayedMnemonicIndex(index);
		}
	}

	@Override
	public String verify(String text, int row, int column, boolean endEdit) {
		if (endEdit) {
			statusBar.clear();
			return text;
		}
		try {
			String nt = model.fromString(text, row, column);
			statusBar.clear();
			return nt;
		} catch (ValueException ex) {
			statusBar.showException(ex);
			return null;
		}
	}

	/**
	 * Returns true when no cell is being edited, and otherwise returns the editor's answer, so
	 * false means the pending edit was not accepted.
	 */
	public boolean stopEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			return editor.stopCellEditing();
		}
		else {
			return true;
		}
	}

	public void cancelEditing() {
		TableCellEditor editor = table.getCellEditor();
		if (editor != null) {
			editor.cancelCellEditing();
		}
	}

	public void addValueListener(ValueListener listener) {
		listeners.addListener(listener);
	}

	public void removeValueListener(ValueListener listener) {
		listeners.removeListener(listener);
	}
}
