/*
 * Describes one combined register read-and-write transaction, runs it against a Modbus client and
 * keeps an expected result and an actual result for comparison. `send` wraps a fresh zero-filled
 * read array and the stored write values in a `Model`. It then lets
 * `ModbusMaster.readWriteRegisters` pull outgoing values from the model and push received ones
 * into it, and stores the filled array with any `ModbusException` as the actual result. `save`
 * writes the settings and the expected result as XML. `XmlLoader` collects the same elements
 * through per-child receivers and builds the command in `end` once the whole element has been
 * read.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.BigValueFlags;
import uk.co.norrotec.modbus.Modbus;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusMaster;
import uk.co.norrotec.modbus.ModbusModel;
import uk.co.norrotec.util.Numeric.Type;
import uk.co.norrotec.util.Numeric.Value;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

/**
 * A command's type name and tag are shared class constants; its settings and expected result are
 * fixed at construction, and only `actualResult` changes, each time `send` runs.
 */
public class Command23 implements Command<Command23.Result> {
    /**
     * Assigned in the static initializer at the end of the class and returned by `getTypeName`.
     */
    public static final String typeName;
    /**
     * Assigned in the static initializer at the end of the class and returned by `getTag`.
     */
    public static final String tag;

    /**
     * Register model built for a single transaction: the master reads outgoing values from
     * `writeData` and stores incoming values into `readData`, each array addressed from its own
     * base address.
     */
    private static class Model extends ModbusModel {

        /**
         * Base address of the first element of `readData`; `setValue` maps addresses against it.
         */
        private int readAddress;
        private Value[] readData;
        /**
         * Base address of the first element of `writeData`; the getters map addresses against it.
         */
        private int writeAddress;
        private Value[] writeData;
        private Type type;

        Model(int readAddress, Value[] readData, int writeAddress,
                Value[] writeData, Type type, BigValueFlags flags) {
            super(flags, null);
            this.readAddress = readAddress;
            this.readData = readData;
            this.writeAddress = writeAddress;
            this.writeData = writeData;
            this.type = type;
        }

        @Override
        public int getValueSize(int address) {
            // All values share one type, so every address reports the same size whatever its
            // value.
            return type.getSize();
        }

        // Converts a register address into an index into the data array
        // that starts at baseAddress and holds count values.
        private int findAddress(int address, int baseAddress, int count)
                throws ModbusException {
            // Offset in registers from the start of the block; it must be a whole number of values
            // and land within count values.
            int diff = address - baseAddress;
            // The increment is the number of addresses one value occupies under the big-value
            // flags. With an increment of 2 and base 100, address 104 gives diff 4, then index 2;
            // address 105 leaves remainder 1 and is rejected.
            int increment = getBigValueFlags().addressIncrement(type.getSize());
            if (diff % increment != 0)
                Modbus.addressError("R101", "No register at address " + address);
            diff /= increment;
            // Addresses below the base give a negative index and addresses past the block give one
            // of count or more; both are reported as missing registers.
            if (diff < 0 || diff >= count) {
                Modbus.addressError("R101", "No register at address " + address);
            }
            return diff;
        }

        @Override
        public boolean isFloat(int address) {
            return type.isFloat();
        }

        @Override
        public void setValue(int address, long value) throws ModbusException {
            int diff = findAddress(address, readAddress, readData.length);
            // Received integers are converted to the command's value type before being stored in
            // the read block.
            readData[diff] = type.createValue(value);
        }

        @Override
        public void setValue(int address, double value) throws ModbusException {
            int diff = findAddress(address, readAddress, readData.length);
            // Same mapping as the integer form, for floating-point types.
            readData[diff] = type.createValue(value);
        }

        @Override
        public long getLongValue(int address) throws ModbusException {
            // Outgoing values come from the write block, which uses its own base address, separate
            // from the read block.
            int diff = findAddress(address, writeAddress, writeData.length);
            return writeData[diff].getLongValue();
        }

        @Override
        public double getDoubleValue(int address) throws ModbusException {
            int diff = findAddress(address, writeAddress, writeData.length);
            return writeData[diff].getDoubleValue();
        }
    }

    /**
     * Not static, so `equals` can read the enclosing command's `compareData` flag.
     */
    public class Result implements Command.Result {

        private final Value[] readData;
        private final ModbusException exception;

        Result(Value[] readData, ModbusException exception) {
            this.readData = readData;
            this.exception = exception;
        }

        public ModbusException getException() {
            return exception;
        }

        public Value[] getReadData() {
            return readData;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj.getClass() != getClass())
                return false;
            Result other = (Result) obj;
            // When the other result holds an exception, equality depends only on the two
            // exceptions, and read data is ignored.
            if (other.exception != null) {
                return other.exception.equals(exception);
            } else if (exception != null) {
                return false;
            } else if (compareData && !Arrays.equals(other.readData, readData)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A constant hash keeps `hashCode` consistent with `equals`, which may ignore the data
            // entirely.
            return 0;
        }
    }

    private final String name;
    private final int slaveId;
    private final int readAddress;
    private final int readCount;
    private final int writeAddress;
    private final Value[] writeData;
    private final Type type;
    private final int radix;
    /**
     * Decides whether `Result.equals` compares read data or only the presence and equality of
     * exceptions.
     */
    private final boolean compareData;

    /**
     * Starts as the expected result and is replaced on each `send`.
     */
    private Result actualResult;
    private final Result expectedResult;

    Command23(String name, int slaveId, int readAddress, int readCount,
            int writeAddress, Value[] writeData, Type type, int radix,
            boolean compareData, ModbusException exception, Value[] readData) {
        this.name = name;
        this.slaveId = slaveId;
        this.readAddress = readAddress;
        this.readCount = readCount;
        this.writeAddress = writeAddress;
        // The array is copied, so later changes to the caller's array leave the command's write
        // values unchanged.
        this.writeData = writeData.clone();
        this.type = type;
        this.radix = radix;
        this.compareData = compareData;
        // A `null` exception means the transaction is expected to succeed with `readData`.
        expectedResult = new Result(readData, exception);
        // Until `send` runs, actual and expected results are the same object, so they compare
        // equal.
        actualResult = expectedResult;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getReadAddress() {
        return readAddress;
    }

    public int getReadCount() {
        return readCount;
    }

    public int getWriteAddress() {
        return writeAddress;
    }

    public Value[] getWriteData() {
        return writeData;
    }

    public Type getType() {
        return type;
    }

    public int getRadix() {
        return radix;
    }

    public boolean getCompareData() {
        return compareData;
    }

    @Override
    public Result getActualResult() {
        return actualResult;
    }

    @Override
    public Result getExpectedResult() {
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
        Command23 other = (Command23) obj;
        // Dereferences `name` directly, so both commands are assumed to have a non-null name.
        if (!other.name.equals(name))
            return false;
        if (other.slaveId != slaveId)
            return false;
        if (other.readAddress != readAddress)
            return false;
        if (other.readCount != readCount)
            return false;
        if (other.writeAddress != writeAddress)
            return false;
        if (other.type != type)
            return false;
        if (other.radix != radix)
            return false;
        if (other.compareData != compareData)
            return false;
        if (!Arrays.equals(other.writeData, writeData))
            return false;
        if (!other.expectedResult.equals(expectedResult))
            return false;
        // Actual results are part of equality, so the same command can compare differently before
        // and after it is sent.
        if (!other.actualResult.equals(actualResult))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Leaves out both results, which `equals` also checks, so equal commands still get equal
        // hashes.
        int hash = 3;
        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + readAddress;
        hash = 29 * hash + readCount;
        hash = 29 * hash + writeAddress;
        hash = 29 * hash + type.hashCode();
        hash = 29 * hash + radix;
        hash = 29 * hash + (compareData ? 1 : 0);
        hash = 29 * hash + Arrays.hashCode(writeData);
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
    public void send(ModbusClient client, Settings settings)
            throws InterruptedException, IOException, ValueException {
        // Created before the `try` so the catch block can record the array, left as zeros or
        // partly filled, alongside the exception.
        Value[] data = type.createZeroArray(readCount);
        try {
            // Settings are read on every send, so changes made between runs take effect without
            // rebuilding the command.
            BigValueFlags bigValueFlags = settings.getBigValue().getValue();
            GeneralSettings gs = settings.getGeneral();
            int maxPdu = gs.getMaxPdu().getValue();
            boolean enforceCountLimits = gs.getEnforceCountLimits().getValue();
            boolean strictChecking = gs.getStrictChecking().getValue();
            boolean allowLongMessages = gs.getAllowLongMessages().getValue();
            // The model shares `data`, so values the master stores through `setValue` land
            // directly in the array kept in the result.
            ModbusMaster master = new ModbusMaster(new Model(readAddress, data,
                    writeAddress, writeData, type, bigValueFlags), client,
                    slaveId, maxPdu, enforceCountLimits, strictChecking,
                    allowLongMessages);
            // The number of registers written is the number of stored write values, not a separate
            // setting.
            master.readWriteRegisters(readAddress, readCount, writeAddress,
                    writeData.length);
            actualResult = new Result(data, null);
        } catch (ModbusException e) {
            // Only `ModbusException` is turned into a result; interrupted, I/O and value errors
            // propagate and leave the previous actual result in place.
            actualResult = new Result(data, e);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("readaddress", readAddress);
        saver.saveValue("readcount", readCount);
        saver.saveValue("writeaddress", writeAddress);
        saver.saveValue("type", type.toString());
        // Radix is stored as text through `RadixSelector`, which the loader converts back with the
        // same helper.
        saver.saveValue("radix", RadixSelector.convertRadix(radix));
        saver.saveValue("comparevalues", compareData);
        // Values are always written in base 16 under the x-prefixed tag, independent of the
        // display radix.
        saver.saveValue("xwritedata", writeData, 16);
        saver.startTag("result");
        // Only the expected result is saved; the actual result from a run is not written.
        saver.saveValue("xreaddata", expectedResult.readData, 16);
        if (expectedResult.exception != null)
            CommandResult.saveException(saver, expectedResult.exception);
        saver.endTag("result");
    }

    /**
     * Collects one command's child elements into fields that start with defaults, then builds the
     * command in `end`.
     */
    private static class XmlLoader extends Xml.AbstractLoader {

        private final Xml.Receiver<Command> receiver;
        private String name;
        private int slaveId;
        private int readAddress;
        private int readCount;
        private int writeAddress;
        private Value[] writeData;
        private Type type;
        private int radix;
        private boolean compareData;
        private Value[] readData;
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver) {
            this.receiver = receiver;
            // An empty name stands for a name that was never loaded; `end` rejects it.
            name = "";
            slaveId = 1;
            type = Type.int16;
            radix = 10;
            compareData = true;
            readAddress = 0;
            readCount = 1;
            writeAddress = 0;
            // `null` marks data not yet loaded; `end` treats write data as required and read data
            // as optional.
            writeData = null;
            readData = null;
            exception = null;
        }

        @Override
        public Xml.Loader startChild(String child) {
            // Data loaders capture `type` and `radix` when their element starts, so `type` and
            // `radix` must come before the data elements to affect how the values are parsed.
            if (child.equals("name")) {
                return new Xml.StringLoader(
                        new Xml.Receiver<String>() {
                    @Override
                    public void receive(String name) throws ValueException {
                        if (name.equals(""))
                            throw new ValueException("Name missing");
                        XmlLoader.this.name = name;
                    }
                });
            } else if (child.equals("slaveid")) {
                // Slave IDs are limited to 1 through 255 and addresses to 0 through 65535 by the
                // integer loaders' bounds.
                return new Xml.IntegerLoader(1, 255,
                        new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer slaveId) {
                        XmlLoader.this.slaveId = slaveId;
                    }
                });
            } else if (child.equals("readaddress")) {
                return new Xml.IntegerLoader(0, 65535,
                        new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer readAddress) {
                        XmlLoader.this.readAddress = readAddress;
                    }
                });
            } else if (child.equals("readcount")) {
                // The read count is limited to 1 through 255, the same upper limit applied to data
                // array lengths.
                return new Xml.IntegerLoader(1, 255,
                        new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer readCount) {
                        XmlLoader.this.readCount = readCount;
                    }
                });
            } else if (child.equals("writeaddress")) {
                return new Xml.IntegerLoader(0, 65535,
                        new Xml.Receiver<Integer>() {
                    @Override
                    public void receive(Integer writeAddress) {
                        XmlLoader.this.writeAddress = writeAddress;
                    }
                });
            } else if (child.equals("type")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String text) throws ValueException {
                        try {
                            // The text "discrete" maps to the one-bit type; any other text must
                            // match a constant name of the `Type` enum.
                            if (text.equals("discrete"))
                                type = Type.int1;
                            else
                                type = Type.valueOf(text);
                        } catch (IllegalArgumentException e) {
                            // An unknown type name becomes a `ValueException`, the error type the
                            // XML receivers report.
                            throw new ValueException(e.getMessage());
                        }
                    }
                });
            } else if (child.equals("radix")) {
                return new Xml.StringLoader(new Xml.Receiver<String>() {
                    @Override
                    public void receive(String text) throws ValueException {
                        radix = RadixSelector.convertRadix(text);
                    }
                });
            } else if (child.equals("xwritedata")) {
                // The hex form always parses in base 16, while the plain form below uses the radix
                // loaded so far, 10 by default.
                return new Xml.NumericArrayLoader(type, 16,
                        new Xml.Receiver<Value[]>() {
                    @Override
                    public void receive(Value[] writeData)
                            throws ValueException {
                        // Write data must hold from 1 to 255 values.
                        if (writeData.length == 0)
                            throw new ValueException("Values missing");
                        if (writeData.length > 255)
                            throw new ValueException("Too many values (> 255)");
                        XmlLoader.this.writeData = writeData;
                    }
                });
            } else if (child.equals("writedata")) {
                return new Xml.NumericArrayLoader(type, radix,
                        new Xml.Receiver<Value[]>() {
                    @Override
                    public void receive(Value[] writeData)
                            throws ValueException {
                        if (writeData.length == 0)
                            throw new ValueException("Values missing");
                        if (writeData.length > 255)
                            throw new ValueException("Too many values (> 255)");
                        XmlLoader.this.writeData = writeData;
                    }
                });
            } else if (child.equals("comparevalues")) {
                // Comparison defaults to true when the element is absent.
                return new Xml.BooleanLoader(new Xml.Receiver<Boolean>() {
                    @Override
                    public void receive(Boolean compare) throws ValueException {
                        compareData = compare;
                    }
                });
            } else if (child.equals("result")) {
                // The result element's children are handled by this nested loader, which fills the
                // outer loader's fields directly.
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String child) {
                        if (child.equals("xreaddata")) {
                            return new Xml.NumericArrayLoader(type, 16,
                                    new Xml.Receiver<Value[]>() {
                                @Override
                                public void receive(Value[] readData)
                                        throws ValueException {
                                    // Read data follows the same rule of 1 to 255 values as write
                                    // data.
                                    if (readData.length == 0)
                                        throw new ValueException(
                                                "Values missing");
                                    if (readData.length > 255)
                                        throw new ValueException(
                                                "Too many values (> 255)");
                                    XmlLoader.this.readData = readData;
                                }
                            });
                        } else if (child.equals("readdata")) {
                            return new Xml.NumericArrayLoader(type, radix,
                                    new Xml.Receiver<Value[]>() {
                                @Override
                                public void receive(Value[] readData)
                                        throws ValueException {
                                    if (readData.length == 0)
                                        throw new ValueException(
                                                "Values missing");
                                    if (readData.length > 255)
                                        throw new ValueException(
                                                "Too many values (> 255)");
                                    XmlLoader.this.readData = readData;
                                }
                            });
                        } else if (child.equals("exception")) {
                            // Parsing of the exception element is left to `CommandResult`; only
                            // the resulting exception is kept.
                            return CommandResult.getExceptionLoader(
                                    new Xml.Receiver<ModbusException>() {
                                @Override
                                public void receive(ModbusException exception) {
                                    XmlLoader.this.exception = exception;
                                }
                            });
                        }
                        // Unknown children of the result element get `null`, the same as unknown
                        // top-level children.
                        return null;
                    }
                };
            }
            return null;
        }

        @Override
        public void end(String text) throws ValueException {
            // The command element may contain only child elements, not text of its own.
            if (!text.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            if (writeData == null)
                throw new ValueException("<writedata> missing");
            // Without usable read data the expected result holds zeros.
            if (readData == null || exception != null) {
                // An expected exception discards any loaded read data in favour of zeros of the
                // read count, matching what `send` leaves in the array.
                readData = type.createZeroArray(readCount);
            } else if (readData.length != readCount) {
                throw new ValueException(
                        "Inconsistent read count and data length");
            }
            Command23 command = new Command23(name, slaveId, readAddress,
                    readCount, writeAddress, writeData, type, radix,
                    compareData, exception, readData);
            receiver.receive(command);
        }
    }

    /**
     * Entry point for loading: the returned loader passes each completed command to the receiver.
     */
    public static Xml.Loader getXmlLoader(Xml.Receiver<Command> receiver) {
        return new XmlLoader(receiver);
    }

    static {
        // Fixed strings returned by `getTypeName` and `getTag` for every instance.
        typeName = "23 Read/Write Multiple Holding Registers";
        tag = "cmd_23";
    }
}
