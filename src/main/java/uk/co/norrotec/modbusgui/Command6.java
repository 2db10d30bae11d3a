/*
 * Models a test command that writes one holding register (function 6) with a typed numeric value
 * and compares the outcome with an expected result. send wraps the value in a one-entry register
 * model built from the big-value settings and the command's Numeric type, then has a ModbusMaster
 * write the register at address, storing NO_ERROR or the caught ModbusException as the actual
 * result. The radix is not used by send; it is kept, compared and saved alongside the value. The
 * XmlLoader collects child elements into its fields and builds the command in end, which requires
 * a name and an xdata value.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.Numeric;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command6 implements Command<CommandResult> {

    public static final String typeName =
        "6 Write Single Holding Register";
    public static final String tag = "cmd_6";

    private final String name;
    private final int slaveId;
    private final int address;
    /**
     * Passed to the register model in send; the loader also uses it to parse xdata.
     */
    private final Numeric.Type type;
    private final int radix;
    private final Numeric.Value value;
    /**
     * The only mutable field; replaced by each send that returns or ends in a ModbusException.
     */
    private CommandResult actualResult;
    private final CommandResult expectedResult;

    Command6(String name, int slaveId,
        int address, Numeric.Type type, int radix, Numeric.Value value,
        ModbusException exception) {

        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.type = type;
        this.radix = radix;
        this.value = value;
        expectedResult = CommandResult.create(exception);
        // Before any send, the actual result is the same object as the expected result.
        actualResult = expectedResult;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public Numeric.Type getType() {
        return type;
    }

    public int getRadix() {
        return radix;
    }

    public Numeric.Value getValue() {
        return value;
    }

    @Override
    public CommandResult getActualResult() {
        return actualResult;
    }

    @Override
    public CommandResult getExpectedResult() {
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
        Command6 cmd = (Command6) obj;
        if (!cmd.name.equals(name))
            return false;
        if (cmd.slaveId != slaveId)
            return false;
        if (cmd.address != address)
            return false;
        // type comes from Numeric.Type.valueOf in the loader, so it is an enum and != compares
        // constants.
        if (cmd.type != type)
            return false;
        if (cmd.radix != radix)
            return false;
        // equals and hashCode call methods on name and value, so both must be non-null; for loaded
        // commands, end rejects a missing value or name before construction.
        if (!cmd.value.equals(value))
            return false;
        if (!cmd.expectedResult.equals(expectedResult))
            return false;
        // Actual results are compared, so sending one of two equal commands can make them unequal.
        if (!cmd.actualResult.equals(actualResult))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The results are left out of the hash, so it does not change when send updates
        // actualResult.
        int hash = 3;

        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + address;
        hash = 29 * hash + type.hashCode();
        hash = 29 * hash + radix;
        hash = 29 * hash + value.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public void send(ModbusClient client, Settings settings) throws
        InterruptedException, IOException, ValueException {

        // Only ModbusException is turned into a result; InterruptedException, IOException and
        // ValueException propagate and leave actualResult unchanged.
        try {
            // The model holds the one value at address, and the master writes it from there.
            BigValueFlags bigValue =
                settings.getBigValue().getValue();
            CommandRegisterModbusModel model =
                new CommandRegisterModbusModel(bigValue, type, address,
                    new Numeric.Value[] { value });

            GeneralSettings m = settings.getGeneral();
            int maxPdu = m.getMaxPdu().getValue();
            boolean enforceCountLimits =
                m.getEnforceCountLimits().getValue();
            boolean strictChecking =
                m.getStrictChecking().getValue();
            boolean allowLongMessages =
                m.getAllowLongMessages().getValue();

            ModbusMaster master =
                new ModbusMaster(model, client, slaveId,
                    maxPdu, enforceCountLimits, strictChecking,
                    allowLongMessages);
            // Uses the same address the model was built with, so the register written is the
            // single entry of the model.
            master.writeSingleRegister(address);
            // Reached only when writeSingleRegister returns without a ModbusException.
            actualResult = CommandResult.NO_ERROR;
        } catch (ModbusException exception) {
            actualResult = CommandResult.create(exception);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("type", type.toString());
        // Saved as a string from convertRadix(int); the loader turns it back with
        // convertRadix(String).
        saver.saveValue("radix",
            RadixSelector.convertRadix(radix));
        // The value is always saved in hex under "xdata", whatever the display radix, so reloading
        // does not depend on the saved radix.
        saver.saveValue("xdata", value, 16);
        // Only the expected result is saved; an actual result from a send is lost.
        saver.saveValue("result", expectedResult);
    }

    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver) {
        return new XmlLoader(receiver);
    }

    /**
     * The loader class for XML command files.
     */
    private static class XmlLoader extends Xml.AbstractLoader {

        private final Xml.Receiver<Command> receiver;
        private String name;
        private int slaveId;
        private int address;
        private Numeric.Type type;
        private int radix;
        private Numeric.Value value;
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver) {

            this.receiver = receiver;
            name = "";
            slaveId = 1;
            address = 0;
            // Defaults used when the XML omits type or radix: int16 and decimal.
            type = Numeric.Type.int16;
            radix = 10;
            // Null means no xdata element has been received yet; end rejects the command in that
            // case.
            value = null;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String name) {
            if (name.equals("name")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                            throws ValueException {

                            if (value.equals(""))
                                throw new ValueException("Name missing");
                            // The startChild parameter named name shadows the field, so the field
                            // must be reached through XmlLoader.this.
                            XmlLoader.this.name = value;
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("name")
            if (name.equals("slaveid")) {
                return new Xml.IntegerLoader(0, 255,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.slaveId = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("slaveid")
            if (name.equals("address")) {
                return new Xml.IntegerLoader(0, 65535,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.address = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("address")
            if (name.equals("type")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                            throws ValueException {
                            try {
                                // valueOf accepts only an exact constant name; its
                                // IllegalArgumentException is rethrown as a ValueException with
                                // the same message, so loading fails with a value error.
                                type = Numeric.Type.valueOf(value);
                            } catch (IllegalArgumentException exception) {
                                throw new ValueException(exception.getMessage());
                            }
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("type")
            if (name.equals("radix")) {
                return new Xml.StringLoader(
                    new Xml.Receiver<String>() {
                        @Override
                        public void receive(String value)
                            throws ValueException {
                            radix =
                                RadixSelector.convertRadix(value);
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("radix")
            if (name.equals("xdata")) {
                // The type is read when the xdata element starts, so type must come before xdata
                // in the XML; if xdata came first it would be parsed as int16 while the command
                // kept the type read later.
                return new Xml.NumericLoader(type, 16,
                    new Xml.Receiver<Numeric.Value>() {
                        @Override
                        public void receive(Numeric.Value value) {
                            // The receive parameter named value shadows the field, hence
                            // XmlLoader.this.
                            XmlLoader.this.value = value;
                        }
                    }
                ); // new Xml.NumericLoader
            } // if name.equals("xdata")
            if (name.equals("result")) {
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String name) {
                        // Inside the result element only an exception child is read; any other
                        // child gets null.
                        if (name.equals("exception"))
                            return CommandResult.getExceptionLoader(
                                new Xml.Receiver<ModbusException>() {
                                    @Override
                                    public void receive(ModbusException value) {
                                        XmlLoader.this.exception = value;
                                    }
                                }
                            );
                        return null;
                    }
                }; // new Xml.AbstractLoader
            } // if name.equals("result")
            // Any other child element of the command gets null.
            return null;
        } // startChild()

        /**
         * Name and value are required; the other fields fall back to their constructor defaults.
         * A missing exception gives a no-error expected result.
         */
        @Override
        public void end(String data) throws ValueException {
            // The command element may contain child elements but no text of its own.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            // Unlike slave id, address, type and radix, the value has no default, so a command
            // file without xdata cannot be loaded.
            if (value == null)
                throw new ValueException("<xdata> missing");

            Command6 command =
                new Command6(name, slaveId, address, type, radix, value,
                    exception);
            receiver.receive(command);
        } // end()
    } // XmlLoader
}
