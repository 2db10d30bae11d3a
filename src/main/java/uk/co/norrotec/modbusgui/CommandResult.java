/*
 * Records whether a Modbus command ended with a ModbusException, so that results can be compared
 * by equality and saved to and loaded from XML. create maps null to the shared NO_ERROR instance.
 * save writes an exception element only when there is an exception. The nested loader collects the
 * child tags of that element and, when it ends, builds a ModbusException and passes it to the
 * receiver.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Class to save command results for later comparison.
 */
public class CommandResult implements Command.Result, Xml.Savable
{
  private final ModbusException exception;
  
  /**
   * create returns this shared instance for a null exception, so all error-free results are the
   * same object.
   */
  public static CommandResult NO_ERROR = new CommandResult(null);
  
  private CommandResult(ModbusException exception)
  {
    this.exception = exception;
  }
  
  public static CommandResult create(ModbusException exception)
  {
    if (exception == null)
      return NO_ERROR;
    
    return new CommandResult(exception);
  }
  
  public ModbusException getException()
  {
    return exception;
  }

  @Override
  public boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (object == null)
      return false;
    // Exact class match, so a subclass instance never equals a CommandResult.
    if (object.getClass() != getClass())
      return false;
    CommandResult r = (CommandResult) object;
    // Two null exceptions are equal; otherwise the comparison defers to ModbusException.equals.
    return r.exception == null ? exception == null :
      r.exception.equals(exception);
  }

  @Override
  public int hashCode()
  {
    // A null exception hashes to 0, which stays consistent with equals.
    return exception == null ? 0 : exception.hashCode();
  }

  public void save(Xml.Saver saver) throws IOException
  {
    saveException(saver, exception);
  }
  
  public static void saveException(Xml.Saver saver, ModbusException exception)
      throws IOException
  {
    // A result without an exception produces no XML at all.
    if (exception == null)
      return;
    
    saver.startTag("exception");
    saver.saveValue("error", exception.getErrorCode());
    saver.saveValue("id", exception.getHelpId());
    String s = exception.getExplanation();
    // The explanation is optional; the loader does not require it either.
    if (s != null)
      saver.saveValue("explanation", s);
    saver.saveValue("is_response", exception.isResponse());
    saver.endTag("exception");
  }
  
  public static Xml.Loader getExceptionLoader(Xml.Receiver<ModbusException> receiver)
  {
    return new XmlLoader(receiver);
  }

  private static class XmlLoader extends Xml.AbstractLoader
  {
    private final Xml.Receiver<ModbusException> receiver;
    /**
     * Child values accumulate here until end() runs. An error of 0 marks that no error tag was
     * seen.
     */
    private int error;
    private String explanation;
    private boolean isResponse;
    private String helpId;
    
    XmlLoader(Xml.Receiver<ModbusException> receiver)
    {
      this.receiver = receiver;

      error = 0;
      explanation = null;
      isResponse = false;
      helpId = null;
    }

    @Override
    public Xml.Loader startChild(String tag)
    {
      if (tag.equals("error"))
        return new Xml.IntegerLoader(0, 0xFF, new Xml.Receiver<Integer>() {
          public void receive(Integer val)
          {
            error = val;
          }});
      else if (tag.equals("id"))
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          public void receive(String val) throws ValueException
          {
            // A repeated id is rejected. Repeated error, explanation or is_response tags silently
            // overwrite earlier ones.
            if (helpId != null)
              throw new ValueException("Duplicate <id>: " + helpId + " " + val);
            helpId = val.intern();
          }});
      else if (tag.equals("explanation"))
        return new Xml.StringLoader(new Xml.Receiver<String>() {
          public void receive(String val)
          {
            explanation = val.intern();
          }});
      else if (tag.equals("is_response"))
        return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
          public void receive(Boolean val)
          {
            isResponse = val;
          }});
      else
        return null;
    }

    @Override
    public void end(String val) throws ValueException
    {
      // The exception element may contain only child tags, not text.
      if (!val.equals(""))
        throw new ValueException("Value not allowed");
      
      // Because 0 is the initial value, an explicit error of 0 cannot be told apart from a missing
      // tag and is rejected.
      if (error == 0)
        throw new ValueException("<error> missing");
      
      if (helpId == null)
        throw new ValueException("<id> missing");
      
      /* We don't enforce whether the explanation is present or not. */
      
      ModbusException modbusException =
          new ModbusException(error, helpId, explanation, isResponse);
      receiver.receive(modbusException);
    }
  }
}
/* vim: set shiftwidth=2: */
