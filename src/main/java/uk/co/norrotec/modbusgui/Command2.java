/*
 * Holds one Read Discrete Inputs request (slave ID, start address, count and compare flag) with an
 * expected result and the latest actual result. send builds a ModbusMaster from the general
 * settings and reads the inputs through a model over a fresh byte array. It then replaces the
 * actual result with that data and any ModbusException. Results compare by exception first, and by
 * data only when the owning command's compare flag is set. save writes the fields and expected
 * result to XML, and the nested XmlLoader reads them back with range checks, building the command
 * when the element ends.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * ModbusCommand 2. Read Discrete Inputs.
 */
public class Command2 implements Command<Command2.Result> {

    /**
     * Tag returned by getTag for this command type.
     */
    public static final String tag = "cmd_2";
    public static final String typeName = "2 Read Discrete Inputs";

    private final String name;
    private final int slaveId;
    private final int address;
    private final int count;
    private final boolean compareData;
    /**
     * Not final: it starts as the expected result and is replaced by each send.
     */
    private Result actualResult;
    private final Result expectedResult;

    /**
     * Result of the command.
     */
    public class Result implements Command.Result {

        private final byte[] data;
        private final ModbusException exception;

        /**
         * Construct result of command.
         */
        Result(byte[] data, ModbusException exception) {
            // Copies the array so later changes by the caller, such as send's buffer, do not alter
            // the result. A null array throws NullPointerException here.
            this.data = (byte[]) data.clone();
            this.exception = exception;
        }

        @Override
        public ModbusException getException() {
            return exception;
        }

        public byte[] getData() {
            // Returns a copy so callers cannot change the stored bytes.
            return (byte[]) data.clone();
        }

        @Override
        public boolean equals(Object other) {
            // As an inner class, this uses the compareData of the command that owns this result.
            // If the other result has an exception, the two are equal only when the exceptions are
            // equal; if only this one has one, they differ. With neither, the data decides only
            // when compareData is set, so [1,0] and [0,1] are equal when it is false.
            if (this == other)
                return true;
            if (other == null)
                return false;
            if (other.getClass() != getClass())
                return false;

            Result o = (Result) other;
            if (o.exception != null)
                return o.exception.equals(exception);
            if (exception != null)
                return false;
            if (compareData) {
                if (!Arrays.equals(o.data, data))
                    return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // A constant hash keeps equal results hashing alike, since equality can ignore the
            // data.
            return 0;
        }
    }

    /**
     * Construct the command.
     * 
     * @param name the command name
     * @param slaveId the slave identifier
     * @param address Modbus address of first input
     * @param count number of inputs to read
     * @param compareData whether to compare the received values with
     *        expected
     * @param exception any exception
     * @param data the expected data
     */
    Command2(String name, int slaveId, int address, int count,
            boolean compareData, ModbusException exception, byte[] data) {
        this.name = name;
        this.slaveId = slaveId;
        this.address = address;
        this.count = count;
        this.compareData = compareData;
        // The actual result starts as the same object as the expected one, so a command that has
        // not been sent reports matching results.
        expectedResult = new Result(data, exception);
        actualResult = expectedResult;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getAddress() {
        return address;
    }

    public int getCount() {
        return count;
    }

    public boolean getCompareData() {
        return compareData;
    }

    public Result getActualResult() {
        return actualResult;
    }

    public Result getExpectedResult() {
        return expectedResult;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null)
            return false;
        if (other.getClass() != getClass())
            return false;
        Command2 o = (Command2) other;
        // The other command's name is called with equals, so it must be non-null.
        if (!o.name.equals(name))
            return false;
        if (o.slaveId != slaveId)
            return false;
        if (o.address != address)
            return false;
        if (o.count != count)
            return false;
        if (o.compareData != compareData)
            return false;

        if (!o.expectedResult.equals(expectedResult))
            return false;
        if (!o.actualResult.equals(actualResult))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Results are left out of the hash. Equal commands share every hashed field, so the hash
        // stays consistent with equals.
        int result = 3;
        result = 29 * result + name.hashCode();
        result = 29 * result + slaveId;
        result = 29 * result + address;
        result = 29 * result + count;
        result = 29 * result + (compareData ? 1 : 0);
        return result;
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
    public void send(ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException {
        // A buffer of count bytes (8 for a count of 8), wrapped by the model at the command's
        // address.
        byte[] data = new byte[count];

        try {
            CommandDiscreteModbusModel model = new CommandDiscreteModbusModel(
                    address, data);
            GeneralSettings generalSettings = settings.getGeneral();
            // Message size and checking options are read from the general settings at send time,
            // so each send uses the current values.
            int maxPdu = generalSettings.getMaxPdu().getValue();
            boolean enforceCountLimits = generalSettings
                    .getEnforceCountLimits().getValue();
            boolean strictChecking = generalSettings.getStrictChecking()
                    .getValue();
            boolean allowLongMessages = generalSettings
                    .getAllowLongMessages().getValue();

            ModbusMaster master = new ModbusMaster(model, client, slaveId,
                    maxPdu, enforceCountLimits, strictChecking, allowLongMessages);
            master.readDiscreteInputs(address, count);
            // The Result copies the buffer after the read. On a ModbusException, the buffer in
            // whatever state it was left is kept with the exception. Other exceptions propagate
            // and leave actualResult unchanged.
            actualResult = new Result(data, null);
        } catch (ModbusException e) {
            actualResult = new Result(data, e);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        // These element names must match the ones XmlLoader accepts.
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("address", address);
        saver.saveValue("count", count);
        saver.saveValue("comparevalues", compareData);
        saver.startTag("result");
        // Only the expected result is saved; the actual result is not written.
        saver.saveBitArrayValue("data", expectedResult.data);
        // The exception element is written only when there is an exception.
        if (expectedResult.exception != null) {
            CommandResult.saveException(saver, expectedResult.exception);
        }
        saver.endTag("result");
    }

    /**
     * Create loader to load Command2 from XML file.
     */
    public static Xml.Loader getXmlLoader(final Xml.Receiver<Command> receiver) {
        return new XmlLoader(receiver);
    }

    /**
     * Loads Command2 from XML file. Validates input values.
     */
    private static class XmlLoader extends Xml.AbstractLoader {

        private final Xml.Receiver<Command> receiver;
        private String name;
        private int slaveId;
        private int address;
        private int count;
        private boolean compareData;
        private byte[] data;
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver) {
            this.receiver = receiver;
            name = "";
            // These defaults apply to any element missing from the file, except the name, which
            // end requires.
            slaveId = 1;
            address = 0;
            count = 1;
            compareData = true;
            data = null;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String tag) {
            if (tag.equals("name")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String value) throws ValueException {
                        // An empty name is rejected as soon as it is read.
                        if (value.equals(""))
                            throw new ValueException("Name missing");
                        name = value;
                    }
                });
            }

            if (tag.equals("slaveid")) {
                // Range 1 to 0xFF, the same as the editor's 1 to 255 slave ID field.
                return new Xml.IntegerLoader(1, 0xFF,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                slaveId = value;
                            }
                        });
            }

            if (tag.equals("address")) {
                return new Xml.IntegerLoader(0, 0xFFFF,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                address = value;
                            }
                        });
            }

            if (tag.equals("count")) {
                // The count limit 0x7F8 is 2040, the same as the maximum data length accepted
                // below.
                return new Xml.IntegerLoader(1, 0x7F8,
                        new Xml.Receiver<Integer>() {
                            @Override
                            public void receive(Integer value) {
                                count = value;
                            }
                        });
            }

            if (tag.equals("comparevalues")) {
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean value) throws ValueException {
                        compareData = value;
                    }
                });
            }

            if (tag.equals("result")) {
                return new Xml.AbstractLoader() {

                    @Override
                    public Xml.Loader startChild(String tag) {
                        if (tag.equals("data")) {
                            return new Xml.BitArrayLoader(
                                    new Xml.Receiver<byte[]>() {
                                        @Override
                                        public void receive(byte[] value)
                                                throws ValueException {
                                            // The data must hold at least one and at most 2040
                                            // values.
                                            if (value.length == 0)
                                                throw new ValueException(
                                                        "Values missing");
                                            if (value.length > 2040)
                                                throw new ValueException(
                                                        "Too many values (> 2040)");
                                            data = value;
                                        }
                                    });
                        }

                        if (tag.equals("exception")) {
                            return CommandResult.getExceptionLoader(
                                    new Xml.Receiver<ModbusException>() {
                                        @Override
                                        public void receive(ModbusException value) {
                                            exception = value;
                                        }
                                    });
                        }

                        // Other child tags of result return null, as do unknown top-level tags
                        // below.
                        return null;
                    }
                };
            }

            return null;
        }

        @Override
        public void end(String value) throws ValueException {
            // The command element must carry no text of its own.
            if (!value.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            // With no data, or with an exception, the data becomes count zero bytes (16 zeros for
            // a count of 16), which also keeps the Result constructor from cloning null.
            if (data == null || exception != null)
                data = new byte[count];
            Command2 command = new Command2(name, slaveId, address, count,
                    compareData, exception, data);
            // The command is built only here, after all children are read, and handed to the
            // receiver.
            receiver.receive(command);
        }
    }
}
