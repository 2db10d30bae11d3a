/*
 * Displays a list of Modbus-style registers in a Swing table, with columns for address, name,
 * value, unit, type, radix, offset, scale and writability, and keeps that table in step with
 * shared state. One list of column descriptors feeds both the column model and the table model,
 * which reads and writes Register fields through Registers. Row selection is mirrored both ways
 * with the shared selected-register Variable, and column visibility follows BooleanSettings
 * variables that the column sub-menu also toggles. Typed value, offset and scale edits pass
 * through verify before setValueAt commits them, and the popup menu opens only after any edit in
 * progress has been stopped.
 */
package uk.co.norrotec.modbusgui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.event.ValueEvent;
import uk.co.norrotec.event.ValueListener;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.gui.StatusBar;
import uk.co.norrotec.gui.TableVerifier;
import uk.co.norrotec.gui.WCellEditor;
import uk.co.norrotec.gui.WTable;
import uk.co.norrotec.gui.WTableCellRenderer;
import uk.co.norrotec.gui.WTableColumnModel;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.util.Variable;

/**
 * A table of registers providing name, value, type etc. It also
 * provides popup menu for some register functions.
 *
 */
public class RegisterTable implements TableVerifier {
  private final JTable table;
  private final ArrayList <Column> columns;
  private Column typeColumn;
  private final WTableColumnModel columnModel;
  private final Registers registers;
  private final StatusBar statusBar;
  private final RegisterTableModel model;
  private final JPopupMenu popupMenu;
  private final Variable <Register> selectedRegister;
  private final JScrollPane scrollPane;
  
  /**
   * Constructs the table.
   *
   * @param   frontend            source of backend state changes
   * @param   statusBar           the status bar for error messages
   * @param   registers           the registers to display
   * @param   columnVisibleSettings column visibility Booleans
   * @param   popupMenu           the menu to pop up on a right-click
   */
  public RegisterTable(final Frontend frontend, final StatusBar statusBar,
    final Registers registers,
    final BooleanSettings columnVisibleSettings,
    final JPopupMenu popupMenu) {
    Event.checkIsEventDispatchThread();
    this.statusBar = statusBar;
    this.registers = registers;
    this.popupMenu = popupMenu;
    // Must be assigned before buildColumns runs, because each Column constructor registers its
    // visibility variable here and buildColumnModel then looks those variables up by tag.
    this.columnVisibleSettings = columnVisibleSettings;
    selectedRegister = registers.getSelectedRegister();
    model = new RegisterTableModel(registers);
    columns = buildColumns();
    columnModel = buildColumnModel();
    table = new WTable(model, columnModel);
    table.setPreferredScrollableViewportSize(new Dimension(650, 400));
    scrollPane = new JScrollPane(table);
    table.getSelectionModel().addListSelectionListener(
      new ListSelectionListener() {
        public void valueChanged(final ListSelectionEvent event) {
          // Ignores intermediate events while a drag or keyboard selection is still adjusting, so
          // the shared variable only sees the settled row.
          if (event.getValueIsAdjusting()) return;
          final int selectedRow = table.getSelectedRow();
          // No selected row (-1) publishes null, so listeners of the shared variable see that
          // nothing is selected.
          final Register register = selectedRow < 0 ?
            null : registers.getRegisterAt(selectedRow);
          selectedRegister.setValue(register);
        }
      }
    );
    selectedRegister.addValueListener(new ValueListener() {
      public void valueChanged(final ValueEvent event) {
        final Register register = selectedRegister.getValue();
        final int selectedRegisterIndex =
          register == null ? -1 : registers.getIndex(register);
        // The two listeners feed each other: a table selection sets the variable, and a variable
        // change sets the table selection. This check ends that loop once the table already shows
        // the right row, and it also handles a register chosen elsewhere.
        if (selectedRegisterIndex != table.getSelectedRow()) {
          if (selectedRegisterIndex < 0)
            table.getSelectionModel().clearSelection();
          else {
            table.getSelectionModel().setSelectionInterval(
              selectedRegisterIndex, selectedRegisterIndex);
            // Scrolls the newly selected row into view when the selection came from outside the
            // table.
            table.scrollRectToVisible(
              table.getCellRect(selectedRegisterIndex, 0, true));
          }
        }
      }
    });
    
    final MouseAdapter popupListener = new MouseAdapter() {
      @Override
      public void mousePressed(final MouseEvent event) {maybeShowPopup(event);}
      @Override
      public void mouseReleased(final MouseEvent event) {maybeShowPopup(event);}
      private void maybeShowPopup(final MouseEvent event) {
        if (! event.isPopupTrigger()) return;
        // A rejected edit (verify returned an error) keeps the editor open and suppresses the
        // popup, so menu actions never act on a half-edited cell.
        if (! stopEditing()) return;
        final Point point = event.getPoint();
        final int row = table.rowAtPoint(point);
        final int column = table.columnAtPoint(point);
        if (row >= 0  &&  column >= 0) {
          final int modelColumn =
            table.convertColumnIndexToModel(column);
          // Right-clicking an unselected row replaces the selection with that row, while
          // right-clicking inside an existing multi-row selection keeps it, so menu actions apply
          // to all selected rows.
          if (! table.isRowSelected(row)) {
            table.clearSelection();
            table.addRowSelectionInterval(row, row);
            table.addColumnSelectionInterval(column, column);
          }
        }
        // Shown even when the click hit no row, for example below the last row.
        popupMenu.show(table, point.x, point.y);
      }
    };
    // Also attached to the scroll pane, so clicks in the empty viewport area below the rows can
    // open the menu too.
    scrollPane.addMouseListener(popupListener);
    table.addMouseListener(popupListener);

    // Keyboard route to the same menu: it opens at the left edge of the selected row, or of row 0
    // when nothing is selected.
    final AbstractAction popupAction = new AbstractAction() {
      public void actionPerformed(final ActionEvent event) {
        int row = table.getSelectedRow();
        if (row < 0) row = 0;
        final Point location = table.getCellRect(row, 0, true).getLocation();
        popupMenu.show(table, location.x, location.y);
      }
    };
    Gui.addShortCut(table, "popup", KeyEvent.VK_F10,  InputEvent.SHIFT_MASK,
      popupAction);
    Gui.addShortCut(table, "popup", KeyEvent.VK_CONTEXT_MENU, 0, popupAction);
    
    frontend.addBackendStateListener(new BackendState.Listener() {
      public void stateChanged(final BackendState state) {
        // Register types can only be changed while the backend is stopped; this flag is what
        // isCellEditable returns for the type column.
        typeColumn.editable = state.isStopped;
      }
    });
  } // RegisterTable()
  
  
  /**
   * Returns the table.
   *
   * @return the table
   */
  public JComponent getComponent() {return scrollPane;}
  
  private final BooleanSettings columnVisibleSettings;
  /**
   * Parallel to typeLabels and typeTooltips by index: getValueAt maps a type to its label and
   * setValueAt maps a label back to a type, so any new type needs an entry at the same index in
   * all three arrays.
   */
  private Numeric.Type[] types = {
    Numeric.Type.int1,
    Numeric.Type.int8,
    Numeric.Type.int16,
    Numeric.Type.int32,
    Numeric.Type.int64,
    Numeric.Type.float32,
    Numeric.Type.float64,
  };
  private String[] typeLabels = {
    "Discrete",
    "Int 8",
    "Int 16",
    "Int 32",
    "Int 64",
    "Float 32",
    "Float 64",
  };
  private String[] typeTooltips = {
    "Coil/Discrete-Input",
    "Integer 8-bit",
    "Integer 16-bit",
    "Integer 32-bit",
    "Integer 64-bit",
    "Floating-point 32-bit",
    "Floating-point 64-bit",
  };
   
  /**
   * Describes one column: its model id, settings tag, header text, menu mnemonic, cell class, and
   * editability and initial visibility flags, plus the Swing TableColumn built from them.
   */
  private class Column {
    /**
     * Constructor.
     */
    Column(
      final int id,
      final String tag,
      final String name,
      final int mnemonic,
      final int width,
      final int alignment,
      final TableCellEditor cellEditor,
      final Class columnClass,
      final boolean editable,
      final boolean visible
    ) {
      this.id = id;
      this.tag = tag;
      this.name = name;
      this.mnemonic = mnemonic;
      this.columnClass = columnClass;
      this.editable = editable;
      this.visible = visible;
      // The TableColumn's model index equals id, so the view column maps to the model entry with
      // the same id.
      tableColumn = new TableColumn(id);
      tableColumn.setHeaderValue(name);
      // Width is given in characters and converted to pixels through the current font.
      tableColumn.setPreferredWidth(Gui.getTextWidth(width));
      if (columnClass == String.class)
        tableColumn.setCellRenderer(new WTableCellRenderer());
      // setAlignment casts the column renderer to JLabel, so a non-left alignment relies on the
      // String renderer installed just above.
      if (alignment != SwingConstants.LEFT)
        setAlignment(tableColumn, alignment);
      if (cellEditor != null) tableColumn.setCellEditor(cellEditor);
      // Registers a visibility variable under the tag, with this column's default visibility,
      // before buildColumnModel and buildColumnMenu look it up.
      columnVisibleSettings.addVariable(tag, visible);
    }
    
    final int id;
    final String tag;
    final String name;
    final int mnemonic;
    final Class columnClass;
    /**
     * Not final because the backend state listener toggles it for the type column.
     */
    boolean editable;
    /**
     * Only the initial state; later visibility is driven by the settings variable for this tag.
     */
    boolean visible;
    TableColumn tableColumn;
  } // RegisterTable.Column
  
  /**
   * Model column ids. They must match the order in which buildColumns adds columns, because
   * getColumn indexes the list by model column while getValueAt and setValueAt switch on id, and
   * isCellEditable compares the raw column index with these constants.
   */
  private static final int ADDRESS_COL = 0;
  private static final int NAME_COL = 1;
  private static final int VALUE_COL = 2;
  private static final int UNIT_COL = 3;
  private static final int TYPE_COL = 4;
  private static final int RADIX_COL = 5;
  private static final int OFFSET_COL = 6;
  private static final int SCALE_COL = 7;
  private static final int WRITE_COL = 8;
  
  private ArrayList <Column> buildColumns() {
    final ArrayList <Column> temp = new ArrayList <Column>();
    temp.add(new Column(
      ADDRESS_COL, "address", "Address", KeyEvent.VK_A, 10,
      SwingConstants.RIGHT, null, String.class, false, true));
    temp.add(
      new Column(
        NAME_COL, "name", "Name", KeyEvent.VK_N, 20,
          SwingConstants.LEFT, null, String.class, true, true));
    // A single editor instance is shared by the value, offset and scale columns; its verifier is
    // this table, and verify tells the columns apart by the column index it receives.
    final WCellEditor editor = new WCellEditor(null);
    editor.setVerifier(this);
    temp.add(
      new Column(
        VALUE_COL, "value", "Value", KeyEvent.VK_V, 17,
          SwingConstants.RIGHT, editor, String.class, true, true));
    temp.add(
      new Column(
        UNIT_COL, "unit", "Unit", KeyEvent.VK_U, 10,
          SwingConstants.LEFT, null, String.class, true, false));
    // The combo lists typeLabels, so the edited cell value is a label that setValueAt translates
    // back to a type.
    final JComboBox typeCombo = new JComboBox(typeLabels);
    Gui.setToolTipText(typeCombo, typeTooltips);
    // Kept in a field as well as the list, so the backend state listener can change its editable
    // flag.
    typeColumn = new Column(
        TYPE_COL, "type", "Type", KeyEvent.VK_T, 10,
          SwingConstants.CENTER, new DefaultCellEditor(typeCombo),
          String.class, true, true);
    temp.add(typeColumn);
    temp.add(
      new Column(
        RADIX_COL, "radix", "Radix", KeyEvent.VK_R, 6,
          SwingConstants.CENTER,
          new DefaultCellEditor(
            (JComboBox) new RadixSelector(true).getComponent()),
          String.class, true, true));
    temp.add(
      new Column(
          OFFSET_COL, "offset", "Offset", KeyEvent.VK_O, 17,
            SwingConstants.RIGHT, editor, String.class, true, false));
    temp.add(
      new Column(
          SCALE_COL, "scale", "Scale", KeyEvent.VK_S, 17,
            SwingConstants.RIGHT, editor, String.class, true, false));
    temp.add(
      new Column(
        WRITE_COL, "writable", "Write", KeyEvent.VK_W, 5,
          SwingConstants.LEFT, null, Boolean.class, true, true));
    return temp;
  } // RegisterTable.buildColumns()
  
  /**
   * Adds each column with its initial visibility, then subscribes to the column's settings
   * variable so later changes, such as from the column sub-menu, show or hide it.
   */
  private WTableColumnModel buildColumnModel() {
    final WTableColumnModel columnModel = new WTableColumnModel();
    for (final Column c: columns) {
      columnModel.addColumn(c.tableColumn);
      columnModel.setColumnVisible(c.tableColumn, c.visible);
      final Variable visibleVariable =
        columnVisibleSettings.getVariable(c.tag);
      visibleVariable.addValueListener(new ValueListener() {
        public void valueChanged(final ValueEvent event) {
          columnModel.setColumnVisible(
            c.tableColumn, (Boolean) visibleVariable.getValue());
        }
      });
    }
    return columnModel;
  } // RegisterTable.buildColumnModel()
  
  /**
   * Adapts Registers to the table: list events from Registers become table events, and the cell
   * accessors read and write register fields by column id.
   */
  private class RegisterTableModel extends AbstractTableModel {
    final Registers registers;
    public RegisterTableModel(final Registers registers) {
      this.registers = registers;
      registers.addListListener(
        new ListDataListener() {
          public void intervalAdded(final ListDataEvent event) {
            fireTableRowsInserted(event.getIndex0(), event.getIndex1());
          }
          
          public void intervalRemoved(final ListDataEvent event) {
            fireTableRowsDeleted(event.getIndex0(), event.getIndex1());
          }
          
          public void contentsChanged(final ListDataEvent event) {
            final int index0 = event.getIndex0();
            final int index1 = event.getIndex1();
            // Events with both indices negative are ignored. (-1, 0) is treated as a whole-list
            // change and refreshes everything, while a range such as (3, 5) refreshes rows 3 to 5
            // only.
            if (index0 >= 0  ||  index1 >= 0) {
              if (index0 < 0  &&  index1 == 0)
                fireTableDataChanged();
                else fireTableRowsUpdated(index0, index1);
            }
          }
        });
    }
    
    public int getColumnCount() {return columns.size();}
    private Column getColumn(final int col) {return columns.get(col);}
    
    @Override
    public String getColumnName(final int col) {
      return getColumn(col).name;
    }
    
    @Override
    public Class getColumnClass(final int col) {
      return getColumn(col).columnClass;
    }
    
    public int getRowCount() {
      Event.checkIsEventDispatchThread();
      return registers.getSize();
    }
    
    public Object getValueAt(final int row, final int col) {
      Event.checkIsEventDispatchThread();
      final Column column = getColumn(col);
      final Register register = registers.getRegisterAt(row);
      assert register != null: "row " + row;
      switch (column.id) {
        case ADDRESS_COL: return Integer.toString(register.getAddress());
        case NAME_COL: return register.getName();
        case VALUE_COL:
          final int valueRadix = register.getRadix();
          final Numeric.Value value = register.getValue();
          // At radix 10 or 0 the value is shown with offset and scale applied, with the last
          // argument true only for 10. At any other radix, for example 16, the raw value is shown
          // in that radix and offset and scale are not used.
          return (valueRadix == 10  ||  valueRadix == 0) ?
            value.toString(
              register.getOffset(), register.getScale(), valueRadix == 10) :
            value.toString(valueRadix);
        case UNIT_COL: return register.getUnit();
        case TYPE_COL:
          final Numeric.Type type = register.getType();
          // Linear search over the parallel arrays; a type with no entry shows as an empty string.
          for (int index = 0; index < types.length; ++ index) {
            if (types[index].equals(type)) return typeLabels[index];
          }
          return "";
        case RADIX_COL:
          return RadixSelector.convertRadix(register.getRadix());
        case OFFSET_COL: return Double.toString(register.getOffset());
        case SCALE_COL: return Double.toString(register.getScale());
        case WRITE_COL: return register.getWritable();
        default: return "";
      } // switch
    } // getValueAt()
    
    @Override
    public void setValueAt(
      final Object value, final int row, final int col) {
      Event.checkIsEventDispatchThread();
      final Column column = getColumn(col);
      final Register register = registers.getRegisterAt(row);
      assert register != null: "row " + row;
      // Any failure during the cast, parse or setter call, such as a non-numeric offset, is caught
      // and shown on the status bar, and the register keeps its old value. Success clears the
      // previous message.
      try {
        switch (column.id) {
          case NAME_COL: register.setName((String) value); break;
          case VALUE_COL: register.fromString((String) value); break;
          case UNIT_COL: register.setUnit((String) value); break;
          case TYPE_COL:
            final String label = (String) value;
            // A label that matches no entry leaves the type unchanged.
            for (int index = 0; index < typeLabels.length; ++ index) {
              if (typeLabels[index].equals(label)) {
                register.setType(types[index]);
                break;
              }
            }
            break;
          
          case RADIX_COL:
            register.setRadix(
              RadixSelector.convertRadix((String) value));
            break;
          case OFFSET_COL:
            register.setOffset(Double.parseDouble(((String) value).trim()));
            break;
          case SCALE_COL:
            register.setScale(Double.parseDouble(((String) value).trim()));
            break;
          
          case WRITE_COL: register.setWritable((Boolean) value); break;
        } // switch
        statusBar.clear("R4");
      }
      catch (final Exception e) {statusBar.showException(e);}
    } // setValueAt()
    
    @Override
    public boolean isCellEditable(final int row, final int col) {
      // Radix can only be chosen for integer types wider than one bit; floats and the int1
      // discrete type have no radix choice.
      if (col == RADIX_COL) {
        final Register register = registers.getRegisterAt(row);
        assert register != null: "row " + row;
        final Numeric.Type type = register.getType();
        return ! type.isFloat()  &&  type != Numeric.Type.int1;
      }
      else if (col == OFFSET_COL  ||  col == SCALE_COL) {
        // Offset and scale can only be edited at radix 10 or 0, the same radices for which
        // getValueAt applies them to the displayed value.
        final int radix = registers.
          getRegisterAt(row).getRadix();
        return radix == 10  ||  radix == 0;
      }
      else return getColumn(col).editable;
    }
  } // class RegisterTableModel
  
  /**
   * Called when a text value (name, value, etc) in the table has been
   * entered or when editing is cancelled.
   *
   * Implements
   * {@link uk.co.norrotec.gui.TableVerifier#verify verify}.
   *
   */
  public String verify(
      final String text, final int row, final int column, final boolean cancel) {
    // Cancelling returns the text unchanged and clears any error left by an earlier failed entry.
    if (cancel) { // editing cancelled - keep the old value
      statusBar.clear("R1");
      return text;
    }
    try {
      // value entered
      final Register register = registers.getRegisterAt(row);
      // The column arrives as a view index; converting it keeps the switch correct after columns
      // are reordered or hidden.
      switch (table.convertColumnIndexToModel(column)) {
        case VALUE_COL:
          // Parses into the register immediately and returns the register's own formatted string,
          // so the cell shows the normalised value rather than what was typed.
          register.fromString(text);
          statusBar.clear("R2");
          return register.getValueString();
          
        case OFFSET_COL:
        case SCALE_COL:
          // Used for scale as well as offset. This only checks and normalises the text, for
          // example " 2.50 " becomes "2.5"; setValueAt stores the number later.
          final double dOffset;
          try {
            dOffset = Double.parseDouble(text.trim());
          }
          catch (final NumberFormatException e) {
            statusBar.showError("Number required");
            // Null is returned after every reported error here and below, while non-null text is
            // the accepted cell value.
            return null;
          }
          statusBar.clear("R3");
          return Double.toString(dOffset);
      }
    }
    catch (final ValueException e) {
      statusBar.showException(e);
      return null;
    }
    // Columns with no check here, such as name and unit, accept their text unchanged.
    return text;
  } // RegisterTable.verify()
  
  /**
   * Stops editing of any table cell in progress. Generally called just before
   * an operation which requires the current cell value.
   *
   * @return   true if the edit is now complete, false otherwise
   */
  public boolean stopEditing() {
    final TableCellEditor cellEditor = table.getCellEditor();
    // Returns false when the editor refuses to stop, for example when verify has rejected the
    // text, and leaves editing active.
    if (cellEditor != null) return cellEditor.stopCellEditing();
    else return true;
  }
  
  /**
   * Cancels editing of any table cell in progress.
   */
  public void cancelEditing() {
    final TableCellEditor cellEditor = table.getCellEditor();
    if (cellEditor != null) cellEditor.cancelCellEditing();
  }
  
  private void setAlignment(final TableColumn column, final int alignment) {
    ((JLabel) column.getCellRenderer()).setHorizontalAlignment(alignment);
  }
  
  /**
   * Returns the currently selected registers.
   *
   * @return   the currently selected registers
   */
  public Register[] getSelectedRegisters() {
    Event.checkIsEventDispatchThread();
    // View row indices are used directly as Registers indices, which holds only while the table
    // rows stay in the same order as the list.
    final int[] selectedRows = table.getSelectedRows();
    final Register[] temp = new Register[selectedRows.length];
    for (int index = 0; index < selectedRows.length; ++ index)
      temp[index] = registers.getRegisterAt(selectedRows[index]);
    return temp;
  } // RegisterTable.getSelectedRegisters()
  
  /**
   * Deletes all selected registers.
   *
   * @param   statusBar    status messages
   */
  public void deleteSelectedRegisters(final StatusBar statusBar) {
    Event.checkIsEventDispatchThread();
    // Captures the Register objects before any deletion, so removing rows during the loop cannot
    // shift which registers get deleted. The local name hides the field, hence this.registers
    // below.
    final Register[] registers = getSelectedRegisters();
    StringBuilder message = new StringBuilder("Register");
    if (registers.length > 1) message.append("s");
    int address;
    // Starting at -2 means the first address, if non-negative, never counts as consecutive with a
    // previous one.
    int lastAddress = -2;
    int consecutiveCount = 0;
    for (int index = 0; index < registers.length; ++ index) {
      address = registers[index].getAddress();
      // Runs of consecutive addresses are collapsed. For the selection 5, 6, 7, 9: 5 writes " 5";
      // 6 and 7 raise the count to 3; at 9 the run closes as "..7" and ", 9" follows, giving
      // "Registers 5..7, 9".
      if (address == lastAddress + 1) ++ consecutiveCount;
      else {
        if (consecutiveCount >= 2) {
          // A run of exactly two is written as a list, not a range: 5, 6 gives "5, 6".
          message.append(consecutiveCount == 2 ? ", " : "..");
          message.append(lastAddress);
        }
        message.append(consecutiveCount == 0 ? " " : ", ");
        message.append(address);
        consecutiveCount = 1;
      }
      lastAddress = address;
      this.registers.deleteRegister(registers[index]);
    } // for each selected register
    // Observers are notified once after all deletions rather than once per register.
    this.registers.registersChanged();
    // Closes a run still open after the last register, which the loop only closes when a gap
    // follows.
    if (consecutiveCount >= 2) {
      message.append(consecutiveCount == 2 ? ", " : "..");
      message.append(lastAddress);
    }
    // Long lists are replaced by a generic message to keep the status bar short.
    if (message.length() > 30)
      message = new StringBuilder("Selected registers");
    statusBar.showInfo(message + " deleted");
  } // RegisterTable.deleteSelectedRegisters()
  
  /**
   * Builds the column visibility sub-menu, which can be used in this menu or
   * in other menus.
   *
   * @param   text            the sub-menu title
   * @param   mnemonic        an optional mnemonic character
   * @return  the sub-menu
   */
  public JMenu buildColumnMenu(final String text, final int mnemonic) {
  // Each call creates new check boxes and listeners on the same settings variables, so every menu
  // built this way, and the table columns, stay in sync.
  final JMenu menu = new JMenu(text);
  menu.setMnemonic(mnemonic);
  for (final Column column: columns) {
    final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(column.name);
    mi.setMnemonic(column.mnemonic);
    final Variable visibleVariable = columnVisibleSettings.getVariable(
      column.tag);
    mi.setSelected((Boolean) visibleVariable.getValue());
    mi.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        // Writes the setting rather than the column directly; buildColumnModel's listener then
        // shows or hides the column.
        visibleVariable.setValue(mi.isSelected());
      }
    });
    visibleVariable.addValueListener(new ValueListener() {
      public void valueChanged(final ValueEvent event) {
        // Keeps the check mark correct when visibility is changed elsewhere, such as from another
        // menu built by this method.
        mi.setSelected((Boolean) visibleVariable.getValue());
      }
    });
    menu.add(mi);
  }
  return menu;
} // RegisterTable.buildColumnMenu()
  
} // class RegisterTable
