/*
 * Models a Read Exception Status request (function code 7) as a named command with a slave ID, a
 * display radix, a compare-data flag, and an expected and an actual result. send issues the
 * request through a ModbusClient, checks the one-byte response and replaces the actual result with
 * either the status or the caught ModbusException. save writes the settings and the expected
 * result as XML. The nested XmlLoader reads the same elements back and builds a Command7 only when
 * the enclosing element ends. Equality of a Result depends on its command's compareData flag, so
 * results are compared under the rules of the command that owns them.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A Modbus command 7, Read Exception Status.
 */
public class Command7 implements Command<Command7.Result>
{
/**
 * This is an inner (non-static) class, so each Result reads compareData from the Command7 that
 * created it.
 */
public class Result implements Command.Result
{
	private final int status;
	private final ModbusException exception;

	Result (
		int status, ModbusException exception)
	{
		this.status = status;
		this.exception = exception;
	}

	@Override
	public ModbusException getException()
	{
		return exception;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	@Override
	public boolean equals (Object other)
	{
		if (this == other)
		{
			return true;
		}
		if (other == null)
		{
			return false;
		}
		if (other.getClass() != this.getClass())
		{
			return false;
		}
	
		Result result = (Result) other;
		// If either side holds an exception, the results match only when both exceptions are
		// equal, and the status is then ignored.
		if (result.exception != null)
		{
			return result.exception.equals(exception);
		}
		if (exception != null)
		{
			return false;
		}
		// With compareData false, two results without exceptions are equal whatever their status,
		// for example status 3 and status 0.
		if (compareData)
		{
			if (result.status != status)
			{
				return false;
			}	// if
		}	// if
	
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// A constant hash stays consistent with equals, which can treat different statuses as
		// equal.
		return 0;
	}
}

public final static String tag = "cmd_7";
public final static String typeName = "7 Read Exception Status";

private final String name;
private final int slaveId;
private final int radix;
private final boolean compareData;
private Result actualResult;
private final Result expectedResult;

Command7 (
	String name, int slaveId, int radix,
	boolean compareData, ModbusException exception, int status)
{
	this.name = name;
	this.slaveId = slaveId;
	this.radix = radix;
	this.compareData = compareData;
	expectedResult = new Result(status, exception);
	// Until send runs, the actual result is the same object as the expected result.
	actualResult = expectedResult;
}

public int getSlaveId()
{
	return slaveId;
}

public int getRadix()
{
	return radix;
}

public boolean getCompareData()
{
	return compareData;
}

@Override
public Result getActualResult()
{
	return actualResult;
}

@Override
public Result getExpectedResult()
{
	return expectedResult;
}

@Override
public boolean equals (Object  other)
{
	if (this == other)
	{
		return true;
	}
	if (other == null)
	{
		return false;
	}
	if (other.getClass() != this.getClass())
	{
		return false;
	}

	Command7 command = (Command7) other;
	if (!command.name.equals(name))
	{
		return false;
	}
	if (command.slaveId != slaveId)
	{
		return false;
	}
	if (command.radix != radix)
	{
		return false;
	}
	if (command.compareData != compareData)
	{
		return false;
	}
	if (!command.expectedResult.equals(expectedResult))
	{
		return false;
	}
	if (!command.actualResult.equals(actualResult))
	{
		return false;
	}
	
	return true;
}

@Override
public int hashCode()
{
	// Combines only the plain fields that equals compares first and leaves the results out, so
	// equal commands always hash alike.
	int hash = 3;
	hash = 29 * hash + name.hashCode();
	hash = 29 * hash + slaveId;
	hash = 29 * hash + radix;
	hash = 29 * hash + (compareData ? 1 : 0);
	return hash;
}

@Override
public String toString()
{
	return name;
}

@Override
public String getTypeName()
{
	return typeName;
}

@Override
public String getTag()
{
	return tag;
}

@Override
public void send (ModbusClient client, Settings settings) 
	throws InterruptedException, IOException, ValueException
{
	// Any ModbusException from the request or the size checks becomes an actual result with status
	// 0. Other exceptions propagate and leave the previous actual result in place.
	try
	{
		// function code 7, no request data
		ModbusRequest request = new ModbusRequest (
			slaveId, 7,
			client.genTransId(), new byte[0]);
		ModbusResponse response = client.handleRequest(request);
		// response data is a single status byte
		if (settings.getGeneral().getStrictChecking().getValue())
		{	// strict message length checking enabled
			// Strict mode requires exactly one data byte; otherwise extra bytes are tolerated and
			// only the first is read.
			response.checkSize(1);
		}	// if
		else
		{
			response.checkMinSize(1);
		}	// else
		int status = response.getByte(0);
		actualResult = new Result(status, null);
	}	// try
	catch (ModbusException exception)
	{
		actualResult = new Result(0, exception);		
	}	// catch
}

@Override
public void save (Xml.Saver saver) throws IOException
{
	saver.saveValue("name", name);
	saver.saveValue("slaveid", slaveId);
	// The radix is written before <result> so the loader already has it when it parses the status,
	// which is saved in that radix.
	saver.saveValue("radix", RadixSelector.convertRadix(radix));
	saver.saveValue("comparevalues", compareData);
	saver.startTag("result");
	saver.saveValue("status", expectedResult.status, radix);
	// An exception element is written only when the expected result has one.
	if (expectedResult.exception != null)
	{
		CommandResult.saveException(saver, expectedResult.exception);
	}	// if
	saver.endTag("result");
}

public static Xml.Loader getXmlLoader (Xml.Receiver<Command> receiver)
{
	return new XmlLoader (receiver);
}

private static class XmlLoader extends Xml.AbstractLoader
{
	private final Xml.Receiver<Command> receiver;

	/**
	 * Loaded values start at defaults (slave 1, radix 10, compare on, status 0), and each child
	 * element overwrites its value as it is received.
	 */
	private String name;
	private int slaveId;
	private int radix;
	private boolean compareData;
	private int status;
	private ModbusException exception;

	XmlLoader (Xml.Receiver<Command> receiver)
	{
		this.receiver = receiver;
		name = "";
		slaveId = 1;
		radix = 10;
		compareData = true;
		status = 0;
		exception = null;
	}

	@Override
	public Xml.Loader startChild (String tag)
	{
		if (tag.equals("name"))
		{
			return new Xml.StringLoader (new Xml.Receiver<String>()
			{
				@Override
				public void receive (String value) throws ValueException
				{
					if (value.equals(""))
					{
						throw new ValueException ("Name missing");
					}	// if
					name = value;
				}
			});
		}

		if (tag.equals("slaveid"))
		{
			return new Xml.IntegerLoader (1, 255, new Xml.Receiver<Integer>()
			{
				@Override
				public void receive (Integer integer)
				{
					slaveId = integer;
				}
			});
		}

		if (tag.equals("radix"))
		{
			return new Xml.StringLoader (new Xml.Receiver<String>()
			{
				@Override
				public void receive (String value) throws ValueException
				{
					// A negative return from convertRadix marks an unrecognized name and is
					// rejected.
					radix = RadixSelector.convertRadix (value);
					if (radix < 0)
					{
						throw new ValueException ("Unrecognized radix: " +
							value);
					}	// if
				}
			});
		}

		if (tag.equals ("comparevalues"))
		{
			return new Xml.BooleanLoader (new Xml.Receiver<Boolean>()
			{
				@Override
				public void receive (Boolean b) throws ValueException
				{
					compareData = b;
				}
			});
		}

		if (tag.equals("result"))
		{
			return new Xml.AbstractLoader()
			{
				@Override
				public Xml.Loader startChild (String tag)
				{	// <result>
					if (tag.equals("status"))
					{
						// Uses the radix field as it stands when <status> starts, so only a
						// <radix> element read before <result> affects how the status is parsed.
						return new Xml.IntegerLoader (
							0, 255, radix, new Xml.Receiver<Integer>()
						{
							@Override
							public void receive (Integer integer)
							{
								status = integer;
							}
						});
					}

					if (tag.equals("exception"))
					{
						return CommandResult.getExceptionLoader (
							new Xml.Receiver<ModbusException>()
						{
							@Override
							public void receive (ModbusException e)
							{
								exception = e;
							}
						});
					}
					return null;
				}
			};
		}

		return null;
	}

	@Override
	public void end (String text) throws ValueException
	{
		// The command element itself may hold only child elements, no text.
		if (!text.equals(""))
		{
			throw new ValueException ("Value not allowed");
		}

		if (name.equals(""))
		{	// mandatory element not loaded
			throw new ValueException ("<name> missing");
		}

		// A loaded exception overrides any status, which is reset to 0, the same value send stores
		// for a failed request.
		if (exception != null)
		{
			status = 0;
		}	// if
		Command7 command = new Command7 (
			name, slaveId, radix, compareData, exception, status);
		receiver.receive (command);
	}
}
}
