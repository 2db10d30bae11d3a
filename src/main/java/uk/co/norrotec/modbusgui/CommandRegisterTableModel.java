/*
 * Keeps the register table of a Modbus command. Column 0 shows addresses. In tester mode column 1
 * shows expected values and column 2 shows the values read. Otherwise column 1 shows the values.
 * Each change of start address, size, type or big-value flags rebuilds the per-row address array
 * and then fires a full table refresh. Setters, getValueAt and fromString first check that they
 * run on the event dispatch thread.
 */
package uk.co.norrotec.modbusgui;

import uk.co.norrotec.event.Event;
import uk.co.norrotec.gui.Gui;
import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;

public class CommandRegisterTableModel extends CommandTableModel
{
  private Numeric.Value[] data;
  private Numeric.Value[] expectedData;
  private int[] addresses;
  /**
   * Start address shown on row 0; buildAddresses derives the other rows' addresses from it.
   */
  private int address;
  private Numeric.Type type;
  private int radix;
  private BigValueFlags bigValueFlags;

  public CommandRegisterTableModel(BigValueFlags bigValueFlags, int address, 
      Numeric.Type type, int radix, int size, boolean testerMode, boolean editable)
  {
    super(testerMode, editable);

    Event.checkIsEventDispatchThread();
    
    this.bigValueFlags = bigValueFlags;
    this.address = address;
    this.type = type;
    this.radix = radix;
    buildData(size);
  }
  
  private void buildData(int size)
  {
    // expectedData is allocated only in tester mode and stays null otherwise, so every access to
    // it is guarded by isTester.
    data = type.createZeroArray(size);
    if (isTester)
      expectedData = type.createZeroArray(size);
    // Must come after the arrays are created, because getRowCount reads their lengths to size the
    // address array.
    buildAddresses();
    fireTableDataChanged();
  }

  public void reset()
  {
    data = type.createZeroArray(data.length);
    fireTableDataChanged();
  }

  public void resetExpected()
  {
    assert isTester;
    expectedData = type.createZeroArray(data.length);
    fireTableDataChanged();
  }

  public void setAddress(int address)
  {
    Event.checkIsEventDispatchThread();
    this.address = address;
    buildAddresses();
    fireTableDataChanged();
  }
  
  public void setSize(int size)
  {
    Event.checkIsEventDispatchThread();
    
    if (size == data.length)
      return;
    
    // Copies the leading values into a new zero-filled array: growing from 2 to 4 keeps rows 0 and
    // 1 and zeroes rows 2 and 3, while shrinking from 4 to 2 drops rows 2 and 3.
    Numeric.Value[] val = type.createZeroArray(size);
    for (int i = 0; i < size && i < data.length; i++)
      val[i] = data[i];
    data = val;
    
    if (isTester)
    {
      val = type.createZeroArray(size);
      for (int i = 0; i < size && i < expectedData.length; i++)
        val[i] = expectedData[i];
      expectedData = val;
    }
    
    buildAddresses();
    fireTableDataChanged();
  }

  public void setRadix(int radix)
  {
    Event.checkIsEventDispatchThread();
    
    this.radix = radix;
    fireTableDataChanged();
  }
  
  public void setType(Numeric.Type type)
  {
    Event.checkIsEventDispatchThread();
    
    if (type == this.type)
      return;
    
    this.type = type;

    // This one zero value replaces every element that the new type rejects with
    // IllegalArgumentException.
    Numeric.Value zeroValue = type.createZeroValue();

    for (int i = 0; i < data.length; i++)
    {
      try
      {
        data[i] = type.createValue(data[i]);
      }
      catch (IllegalArgumentException e)
      {
        data[i] = zeroValue;
      }
      
      if (isTester)
      {
        try
        {
          expectedData[i] = type.createValue(expectedData[i]);
        }
        catch (IllegalArgumentException e)
        {
          expectedData[i] = zeroValue;
        }
      }
    }
    
    // The address step depends on the type's size, so a type change can move every row's address.
    buildAddresses();
    fireTableDataChanged();
  }

  public void setBigValueFlags(BigValueFlags flags)
  {
    Event.checkIsEventDispatchThread();
    if (!bigValueFlags.equals(flags))
    {
      bigValueFlags = flags;
      buildAddresses();
      fireTableDataChanged();
    }
  }

  private void buildAddresses()
  {
    addresses = new int[getRowCount()];
    int a = address;
    
    // If addressIncrement returns 2 and address is 100, rows 0, 1 and 2 get addresses 100, 102 and
    // 104.
    int inc = bigValueFlags.addressIncrement(type.getSize());
    
    for (int i = 0; i < addresses.length; i++)
    {
      addresses[i] = a;
      a += inc;
    }
  }

  public int getRowCount()
  {
    Event.checkIsEventDispatchThread();
    // setData and setExpectedData can leave the two arrays with different lengths, so tester mode
    // shows enough rows for the longer one.
    return isTester ? Math.max(data.length, expectedData.length) : data.length;
  }

  public String getValueAt(int row, int column)
  {
    Event.checkIsEventDispatchThread();
    
    if (column == 0)
    {
      // Rows past an array's end show an empty cell instead of throwing.
      return row >= addresses.length ? "" : addresses[row] + "";
    }

    if (isTester && column == 1)
    {
      return row >= expectedData.length ? "" : 
        expectedData[row].toString(radix);
    }
    
    return row >= data.length ? "" : data[row].toString(radix);
  }
  
  @Override
  public int getColumnWidth(int column)
  {
    int width = super.getColumnWidth(column);
    // The column is never narrower than the text width for 6 in the address column, or 17 in the
    // other columns.
    int textWidth = Gui.getTextWidth(column == 0 ? 6 : 17);
    return width < textWidth ? textWidth : width;
  }
  
  @Override
  public String fromString(String value, int row, int column)
      throws ValueException
  {
    Event.checkIsEventDispatchThread();

    // Edits to the address column are echoed back and not stored.
    if (column == 0)
      return value;
    
    if (isTester && column == 1)
    {
      // Parses in the current radix and returns the stored value re-rendered, so the cell shows
      // normalised text. A ValueException leaves the array unchanged.
      expectedData[row] = type.fromString(value, radix);
      return expectedData[row].toString(radix);
    }
    
    data[row] = type.fromString(value, radix);
    return data[row].toString(radix);
  }
  
  @Override
  public void setValueAt(Object value, int row, int column)
  {
    try
    {
      fromString((String) value, row, column);
    }
    catch (ValueException e)
    {
      // A parse failure here escapes as an unchecked exception, so input has to be validated
      // through fromString before this is called.
      throw new IllegalStateException(e);
    }
  }
  
  public Numeric.Value[] getData()
  {
    // Only this getter returns a copy; getExpectedData and getAddresses hand out the internal
    // arrays.
    return data.clone();
  }
  
  public Numeric.Value[] getExpectedData()
  {
    if (!isTester) throw new IllegalStateException("Not tester");
    return expectedData;
  }
  
  public int[] getAddresses()
  {
    return addresses;
  }

  public void setData(Numeric.Value[] val)
  {
    Event.checkIsEventDispatchThread();
    // The array is stored as given, and its length becomes the row count.
    data = val;
    buildAddresses();
    fireTableDataChanged();
  }

  public void setExpectedData(Numeric.Value[] val)
  {
    assert isTester;
    Event.checkIsEventDispatchThread();
    expectedData = val;
    buildAddresses();
    fireTableDataChanged();
  }
  
  @Override
  public boolean isError(int row, int column)
  {
    // Only column 2 in tester mode is flagged. A row present in just one array counts as an error:
    // with 3 data values and 5 expected values, rows 3 and 4 are flagged.
    if (!isTester || column != 2)
      return false;
    if (row >= data.length && row >= expectedData.length)
      return false;
    else if (row >= data.length || row >= expectedData.length)
      return true;
    return !data[row].equals(expectedData[row]);
  }
}
/* vim: set shiftwidth=2: */
