/*
 * Models a Modbus Read Input Registers command: slave, start address, register count, value type
 * and display radix, plus an expected result and the actual result of the last send. send makes a
 * zeroed value array of the command's type and length, runs the read through a ModbusMaster built
 * over a register model that holds that array, and stores the array, or the ModbusException, as
 * the actual result. save writes the settings and the expected result as XML, and the nested
 * XmlLoader reads them back, building the command only when its element ends. Results compare by
 * exception first, and by data only when the owning command's compareData flag is set.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command4 implements Command<Command4.Result>
{
  public static final String tag = "cmd_4";
  public static final String typeName = "4 Read Input Registers";

  /**
   * Result is an inner class, so its equals reads compareData from the command that created it.
   */
  public class Result implements Command.Result
  {
    private final Numeric.Value[] data;
    private final ModbusException exception;

    /**
     * Constructs a Result object that clones the Numeric.Value array.
     */
    Result(Numeric.Value[] data, ModbusException exception)
    {
      this.data = data.clone();
      this.exception = exception;
    }

    @Override
    public ModbusException getException()
    {
      return exception;
    }

    /**
     * @return A clone of the internal Numeric.Value array.
     */
    public Numeric.Value[] getData()
    {
      return data.clone();
    }

    @Override
    public boolean equals(Object other)
    {
      if (this == other)
        return true;
      if (other == null)
        return false;
      if (other.getClass() != getClass())
        return false;
      Result r = (Result)other;
      // If the other result has an exception, only the exceptions decide equality and the data is
      // ignored.
      if (r.exception != null)
        return r.exception.equals(exception);
      // A result with an exception never equals one without.
      if (exception != null)
        return false;
      // With compareData false, two results without exceptions are equal whatever their values.
      if (compareData && ! Arrays.equals(r.data, data))
        return false;
      return true;
    }

    @Override
    public int hashCode()
    {
      // constant hash, since equality depends on the containing
      // command's compareData setting
      return 0;
    }
  }

  private final String name;
  private final int slaveId;
  private final int address;
  private final int count;
  private final Numeric.Type type;
  private final int radix;
  private final boolean compareData;
  /**
   * Replaced by each send that ends normally or with a ModbusException; until then it is the same
   * object as expectedResult.
   */
  private Result actualResult;
  private final Result expectedResult;

  /**
   * Constructs a command whose actual result is initially its expected result.
   */
  Command4(String name, int slaveId, int address, int count, Numeric.Type type, int radix,
    boolean compareData, ModbusException exception, Numeric.Value[] data)
  {
    this.name = name;
    this.slaveId = slaveId;
    this.address = address;
    this.count = count;
    this.type = type;
    this.radix = radix;
    this.compareData = compareData;
    // The expected result is built from the given data and exception, with the data array cloned
    // by Result.
    this.expectedResult = new Result(data, exception);
    actualResult = expectedResult;
  }

  public int getSlaveId()
  {
    return slaveId;
  }

  public int getAddress()
  {
    return address;
  }

  public int getCount()
  {
    return count;
  }

  public Numeric.Type getType()
  {
    return type;
  }

  public int getRadix()
  {
    return radix;
  }

  public boolean getCompareData()
  {
    return compareData;
  }

  public Result getActualResult()
  {
    return actualResult;
  }

  public Result getExpectedResult()
  {
    return expectedResult;
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (other == null)
      return false;
    if (other.getClass() != getClass())
      return false;
    Command4 that = (Command4)other;
    if (! that.name.equals(this.name))
      return false;
    if (that.slaveId != this.slaveId)
      return false;
    if (that.address != this.address)
      return false;
    if (that.count != this.count)
      return false;
    if (that.type != this.type)
      return false;
    if (that.radix != this.radix)
      return false;
    if (that.compareData != this.compareData)
      return false;
    if (! that.expectedResult.equals(this.expectedResult))
      return false;
    // Both results take part in equality, so a command after send can differ from an unsent one
    // with the same settings.
    if (! that.actualResult.equals(this.actualResult))
      return false;
    return true;
  }

  @Override
  public int hashCode()
  {
    // Only the configuration fields feed the hash; results are left out, so commands that differ
    // only in results still hash alike.
    int hash = 3;
    final int PRIME = 29;
    hash = PRIME * hash + name.hashCode();
    hash = PRIME * hash + slaveId;
    hash = PRIME * hash + address;
    hash = PRIME * hash + count;
    hash = PRIME * hash + type.hashCode();
    hash = PRIME * hash + radix;
    hash = PRIME * hash + (compareData ? 1 : 0);
    return hash;
  }

  @Override
  public String toString()
  {
    return name;
  }

  public String getTypeName()
  {
    return typeName;
  }

  public String getTag()
  {
    return tag;
  }

  @Override
  public void send(ModbusClient client, Settings settings)
    throws InterruptedException, IOException, ValueException
  {
    // A zero array of count values of the command's type, for example ten zero int16 values for
    // count 10. It lives outside the try so the catch can still build a result from it.
    Numeric.Value[] data = type.createZeroArray(count);
    try
    {
      BigValueFlags bigValueFlags = settings.getBigValue().getValue();
      // The register model is given the same data array that the Result is built from after the
      // read.
      CommandRegisterModbusModel cmdReg =
        new CommandRegisterModbusModel(bigValueFlags, type, address, data);
      GeneralSettings generalSettings = settings.getGeneral();
      // PDU size, count limits, strict checking and long-message handling are read from the
      // general settings at each send, so a settings change takes effect on the next send.
      int maxPdu = generalSettings.getMaxPdu().getValue();
      boolean enforceCountLimits = generalSettings.getEnforceCountLimits().getValue();
      boolean strictChecking = generalSettings.getStrictChecking().getValue();
      boolean allowLongMessages = generalSettings.getAllowLongMessages().getValue();
      ModbusMaster master =
        new ModbusMaster(cmdReg, client, slaveId, maxPdu, enforceCountLimits, strictChecking,
          allowLongMessages);
      master.readInputRegisters(address, count);
      // Result clones data, so later writes to the array do not reach the stored result.
      actualResult = new Result(data, null);
    }
    catch (ModbusException e)
    {
      // On a Modbus error the result holds the exception together with the array as it was left;
      // IOException, InterruptedException and ValueException propagate and leave the previous
      // actual result in place.
      actualResult = new Result(data, e);
    }
  }

  @Override
  public void save(Xml.Saver saver)
    throws IOException
  {
    // Only the expected result is saved, never the actual one.
    saver.saveValue("name", name);
    saver.saveValue("slaveid", slaveId);
    saver.saveValue("address", address);
    saver.saveValue("count", count);
    saver.saveValue("type", type.toString());
    saver.saveValue("radix", RadixSelector.convertRadix(radix));
    saver.saveValue("comparevalues", compareData);
    saver.startTag("result");
    // Values are always written in hexadecimal under xdata, whatever the command's radix.
    saver.saveValue("xdata", expectedResult.data, 0x10);
    // The exception element is written only when an exception is expected.
    if (expectedResult.exception != null)
      CommandResult.saveException(saver, expectedResult.exception);
    saver.endTag("result");
  }

  /**
   * @param receiver
   *          A receiver of Command 4 objects.
   * @return An XML loader for Command 4 objects.
   * Preconditions:
   * <ul>
   * <li>receiver != null</li>
   * </ul>
   */
  public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver)
  {
    return new XmlLoader(receiver);
  }

  /**
   * Collects child elements into the fields below and builds the Command4 in end; any element not
   * present keeps the constructor's default (slave 1, address 0, count 1, int16, radix 10, compare
   * on).
   */
  private static class XmlLoader extends Xml.AbstractLoader
  {
    private final Xml.Receiver<Command> receiver;
    private String name;
    private int slaveId;
    private int address;
    private int count;
    private Numeric.Type type;
    private int radix;
    private boolean compareData;
    private Numeric.Value[] data;
    private ModbusException exception;

    XmlLoader(final Xml.Receiver<Command> receiver)
    {
      this.receiver = receiver;
      name = "";
      slaveId = 1;
      address = 0;
      count = 1;
      type = Numeric.Type.int16;
      radix = 10;
      compareData = true;
      data = null;
      exception = null;
    }

    @Override
    public Xml.Loader startChild(String tag)
    {
      if (tag.equals("name"))
        return new Xml.StringLoader(new Xml.Receiver<String>()
          {
            @Override
            public void receive(String newName)
              throws ValueException
            {
              // An empty name is rejected here and a missing one in end, so every loaded command
              // has a name.
              if (newName.equals(""))
                throw new ValueException("Name missing");
              name = newName;
            }
          });
      if (tag.equals("slaveid"))
        return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>()
          {
            @Override
            public void receive(Integer newSlaveId)
            {
              XmlLoader.this.slaveId = newSlaveId;
            }
          });
      if (tag.equals("address"))
        return new Xml.IntegerLoader(0, 65535, new Xml.Receiver<Integer>()
          {
            @Override
            public void receive(Integer newAddress)
            {
              XmlLoader.this.address = newAddress;
            }
          });
      // The count is limited to 1 to 255, the same range the value arrays below are held to.
      if (tag.equals("count"))
        return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>()
          {
            @Override
            public void receive(Integer newCount)
            {
              XmlLoader.this.count = newCount;
            }
          });
      if (tag.equals("type"))
        return new Xml.StringLoader(new Xml.Receiver<String>()
          {
            @Override
            public void receive(String typeName)
              throws ValueException
            {
              try
              {
                // "discrete" is accepted as an alias for int1
                if (typeName.equals("discrete"))
                  XmlLoader.this.type = Numeric.Type.int1;
                else
                  XmlLoader.this.type = Numeric.Type.valueOf(typeName);
              }
              catch (IllegalArgumentException e)
              {
                // An unknown type name makes valueOf throw, and that is reported as a
                // ValueException with the same message.
                throw new ValueException(e.getMessage());
              }
            }
          });
      if (tag.equals("radix"))
        return new Xml.StringLoader(new Xml.Receiver<String>()
          {
            @Override
            public void receive(String newRadix)
              throws ValueException
            {
              // convertRadix turns the saved radix string back into a number, the reverse of the
              // conversion save applies.
              XmlLoader.this.radix = RadixSelector.convertRadix(newRadix);
            }
          });
      if (tag.equals("comparevalues"))
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>()
          {
            @Override
            public void receive(Boolean newCompareData)
              throws ValueException
            {
              XmlLoader.this.compareData = newCompareData;
            }
          });
      // The result loader reads type and radix when each value element starts, so type and radix
      // elements must come before result for the values to parse with them.
      if (tag.equals("result"))
        return new Xml.AbstractLoader()
          {
            @Override
            public Xml.Loader startChild(final String tag)
            {
              // xdata is parsed as hexadecimal, matching save; the data element below uses the
              // command's radix instead.
              if (tag.equals("xdata"))
                return new Xml.NumericArrayLoader(type, 0x10, new Xml.Receiver<Numeric.Value[]>()
                  {
                    @Override
                    public void receive(Numeric.Value[] newData)
                      throws ValueException
                    {
                      // Between 1 and 255 values are accepted.
                      if (newData.length == 0)
                        throw new ValueException("Values missing");
                      if (newData.length > 255)
                        throw new ValueException("Too many values (> 255)");
                      data = newData;
                    }
                  });
              if (tag.equals("data")) // data written in the command's radix
                return new Xml.NumericArrayLoader(type, radix, new Xml.Receiver<Numeric.Value[]>()
                  {
                    @Override
                    public void receive(Numeric.Value[] newData)
                      throws ValueException
                    {
                      if (newData.length == 0)
                        throw new ValueException("Values missing");
                      if (newData.length > 255)
                        throw new ValueException("Too many values (> 255)");
                      data = newData;
                    }
                  });
              if (tag.equals("exception"))
                return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>()
                  {
                    @Override
                    public void receive(ModbusException newException)
                    {
                      XmlLoader.this.exception = newException;
                    }
                  });
              return null;
            }
          };
      return null;
    }

    @Override
    public void end(String value)
      throws ValueException
    {
      // The command element itself may hold no text, only children.
      if (! value.equals(""))
        throw new ValueException("Value not allowed");
      if (name.equals(""))
        throw new ValueException("<name> missing");
      // With no values given, or an exception expected, the expected data becomes count zeros, for
      // example three zero int16 values for count 3; otherwise the loaded values are kept as they
      // are.
      if (data == null || exception != null)
        data = type.createZeroArray(count);
      Command4 command =
        new Command4(name, slaveId, address, count, type, radix, compareData, exception, data);
      // The receiver gets the command only after all checks pass.
      receiver.receive(command);
    }
  }
}
