/*
 * Models a Modbus function 8 (diagnostics) request as an editable, savable command, holding the
 * slave ID, sub-function, display radix, send data and whether received data is compared. send
 * builds the request, passes it to the client and stores the reply word, or the caught
 * ModbusException, as the actual result beside the expected result fixed at construction. save
 * writes the fields and the expected result as XML, and the nested loader reads the same elements
 * back, applying defaults and range checks before handing a new command to its receiver. Equality
 * covers both results, so after a run the command equals a freshly loaded copy only if its actual
 * result matches that copy's expected one.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.MessageBuilder;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/** A diagnostic command. */
public class Command8 implements Command<Command8.Result> {

  public static final String tag = "cmd_8";
  public static final String typeName = "8 Diagnostics";

  /**
   * Non-static so that equals can read the enclosing command's compareData flag; it holds either
   * received data or the ModbusException that replaced it, with data 0 in that case both from send
   * and from the loader.
   */
  public class Result implements Command.Result {
    private final int rcvdData;
    private final ModbusException exception;

    Result(int rcvdData, ModbusException exception) {
      this.rcvdData = rcvdData;
      this.exception = exception;
    }

    public ModbusException getException() {
      return exception;
    }

    /** @return The received data */
    public int getRcvdData() {
      return rcvdData;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (obj.getClass() != getClass())
        return false;
      Command8.Result other = (Command8.Result) obj;
      // When the other result holds an exception, the outcome rests solely on exception equality
      // and the data is never compared; e.g. two results with equal exceptions but data 5 and 7
      // are equal.
      if (other.exception != null)
        return other.exception.equals(exception);
      else if (exception != null)
        return false;
      // Data is compared only when the enclosing command has compareData set, so with it cleared
      // any two exception-free results are equal.
      if (compareData && other.rcvdData != rcvdData)
        return false;
      return true;
    }

    @Override
    public int hashCode() {
      // A constant hash stays consistent with equals, whose data test depends on the outer flag
      // rather than on the result alone.
      return 0;
    }
  }

  private final String name;
  private final int slaveId;
  private final int subFunction;
  private final int radix;
  private final int sendData;
  private final boolean compareData;
  /**
   * Replaced on each send; the only field that changes after construction.
   */
  private Command8.Result actualResult;
  private final Command8.Result expectedResult;

  Command8(String name, int slaveId, int subFunction, int radix, int sendData,
      boolean compareData, ModbusException exception, int rcvdData) {
    this.name = name;
    this.slaveId = slaveId;
    this.subFunction = subFunction;
    this.radix = radix;
    this.sendData = sendData;
    this.compareData = compareData;
    expectedResult = new Command8.Result(rcvdData, exception);
    // Until send runs, the actual result is the expected one, so an unsent command compares equal
    // to a freshly loaded copy.
    actualResult = expectedResult;
  }

  /** @return The slave ID */
  public int getSlaveId() {
    return slaveId;
  }

  /** @return The sub-function */
  public int getSubFunction() {
    return subFunction;
  }

  /** @return The radix */
  public int getRadix() {
    return radix;
  }

  /** @return The data to send */
  public int getSendData() {
    return sendData;
  }

  /** @return Whether to compare expected and actual received data */
  public boolean getCompareData() {
    return compareData;
  }

  public Command8.Result getActualResult() {
    return actualResult;
  }

  public Command8.Result getExpectedResult() {
    return expectedResult;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (obj.getClass() != getClass())
      return false;
    Command8 other = (Command8) obj;
    if (!other.name.equals(name))
      return false;
    if (other.slaveId != slaveId)
      return false;
    if (other.subFunction != subFunction)
      return false;
    if (other.radix != radix)
      return false;
    if (other.sendData != sendData)
      return false;
    if (other.compareData != compareData)
      return false;
    if (!other.expectedResult.equals(expectedResult))
      return false;
    if (!other.actualResult.equals(actualResult))
      return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Results are left out of the hash; equal commands still hash alike because equality requires
    // every field hashed here to match.
    int hash = 3;
    hash = 29 * hash + name.hashCode();
    hash = 29 * hash + slaveId;
    hash = 29 * hash + subFunction;
    hash = 29 * hash + radix;
    hash = 29 * hash + sendData;
    hash = 29 * hash + (compareData ? 1 : 0);
    return hash;
  }

  @Override
  public String toString() {
    return name;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getTag() {
    return tag;
  }

  /** Send a request and handle the response */
  public void send(final ModbusClient mbc, final Settings settings) throws InterruptedException,
      IOException, ValueException {

    // The request payload is the sub-function followed by the send data, sent with function code 8
    // and a fresh transaction ID from the client.
    try {
      MessageBuilder mb = new MessageBuilder();
      mb.addInt(subFunction);
      mb.addInt(sendData);
      ModbusRequest request = new ModbusRequest(slaveId, 8, mbc.genTransId(), mb.getData());
      ModbusResponse response = mbc.handleRequest(request);
      // Strict checking demands a reply of exactly size 4 whose first value echoes the
      // sub-function; otherwise size 4 is only a minimum and extra content is ignored. Either way
      // the received data is read at offset 2.
      if (settings.getGeneral().getStrictChecking().getValue()) {
        response.checkSize(4);
        if (response.getInt(0) != subFunction)
          Modbus.dataError("C101", "Wrong subfunction in response: " + response.getInt(0)
              + " instead of " + subFunction);
      } else
        response.checkMinSize(4);
      actualResult = new Result(response.getInt(2), null);
    } catch (ModbusException e) {
      actualResult = new Result(0, e);
    }
  }

  public void save(final Xml.Saver xmlsaver) throws IOException {
    xmlsaver.saveValue("name", name);
    xmlsaver.saveValue("slaveid", slaveId);
    xmlsaver.saveValue("subfunction", subFunction);
    // The radix is written before the numeric fields, which the loader needs because it fixes the
    // radix used to parse senddata and rcvddata when each element starts.
    xmlsaver.saveValue("radix", RadixSelector.convertRadix(radix));
    xmlsaver.saveValue("senddata", sendData, radix);
    xmlsaver.saveValue("comparevalues", compareData);
    // Only the expected result is saved; the actual result of a run is never written.
    xmlsaver.startTag("result");
    xmlsaver.saveValue("rcvddata", expectedResult.rcvdData, radix);
    if (expectedResult.exception != null)
      CommandResult.saveException(xmlsaver, expectedResult.exception);
    xmlsaver.endTag("result");
  }

  public static Xml.Loader getXmlLoader(Xml.Receiver<Command> parentReceiver) {
    return new XmlLoader(parentReceiver);
  }

  private static class XmlLoader extends Xml.AbstractLoader {

    private final Xml.Receiver<Command> receiver;
    private String name;
    private int slaveId;
    private int subFunction;
    private int radix;
    private int sendData;
    private boolean compareData;
    private int rcvdData;
    private ModbusException exception;

    /**
     * These defaults apply to any element absent from the XML, except name, which end requires.
     */
    XmlLoader(Xml.Receiver<Command> receiver) {
      this.receiver = receiver;
      name = "";
      slaveId = 1;
      subFunction = 1;
      radix = 10;
      sendData = 0;
      compareData = true;
      rcvdData = 0;
      exception = null;
    }

    @Override
    public Xml.Loader startChild(String child) {
      if (child.equals("name")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          public void receive(String value) throws ValueException {
            if (value.equals(""))
              throw new ValueException("Name missing");
            name = value;
          }
        });
      } else if (child.equals("slaveid")) {
        return new Xml.IntegerLoader(1, 255, new Xml.Receiver<Integer>() {
          public void receive(Integer value) {
            slaveId = value;
          }
        });
      } else if (child.equals("subfunction")) {
        return new Xml.IntegerLoader(0, 20, new Xml.Receiver<Integer>() {
          public void receive(Integer value) throws ValueException {
            // Sub-functions 5 to 9 are rejected, so with the 0 to 20 range the accepted codes are
            // 0-4 and 10-20.
            if (value >= 5 && value <= 9)
              throw new ValueException("Invalid sub-function");
            subFunction = value;
          }
        });
      } else if (child.equals("radix")) {
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          public void receive(String value) throws ValueException {
            radix = RadixSelector.convertRadix(value);
            if (radix < 0)
              throw new ValueException("Unrecognized radix: " + value);
          }
        });
      } else if (child.equals("senddata")) {
        // The radix passed here is the one read so far, so a radix element placed after senddata
        // would not change how senddata is parsed; rcvddata below follows the same rule.
        return new Xml.IntegerLoader(0, 0xffff, radix, new Xml.Receiver<Integer>() {
          public void receive(Integer value) {
            sendData = value;
          }
        });
      } else if (child.equals("comparevalues")) {
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
          public void receive(Boolean value) throws ValueException {
            compareData = value;
          }
        });
      } else if (child.equals("result")) {
        return new Xml.AbstractLoader() {
          @Override
          public Xml.Loader startChild(String tag) {
            if (tag.equals("rcvddata")) {
              return new Xml.IntegerLoader(0, 0xffff, XmlLoader.this.radix,
                  new Xml.Receiver<Integer>() {
                public void receive(Integer value) {
                  rcvdData = value;
                }
              });
            } else if (tag.equals("exception")) {
              return CommandResult.getExceptionLoader(new Xml.Receiver<ModbusException>() {
                public void receive(ModbusException value) {
                  exception = value;
                }
              });
            }
            return null;
          }
        };
      } else
        return null;
    }

    @Override
    public void end(String value) throws ValueException {
      // The command element itself may hold only child elements, no text.
      if (!value.equals(""))
        throw new ValueException("Value not allowed");
      if (name.equals(""))
        throw new ValueException("<name> missing");
      // A saved exception overrides any saved rcvddata, matching send, which records data 0
      // together with an exception.
      if (exception != null)
        rcvdData = 0;
      Command8 cmd = new Command8(name, slaveId, subFunction, radix, sendData, compareData,
          exception, rcvdData);
      receiver.receive(cmd);
    }
  }
}
