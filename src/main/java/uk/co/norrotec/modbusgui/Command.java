/*
 * Defines a Modbus command that can be saved as XML, sent through a ModbusClient with given
 * settings, and then queried for its actual and expected results, each of which may carry a
 * ModbusException.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * Encapsulates a configured Modbus command, together with parameters and
 * expected response.
 */

public interface Command<R extends Command.Result> extends Xml.Savable {
    void send(ModbusClient client, Settings settings)
        throws InterruptedException, IOException, ValueException;

    String getTag();

    String getTypeName();

    R getActualResult();

    R getExpectedResult();

    interface Result {
        ModbusException getException();
    }
}
