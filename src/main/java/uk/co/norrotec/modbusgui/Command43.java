/*
 * Models a Modbus Read Device Identification request, function 0x2B with MEI type 14: slave, read
 * code, starting object id and a compareData flag, with expected and actual results that each hold
 * a DeviceId of identification objects. send issues one request per round, parses the objects of
 * each reply into a single DeviceId, and keeps asking from the device's next object id while the
 * device reports that more follow and the ids keep rising. save and the nested XmlLoader write and
 * read the settings, the expected objects and any expected exception. As in Command4, results
 * compare by exception first and by objects only when compareData is set.
 */
package uk.co.norrotec.modbusgui;

import java.io.IOException;

import uk.co.norrotec.modbus.DeviceId;
import uk.co.norrotec.modbus.ModbusClient;
import uk.co.norrotec.modbus.ModbusException;
import uk.co.norrotec.modbus.ModbusRequest;
import uk.co.norrotec.modbus.ModbusResponse;
import uk.co.norrotec.util.ValueException;
import uk.co.norrotec.xml.Xml;

public class Command43 implements Command<Command43.Result> {

    /**
     * Result is an inner class, so its equals reads compareData from the command that created it.
     */
    public class Result implements Command.Result {

        private final DeviceId deviceId;
        private final ModbusException exception;

        /**
         * Creates a result (actual or expected) of the command.
         *
         * @param deviceId The identification objects of the result
         * @param exception The exception of the result, or null if none
         */
        Result(DeviceId deviceId, ModbusException exception) {

            // The assert catches a null deviceId only when assertions are enabled; otherwise the
            // clone call below throws NullPointerException.
            assert deviceId != null;
            // deviceId is cloned on entry, and getDeviceId returns a clone, so the result never
            // hands out its own instance.
            this.deviceId = deviceId.clone();
            this.exception = exception;
        }

        @Override
        public ModbusException getException() {
            return exception;
        }

        public DeviceId getDeviceId() {
            return deviceId.clone();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj.getClass() != getClass())
                return false;
            Result result = (Result) obj;

            // When an exception is present only the exceptions are compared; the objects matter
            // only when neither side has one and compareData is true.
            if (result.exception != null)
                return result.exception.equals(exception);
            if (exception != null)
                return false;
            if (compareData && !result.deviceId.equals(deviceId))
                return false;
            return true; // equals
        }

        /**
         * The constant hash keeps hashCode consistent with equals, since the objects may or may
         * not take part in the comparison.
         */
        @Override
        public int hashCode() {
            return 0;
        }
    }

    public static final String typeName =
        "43/14 Read Device Identification";
    public static final String tag = "cmd_43";

    private final String name;
    private final int slaveId;
    private final int code;
    private final int objectId;
    private final boolean compareData;
    /**
     * Starts as the very same object as expectedResult and is replaced by each send that ends
     * normally or with a ModbusException.
     */
    private Result actualResult;
    private final Result expectedResult;

    Command43(String name, int slaveId, int code, int objectId,
        boolean compareData, ModbusException exception, DeviceId deviceId) {

        this.name = name;
        this.slaveId = slaveId;
        this.code = code;
        this.objectId = objectId;
        this.compareData = compareData;
        expectedResult = new Result(deviceId, exception);
        actualResult = expectedResult;
    }

    public int getSlaveId() {
        return slaveId;
    }

    public int getCode() {
        return code;
    }

    public int getObjectId() {
        return objectId;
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
        Command43 cmd = (Command43) obj;
        if (!cmd.name.equals(name))
            return false;
        if (cmd.slaveId != slaveId)
            return false;
        if (cmd.code != code)
            return false;
        if (cmd.objectId != objectId)
            return false;
        if (cmd.compareData != compareData)
            return false;
        if (!cmd.expectedResult.equals(expectedResult))
            return false;
        // Both results take part in equality, so a command after send can differ from one loaded
        // with the same settings.
        if (!cmd.actualResult.equals(actualResult))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Only configuration fields are hashed; results, whose hash is always 0, are left out.
        int hash = 3;

        hash = 29 * hash + name.hashCode();
        hash = 29 * hash + slaveId;
        hash = 29 * hash + code;
        hash = 29 * hash + objectId;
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
     * Sends Read Device Identification (MEI type 14). For the stream codes (1 to 3) the request is
     * repeated from the next object id for as long as the device says more objects follow.
     */
    @Override
    public void send(ModbusClient client, Settings settings) throws
        InterruptedException, IOException, ValueException {

        try {
            // Objects from every round accumulate in this one DeviceId.
            DeviceId deviceId = new DeviceId();
            // nextId starts at the configured object id and afterwards follows the next object id
            // given in each reply.
            int nextId = objectId;
            // highestId starts at -1 so that object id 0 in the first reply counts as progress.
            int highestId = -1;
            boolean moreFollows;
            boolean progress;
            do {
                // The data bytes are MEI type 0x0E, the read code and the object id; the byte
                // casts keep the low eight bits, which covers the loader's ranges of 1 to 4 and 0
                // to 255.
                ModbusRequest request =
                    new ModbusRequest(slaveId, 0x2B, client.genTransId(),
                        new byte[] { 0x0E, (byte) code, (byte) nextId });
                ModbusResponse response =
                    client.handleRequest(request);
                // Reply: MEI type, code, conformity level, more follows (0xFF or 0), next object
                // id, number of objects, then each object as id, length and value bytes.
                response.checkMinSize(6);
                moreFollows = response.getByte(3) == 0xFF;
                nextId = response.getByte(4);
                int numObjects = response.getByte(5);
                // Objects start after the six header bytes and each takes two bytes plus its value
                // length, so an object of length 5 at offset 6 moves the next one to offset 13.
                int offset = 6;
                progress = false;
                for (int i = 0; i < numObjects; i++) {
                    // The size is checked before the id and length are read and again before the
                    // value, so a reply shorter than its counts claim is stopped by checkMinSize.
                    response.checkMinSize(offset + 2);
                    int id = response.getByte(offset);
                    int length = response.getByte(offset + 1);
                    response.checkMinSize(offset + 2 + length);
                    deviceId.putBytes(id, response.getData(offset + 2, length));
                    // progress records whether this reply raised the highest id seen, which the
                    // loop condition needs.
                    if (id > highestId) {
                        highestId = id;
                        progress = true;
                    }
                    offset += 2 + length;
                }
                // A reply that brings no higher object id, or a next object id that does not move
                // past those received, would repeat requests for ever, so it ends the exchange.
            } while (moreFollows && code != 4 && progress && nextId > highestId);
            // Reached only when every round succeeded; the result holds all the objects gathered.
            actualResult = new Result(deviceId, null);
        } catch (ModbusException exception) {
            // A failed request stores no objects with the exception, matching what the loader
            // builds for an expected exception.
            actualResult = new Result(new DeviceId(), exception);
        }
    }

    @Override
    public void save(Xml.Saver saver) throws IOException {
        saver.saveValue("name", name);
        saver.saveValue("slaveid", slaveId);
        saver.saveValue("code", code);
        // The object id is saved in hexadecimal, and the loader reads it back with radix 16.
        saver.saveValue("objectid", objectId, 16);
        saver.saveValue("comparevalues", compareData);
        saver.startTag("result");
        // The objects element is written whether or not it holds any objects, and always before
        // any exception.
        saver.startTag("objects");
        DeviceIdXml.save(saver, expectedResult.deviceId);
        saver.endTag("objects");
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

        /**
         * Any element missing from the file keeps the default set in the constructor: slave 1,
         * code 1, object id 0 and compare on.
         */
        private final Xml.Receiver<Command> receiver;
        private String name;
        private int slaveId;
        private int code;
        private int objectId;
        private boolean compareData;
        private DeviceId deviceId;
        private ModbusException exception;

        XmlLoader(Xml.Receiver<Command> receiver) {

            this.receiver = receiver;
            name = "";
            slaveId = 1;
            code = 1;
            objectId = 0;
            compareData = true;
            deviceId = null;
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
                            XmlLoader.this.name = value;
                        }
                    }
                ); // new Xml.StringLoader
            } // if name.equals("name")
            if (name.equals("slaveid")) {
                return new Xml.IntegerLoader(1, 255,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.slaveId = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("slaveid")
            if (name.equals("code")) {
                // Codes 1 to 4 are accepted; only code 4 stops send after one round whatever the
                // reply says.
                return new Xml.IntegerLoader(1, 4,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.code = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("code")
            if (name.equals("objectid")) {
                // Read in hexadecimal, matching save.
                return new Xml.IntegerLoader(0, 255, 16,
                    new Xml.Receiver<Integer>() {
                        @Override
                        public void receive(Integer value) {
                            XmlLoader.this.objectId = value;
                        }
                    }
                ); // new Xml.IntegerLoader
            } // if name.equals("objectid")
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
            if (name.equals("result")) {
                return new Xml.AbstractLoader() {
                    @Override
                    public Xml.Loader startChild(String name) {
                        // The DeviceId is kept as loaded here; end replaces it with an empty one
                        // when an exception is also expected.
                        if (name.equals("objects")) {
                            return DeviceIdXml.getXmlLoader(
                                new Xml.Receiver<DeviceId>() {
                                    @Override
                                    public void receive(DeviceId value) {
                                        XmlLoader.this.deviceId = value;
                                    }
                                }
                            ); // DeviceIdXml.getXmlLoader
                        } // if name.equals("objects")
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

        @Override
        public void end(String data) throws ValueException {
            // The command element may contain only child elements, no text.
            if (!data.equals(""))
                throw new ValueException("Value not allowed");
            // A missing name element leaves the default empty name, which is rejected here.
            if (name.equals(""))
                throw new ValueException("<name> missing");
            // If an exception is expected, or no objects were given, the expected objects are
            // empty so that they match the result send produces on failure.
            if (deviceId == null || exception != null)
                deviceId = new DeviceId();

            Command43 command =
                new Command43(name, slaveId, code, objectId, compareData,
                    exception, deviceId);
            // The receiver gets the command only after all checks pass.
            receiver.receive(command);
        } // end()
    } // XmlLoader
}
