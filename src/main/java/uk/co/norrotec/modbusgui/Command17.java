/*
 * Represents a Modbus function 17 request that asks a slave to report its identification bytes. An
 * expected and an actual Result each hold data bytes and an optional Modbus exception. send issues
 * the request with an empty payload, reads the byte count and data from the response, and replaces
 * the actual result; a ModbusException becomes an actual result with no data. The enclosing
 * command's compareData flag decides whether Result.equals looks at the bytes or only at the
 * exceptions. save writes the name, slave ID, flag and expected result, which the nested XmlLoader
 * reads back into a new Command17.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;
import java.util.Arrays;

import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command17 implements Command<Command17.Result> {

    /**
     * An inner class rather than a static one, so equals can read the owning command's compareData
     * flag.
     */
    public class Result implements Command.Result {

        private final byte[] data;
        private final ModbusException exception;

        /**
         * Creates a result (actual or expected) of the command.
         *
         * @param data The data bytes of the result
         * @param exception The exception of the result, or null if none
         */
        Result(byte[] data, ModbusException exception) {

            // Callers must pass an array, empty when there is no data; send and the loader both
            // substitute an empty array.
            assert data != null;
            this.data = data.clone();
            this.exception = exception;
        }

        @Override
        public ModbusException getException() {
            return exception;
        }

        public byte[] getData() {
            return data.clone();
        }

        /**
         * When the other result has an exception, only the exceptions are compared and data is
         * ignored. When only this one has an exception, the results differ. With no exception on
         * either side, the bytes matter only if compareData is set; for example, data {1} and {2}
         * compare equal when compareData is false.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj.getClass() != getClass())
                return false;
            Result result = (Result) obj;

            if (result.exception != null)
                return result.exception.equals(exception);
            if (exception != null)
                return false;
            if (compareData && !Arrays.equals(result.data, data))
                return false;
            return true; // equals
        }

        /**
         * A constant hash keeps equal results hashing alike, even though equality may ignore the
         * data.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }

    public static final String typeName =
        "17 Report Slave ID";
    public static final String tag = "cmd_17";

    private final String name;
    private final int slaveId;
    /**
     * When false, any bytes returned by a successful send still match an expected result that has
     * no exception.
     */
    private final boolean compareData;
    /**
     * Replaced by send; until then it is the expected result object itself.
     */
    private Result actualResult;
    private final Result expectedResult;

    Command17(String name, int slaveId, boolean compareData,
        ModbusException exception, byte[] data) {

        this.name = name;
        this.slaveId = slaveId;
        this.compareData = compareData;
        expectedResult = new Result(data, exception);
        actualResult = expectedResult;
    }

    public int getSlaveId() {
        return slaveId;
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

    /**
     * Both results are compared, so equality depends on compareData through Result.equals and on
     * whatever send last recorded.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (obj.getClass() != getClass())
            return false;
        Command17 cmd = (Command17) obj;
        if (!cmd.name.equals(name))
            return false;
        if (cmd.slaveId != slaveId)
            return false;
        if (cmd.compareData != compareData)
            return false;
        if (!cmd.expectedResult.equals(expectedResult))
            return false;
        if (!cmd.actualResult.equals(actualResult))
            return false;
        return true;
    }

    /**
     * The hash leaves out both results, so it stays the same after send.
     */
    @Override
    public int hashCode() {
        int hash = 3;

        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + (compareData ? 1 : 0);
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

    /**
     * Returns true when every byte is printable ASCII, 32 through 126. Java bytes are signed, so
     * values from 128 upwards are negative and fail the first test. An empty array gives true.
     */
    private boolean isAscii(byte[] string) {
        for (int i = 0; i < string.length; i++) {
            byte ch = string[i];
            if (ch < 32 || ch >= 127)
                return false;
        }
        return true;
    }

    @Override
    public void send(ModbusClient client, Settings settings) throws
        InterruptedException, IOException, ValueException {

        try {
            // 0x11 is function code 17. The request carries no data bytes, and each send takes a
            // new transaction ID from the client.
            ModbusRequest request =
                new ModbusRequest(slaveId, 0x11, client.genTransId(),
                    new byte[0]);
            ModbusResponse response =
                client.handleRequest(request);
            // The first response byte is the byte count, so at least one byte must be present.
            response.checkMinSize(1);
            int count = (int) response.getByte(0);

            GeneralSettings m = settings.getGeneral();
            boolean allowLongMessages =
                (Boolean) m.getAllowLongMessages().getValue();
            boolean strictChecking =
                (Boolean) m.getStrictChecking().getValue();

            // With allowLongMessages, the count byte is ignored and every byte after it is taken:
            // a 6-byte response with count 3 yields 5 data bytes. Otherwise strictChecking checks
            // the response size against count + 1, and with neither setting the count byte alone
            // decides how many bytes are read from offset 1.
            if (allowLongMessages)
                count = response.size() - 1;
            else if (strictChecking)
                response.checkSize(count + 1);
            byte[] data = response.getData(1, count);
            actualResult = new Result(data, null);
        } catch (ModbusException exception) {
            // An error reply is recorded with empty data, the same form the loader gives an
            // expected result that carries an exception.
            actualResult = new Result(new byte[0], exception);
        }
    }

    /**
     * The data element is written even when an exception is present, and the loader discards it in
     * that case.
     */
    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("comparevalues", compareData);
        saver.startTag("result");
        saver.saveValue("data", expectedResult.data);
        if (expectedResult.exception != null)
            CommandResult.saveException(saver,
                expectedResult.exception);
        saver.endTag("result");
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
        private boolean compareData;
        private byte[] data;
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver) {

            this.receiver = receiver;
            name = "";
            slaveId = 1;
            // Command files without a comparevalues element compare data by default.
            compareData = true;
            data = null;
            exception = null;
        }

        /**
         * Returns a loader for each recognised child and null for any other name; each loader
         * stores its value into the fields above.
         */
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
                            XmlLoader.this.name = value;
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("name")
            if (name.equals("slaveid")) {
                // Slave IDs outside 0 to 255 are rejected by the integer loader.
                return new Xml.IntegerLoader(0, 255,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.slaveId = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("slaveid")
            if (name.equals("comparevalues")) {
                return new Xml.BooleanLoader(
                    new Xml.Receiver<Boolean>() {
                        @Override
                        public void receive(Boolean value)
                            throws ValueException {

                            XmlLoader.this.compareData = value;
                        }
                    }
                ); // new Xml.BooleanLoader
            } // if name.equals("comparevalues")
            // Inside result, data and exception are both optional; any other child gets null.
            if (name.equals("result")) {
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String name) {
                        if (name.equals("data")) {
                            return new Xml.ByteArrayLoader(
                                new Xml.Receiver<byte[]>() {
                                    @Override
                                    public void receive(byte[] value) {
                                        XmlLoader.this.data = value;
                                    }
                                }
                            ); // new Xml.ByteArrayLoader
                        } // if name.equals("data")
                        if (name.equals("exception")) {
                            return CommandResult.getExceptionLoader(
                                new Xml.Receiver<ModbusException>() {
                                    @Override
                                    public void receive(ModbusException value) {
                                        XmlLoader.this.exception = value;
                                    }
                                }
                            ); // CommandResult.getExceptionLoader
                        } // if name.equals("exception")
                        return null;
                    }
                }; // new Xml.AbstractLoader
            } // if name.equals("result")
            return null;
        } // startChild()

        /**
         * Rejects stray text and requires a name before building the command. Slave ID and
         * comparevalues fall back to their defaults when absent.
         */
        @Override
        public void end(String data) throws ValueException {
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            if (name.equals(""))
                throw new ValueException("<name> missing");
            // A missing data element or an expected exception leaves an empty array, so a loaded
            // result with an exception never carries data bytes.
            if (this.data == null || exception != null)
                this.data = new byte[0];

            Command17 command =
                new Command17(name, slaveId, compareData, exception, this.data);
            receiver.receive(command);
        } // end()
    } // XmlLoader
}
